/*
 * Receives the periodic reminder broadcast and the dismiss action from the reminder notification.
 * For a show request it holds the broadcast open with goAsync and reads settings on an IO
 * coroutine. It posts the reminder unless the current time is in the quiet window, and while
 * reminders stay enabled it schedules the next one through ReminderScheduler. The notification's
 * yes action opens MainActivity, and its no action sends the dismiss broadcast back here, which
 * cancels the fixed notification id. isInQuietTime is also used by ProfileAlarmReceiver.
 */
package org.taltador.pocketcheck.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.taltador.pocketcheck.MainActivity
import org.taltador.pocketcheck.PocketCheckApplication
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.LanguagePreferences

/**
 * リマインダー受信
 * ACTION_SHOW_REMINDER: 通知を表示し、次回のリマインダーをスケジュールする
 * ACTION_DISMISS_REMINDER: リマインダー通知を消す
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_SHOW_REMINDER -> {
                // goAsync keeps the broadcast alive after onReceive returns, until finish is
                // called from the coroutine.
                val pendingResult = goAsync()
                // A missing extra reads as 0, and any value not above 0 counts as not given.
                val explicitIntervalMinutes = intent.getIntExtra(ReminderScheduler.EXTRA_INTERVAL_MINUTES, 0)
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val app = context.applicationContext as PocketCheckApplication
                        // first() takes the current settings snapshot once.
                        val settings = app.settingsRepository.settings.first()

                        // 無通知時間帯内でなければ通知表示
                        if (!settings.quietTimeEnabled || !isInQuietTime(
                                settings.quietTimeStartHour,
                                settings.quietTimeStartMinute,
                                settings.quietTimeEndHour,
                                settings.quietTimeEndMinute
                            )
                        ) {
                            showReminderNotification(context)
                        }
                        // 次回のリマインダーをスケジュール
                        if (settings.reminderEnabled) {
                            // An extra of 30 gives 30; an extra of 0, or none, falls back to the
                            // interval from settings.
                            val intervalMinutes = if (explicitIntervalMinutes > 0) {
                                explicitIntervalMinutes
                            } else {
                                settings.reminderIntervalMinutes
                            }
                            // Rescheduling runs even when quiet time suppressed the notification,
                            // so the chain continues; turning reminders off ends it here.
                            ReminderScheduler(context).scheduleReminder(intervalMinutes)
                        }
                    } finally {
                        // In finally so the broadcast is finished even when reading settings or
                        // scheduling throws.
                        pendingResult.finish()
                    }
                }
            }
            ACTION_DISMISS_REMINDER -> {
                // No async work is involved, so goAsync is not needed here.
                dismissReminderNotification(context)
            }
        }
    }

    /**
     * Creates the reminder channel and posts a notification with a fixed id, a tap target and
     * yes/no actions.
     */
    private fun showReminderNotification(context: Context) {
        // Create localized context for notification strings
        val localizedContext = LanguagePreferences.wrapContext(context)
        // Only the text comes from the localized context; the system service, builder and
        // PendingIntents use the original context.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 通知チャンネルを作成
        val channel = NotificationChannel(
            CHANNEL_ID_REMINDER,
            localizedContext.getString(R.string.channel_reminder_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = localizedContext.getString(R.string.channel_reminder_description)
        }
        // Re-creating the channel each time updates its name and description to the current
        // language, while the user's importance setting is kept.
        notificationManager.createNotificationChannel(channel)

        // MainActivityを開くインテント
        val openAppIntent = Intent(context, MainActivity::class.java)
        // Shared by the body tap and the yes action, so both open MainActivity.
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 通知を消すインテント
        val dismissIntent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_DISMISS_REMINDER
        }
        // Uses NOTIFICATION_ID_REMINDER (1) as its request code; FLAG_UPDATE_CURRENT keeps a
        // single dismiss PendingIntent.
        val dismissPendingIntent = PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID_REMINDER,
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID_REMINDER)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(localizedContext.getString(R.string.notification_reminder_title))
            .setContentText(localizedContext.getString(R.string.notification_reminder_text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(openAppPendingIntent) // タップでアプリを開く
            .setAutoCancel(true) // タップしたら消える
            .addAction(0, localizedContext.getString(R.string.notification_action_yes), openAppPendingIntent)
            .addAction(0, localizedContext.getString(R.string.notification_action_no), dismissPendingIntent)
            .build()

        // The fixed id 1 makes each reminder replace the previous one, and it is the id the
        // dismiss action cancels.
        notificationManager.notify(NOTIFICATION_ID_REMINDER, notification)
    }

    private fun dismissReminderNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling when no reminder is showing has no effect.
        notificationManager.cancel(NOTIFICATION_ID_REMINDER)
    }

    companion object {
        const val ACTION_SHOW_REMINDER = "org.taltador.pocketcheck.ACTION_SHOW_REMINDER"
        const val ACTION_DISMISS_REMINDER = "org.taltador.pocketcheck.ACTION_DISMISS_REMINDER"
        const val CHANNEL_ID_REMINDER = "reminder_channel"
        /**
         * Also used as the request code of the dismiss PendingIntent.
         */
        const val NOTIFICATION_ID_REMINDER = 1

        /**
         * 現在時刻が無通知時間帯内かチェック
         * start == end の場合は false を返す
         */
        fun isInQuietTime(
            startHour: Int,
            startMinute: Int,
            endHour: Int,
            endMinute: Int
        ): Boolean {
            // Compares times as minutes since midnight in the device's default time zone; seconds
            // are ignored, and the end minute is excluded.
            val now = Calendar.getInstance()
            val currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            val startMinutes = startHour * 60 + startMinute
            val endMinutes = endHour * 60 + endMinute

            // Example for 22:00-06:00: start 1320, end 360. At 23:30 (1410) it is quiet; at 05:59
            // (359) it is quiet; at 06:00 (360) it is not. For 09:00-17:00, 17:00 itself is
            // outside.
            return if (startMinutes <= endMinutes) {
                // 例: 09:00-17:00（同日内）
                // start == end のときここで false
                currentMinutes >= startMinutes && currentMinutes < endMinutes
            } else {
                // 例: 22:00-06:00（日をまたぐ）
                currentMinutes >= startMinutes || currentMinutes < endMinutes
            }
        }
    }
}
