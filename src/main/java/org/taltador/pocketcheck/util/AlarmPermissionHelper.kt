/*
 * Wraps the exact-alarm permission that Android 12 (API S) introduced. One call reports whether
 * exact alarms may be set, and the other sends the user to the system page that grants it. Both
 * treat older versions as needing nothing.
 */
package org.taltador.pocketcheck.util

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object AlarmPermissionHelper {

    /** AlarmManager's answer from Android 12 on; before that exact alarms need no permission. */
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return alarmManager.canScheduleExactAlarms()
    }

    /** Opens the system's "alarms and reminders" setting for this app. */
    fun openExactAlarmSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // The package: Uri points the page at this app. FLAG_ACTIVITY_NEW_TASK lets the call start
        // from any Context, including the application context, which has no task of its own.
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
