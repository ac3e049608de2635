/*
 * Schedules and cancels a one-shot broadcast to ReminderReceiver that fires a given number of
 * minutes from now on the elapsed-realtime clock and wakes the device. Both methods build an
 * intent with the same component, action and request code, so cancelReminder matches the
 * PendingIntent that scheduleReminder registered, and a second scheduleReminder call replaces the
 * alarm that is still pending.
 */
package org.taltador.pocketcheck.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import org.taltador.pocketcheck.util.AlarmPermissionHelper

class ReminderScheduler(private val context: Context) {

    companion object {
        /**
         * Shared by both methods. Together with the intent's action and component, it identifies
         * the one reminder PendingIntent.
         */
        private const val REQUEST_CODE_REMINDER = 100
        const val EXTRA_INTERVAL_MINUTES = "interval_minutes"
    }

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * リマインダーを設定
     */
    fun scheduleReminder(intervalMinutes: Int) {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ReminderReceiver.ACTION_SHOW_REMINDER
            // Extras are not used when matching PendingIntents, so FLAG_UPDATE_CURRENT replaces
            // this value in an existing PendingIntent.
            putExtra(EXTRA_INTERVAL_MINUTES, intervalMinutes)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_REMINDER,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // For example, 15 minutes gives now + 15*60*1000 = 900000 ms. The 1000L makes the final
        // product a Long.
        val triggerTime = SystemClock.elapsedRealtime() + (intervalMinutes * 60 * 1000L)

        // Exact timing is used only when the helper reports permission. Either way, the alarm can
        // fire while the device is idle.
        if (AlarmPermissionHelper.canScheduleExactAlarms(context)) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerTime,
                pendingIntent
            )
        } else {
            // 権限が無い場合は精度が低いアラームを使用
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerTime,
                pendingIntent
            )
        }
    }

    /**
     * リマインダーをキャンセル
     */
    fun cancelReminder() {
        // No extra is needed here because extras are ignored when matching, so this intent still
        // finds the scheduled alarm.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ReminderReceiver.ACTION_SHOW_REMINDER
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_REMINDER,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        alarmManager.cancel(pendingIntent)
    }
}
