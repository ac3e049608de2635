/*
 * Renders the inside of a date-setting button as a calendar icon, an 8dp gap and a text label. The
 * label is read from a mutable date state that the caller owns, so a write to it elsewhere changes
 * this text on the next recomposition.
 */
package org.taltador.pocketcheck.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.taltador.pocketcheck.R

/** 日付設定ボタンの内容。 */
internal class DateButtonContent(
    private val selectedDate: MutableState<Long?>,
    private val todayLabel: String,
    private val tomorrowLabel: String
) {
    @Composable
    operator fun invoke(outlinedButtonScope: RowScope) {
        Icon(Icons.Default.DateRange, null,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // A null date falls back to the set-date string resource; otherwise the stored value and
        // both day labels are handed to formatDateOnly.
        val label = selectedDate.value?.let { formatDateOnly(it, todayLabel, tomorrowLabel) }
            ?: stringResource(R.string.set_date)
        Text(label)
    }
}
