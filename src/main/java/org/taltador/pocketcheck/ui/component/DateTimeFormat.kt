/*
 * Turns a scheduled time into the short date and clock labels the cards show. It works through
 * Calendar and the platform's best-pattern lookup, in the device's default locale and time zone.
 */
package org.taltador.pocketcheck.ui.component

import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The date part of a scheduled time, by the rules of ItemCard: today's and tomorrow's labels, else
 * the locale's month and day, with the year when it is not this year's.
 */
internal fun formatDateOnly(millis: Long, todayLabel: String, tomorrowLabel: String): String {
    val target = Calendar.getInstance().apply { timeInMillis = millis }
    val today = Calendar.getInstance()
    // Adding one day to now rolls over at a year's end, and sameDay compares the year too, so the
    // next year's first day still matches as tomorrow.
    val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
    fun sameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    val locale = Locale.getDefault()
    return when {
        sameDay(target, today) -> todayLabel
        sameDay(target, tomorrow) -> tomorrowLabel
        else -> {
            // A date that is neither today nor tomorrow keeps the year only when it differs from
            // the current one.
            val skeleton = if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR)) "Md" else "yMd"
            SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(target.time)
        }
    }
}

/** "H:mm" in 24-hour mode, else the locale's 12-hour pattern, as the cards show times. */
internal fun formatTimeOnly(hour: Int, minute: Int, is24Hour: Boolean): String {
    val locale = Locale.getDefault()
    val time = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }
    // Example: hour 9 and minute 5 in 24-hour mode give "9:05", whatever the locale.
    val pattern = if (is24Hour) "H:mm" else DateFormat.getBestDateTimePattern(locale, "hm")
    return SimpleDateFormat(pattern, locale).format(time.time)
}
