/*
 * Renders one item as a clickable card row with an optional photo thumbnail, then the name,
 * location and scheduled date, and a switch that only reports toggles to the caller. The item's
 * isInUse value decides the card's colours, its border and the switch state. The elevated flag
 * drives an animated shadow. The scheduled timestamp becomes text through formatScheduledDate, a
 * plain function. The composable resolves the localized today and tomorrow labels and reads the
 * device's 24-hour setting, then passes them in.
 */
package org.taltador.pocketcheck.ui.component

import android.text.format.DateFormat
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Item

/**
 * アイテムを表示するカードコンポーネント
 * 使用中の場合は背景色をprimaryContainerに変更
 *
 * @param item アイテムデータ
 * @param onToggleUsage 使用中トグル時のコールバック
 * @param onClick カードクリック時のコールバック
 * @param modifier 修飾子
 * @param elevated 持ち上げ表示（影付き）にするかどうか
 */
@Composable
fun ItemCard(
    item: Item,
    onToggleUsage: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    elevated: Boolean = false
) {
    // The context serves two calls: Coil's ImageRequest.Builder and DateFormat.is24HourFormat.
    val context = LocalContext.current

    // 使用中なら背景色とテキスト色を変更
    val containerColor = if (item.isInUse) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surface
    }
    val contentColor = if (item.isInUse) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }

    // 持ち上げ感（elevation）のアニメーション
    val elevationDp by animateDpAsState(
        targetValue = if (elevated) 8.dp else 0.dp,
        label = "elevation"
    )
    // In-use cards use primaryContainer and have no border. Other cards use surface with a 1dp
    // outlineVariant border. The shadow uses a 12dp rounded shape.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = elevationDp, shape = RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = if (!item.isInUse) BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant
        ) else null
    ) {
        // The text column has weight 1f, so it takes whatever width the optional thumbnail and the
        // switch leave. SpaceBetween then pushes the switch to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 写真サムネイル（写真がある場合のみ表示）
            if (!item.imagePath.isNullOrBlank()) {
                // Disk and memory caching are both disabled, so the thumbnail is decoded from the
                // file each time rather than served from Coil's caches. If a file is rewritten at
                // the same path, the new picture shows instead of an old bitmap. A blank name
                // falls back to the generic image description.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(File(item.imagePath))
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .build(),
                    contentDescription = item.name.ifBlank { stringResource(R.string.cd_item_image) },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop
                )
                // The gap exists only together with the thumbnail, so an item without a photo
                // starts flush with the padding.
                Spacer(modifier = Modifier.width(12.dp))
            }

            // アイテム情報
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // 名前（なければ写真のみ示すプレースホルダ）
                if (item.name.isNotBlank()) {
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = contentColor
                    )
                } else if (!item.imagePath.isNullOrBlank()) {
                    // The placeholder title appears only when a photo exists. An item with neither
                    // name nor photo shows no title line at all.
                    Text(
                        text = stringResource(R.string.item_no_name),
                        style = MaterialTheme.typography.titleMedium,
                        color = contentColor.copy(alpha = 0.5f)
                    )
                }

                // 場所（あれば表示）
                if (item.location.isNotBlank()) {
                    Text(
                        text = item.location,
                        style = MaterialTheme.typography.bodyMedium,
                        color = contentColor.copy(alpha = 0.7f)
                    )
                }

                // 持ち出し予定日（設定されていれば表示）
                item.scheduledAt?.let { scheduledAt ->
                    val now = System.currentTimeMillis()
                    // now is read during composition, so a date that passes while the card stays
                    // on screen keeps its old shade until the card recomposes.
                    val isPast = scheduledAt < now
                    // The labels are resolved here because stringResource can only be called from
                    // a composable.
                    val dateText = formatScheduledDate(
                            scheduledAt,
                            stringResource(R.string.date_today),
                            stringResource(R.string.date_tomorrow),
                            DateFormat.is24HourFormat(context)
                        )
                    Text(
                        text = dateText,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isPast) {
                            // Past dates are dimmed further, to 0.4 alpha against 0.6 for upcoming
                            // ones.
                            contentColor.copy(alpha = 0.4f)
                        } else {
                            contentColor.copy(alpha = 0.6f)
                        }
                    )
                }
            }

            // トグルスイッチ
            Switch(
                checked = item.isInUse,
                onCheckedChange = { onToggleUsage() }
            )
        }
    }
}

/**
 * 日付を表示用にフォーマット
 * 当日→今日のラベル、翌日→明日のラベル、それ以外→今年なら月日、他年なら年月日（ロケール形式）
 * 時刻が00:00以外なら末尾に時刻を付加（24時間表記設定に従う）
 */
private fun formatScheduledDate(
    date: Long,
    todayText: String,
    tomorrowText: String,
    is24HourPref: Boolean
): String {
    val targetDate = Date(date)
    val calTarget = Calendar.getInstance().apply { time = targetDate }
    val calToday = Calendar.getInstance()
    // Tomorrow is computed by adding one day to the current time, so the year and day-of-year
    // comparison also works across a year change. On Dec 31, calTomorrow falls on Jan 1 of the
    // next year, and a target on that day matches both fields.
    val calTomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }

    // 日付の比較（時刻を除く）
    fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        // Both fields are read in the default time zone, so the hour of day never affects the
        // result.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    val locale = Locale.getDefault()
    val baseText = when {
        // 当日
        isSameDay(calTarget, calToday) -> {
            todayText
        }
        // 翌日
        isSameDay(calTarget, calTomorrow) -> {
            tomorrowText
        }
        // それ以外（今年なら月日、他年なら年月日）
        else -> {
            // A date later this year uses the "Md" skeleton, which gives month and day in the
            // locale's own order. A date in any other year, past or future, adds the year through
            // "yMd".
            val sameYear = calTarget.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)
            val pattern = if (sameYear) {
                DateFormat.getBestDateTimePattern(locale, "Md")
            } else {
                DateFormat.getBestDateTimePattern(locale, "yMd")
            }
            SimpleDateFormat(pattern, locale).format(targetDate)
        }
    }

    // A time of exactly 00:00 counts as "no time set", so an item scheduled at midnight shows only
    // its date.
    val hour = calTarget.get(Calendar.HOUR_OF_DAY)
    val minute = calTarget.get(Calendar.MINUTE)
    return if (hour == 0 && minute == 0) {
        baseText
    } else {
        // With the 24-hour setting, 9:05 in the evening prints as "21:05" and 9:05 in the morning
        // as "9:05", without a leading zero. Otherwise the locale's 12-hour pattern from the "hm"
        // skeleton is used.
        val timePattern = if (is24HourPref) {
            "H:mm"
        } else {
            DateFormat.getBestDateTimePattern(locale, "hm")
        }
        "$baseText ${SimpleDateFormat(timePattern, locale).format(targetDate)}"
    }
}
