/*
 * Renders the inside of a time-setting button as a clock icon, an 8dp gap and a text label built
 * from two mutable states, one for the hour and one for the minute. The context is used only to
 * read the device's 12/24-hour setting on each composition.
 */
package org.taltador.pocketcheck.ui.component

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.taltador.pocketcheck.R

/**
 * 時刻設定ボタンの内容。
 * 時・分が両方設定されていれば端末の 12/24 時間表示設定に従って表示する。
 */
internal class TimeButtonContent(
    private val context: Context,
    private val selectedHour: MutableState<Int?>,
    private val selectedMinute: MutableState<Int?>
) {
    @Composable
    operator fun invoke(outlinedButtonScope: RowScope) {
        Icon(Icons.Default.AccessTime, null,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        val hour = selectedHour.value
        val minute = selectedMinute.value
        // Both parts must be set. If either one is null, even when the other is present, the
        // set-time string resource is shown instead of a partial time.
        val label = if (hour != null && minute != null) {
            // The 12/24-hour flag is read again on every recomposition, so a change to the device
            // setting shows up the next time this content recomposes.
            formatTimeOnly(hour, minute, DateFormat.is24HourFormat(context))
        } else stringResource(R.string.set_time)
        Text(label)
    }
}
