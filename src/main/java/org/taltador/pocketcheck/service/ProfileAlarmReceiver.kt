/*
 * Handles the broadcast that ProfileAlarmScheduler registers for a profile alarm. It reads the
 * profile id and name from the intent, loads the settings on an IO coroutine, and posts a
 * high-priority notification whose full-screen intent opens AlarmActivity, unless the current time
 * is in the quiet window. It then asks the scheduler to set the next occurrence. Each scheduling
 * sets one alarm only, so this re-arming is what keeps a weekly profile alarm going, and quiet
 * time suppresses only the notification, not the rescheduling.
 */
package org.taltador.pocketcheck.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.taltador.pocketcheck.AlarmActivity
import org.taltador.pocketcheck.PocketCheckApplication
import org.taltador.pocketcheck.R

class ProfileAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts carrying any other action are ignored.
        if (intent.action == ACTION_PROFILE_ALARM) {
            val profileId = intent.getLongExtra(ProfileAlarmScheduler.EXTRA_PROFILE_ID, -1)
            val profileName = intent.getStringExtra(ProfileAlarmScheduler.EXTRA_PROFILE_NAME)

            // -1 is the fallback when the id extra is missing; both extras must be present or
            // nothing runs, including the reschedule.
            if (profileName != null && profileId != -1L) {
                // 無通知時間帯内かチェック
                CoroutineScope(Dispatchers.IO).launch {
                    // first() takes the current settings snapshot, suspending until the flow emits
                    // one.
                    val app = context.applicationContext as PocketCheckApplication
                    val settings = app.settingsRepository.settings.first()

                    // 無通知時間帯内でなければアラーム通知を表示
                    if (!settings.quietTimeEnabled || !ReminderReceiver.isInQuietTime(
                            settings.quietTimeStartHour,
                            settings.quietTimeStartMinute,
                            settings.quietTimeEndHour,
                            settings.quietTimeEndMinute
                        )
                    ) {
                        // The check uses ReminderReceiver.isInQuietTime, so a window whose start
                        // equals its end never counts as quiet.
                        showAlarmNotification(context, profileId, profileName)
                    }

                    // 次回のアラームを再スケジュール
                    val profile = app.profileRepository.getProfileById(profileId)
                    // A profile deleted or switched off since it was scheduled gets no further
                    // alarm; otherwise scheduleAlarm picks the next matching weekday counted from
                    // now.
                    if (profile != null && profile.alarmEnabled) {
                        ProfileAlarmScheduler(context).scheduleAlarm(profile)
                    }
                }
            }
        }
    }

    /**
     * Builds the alarm channel and notification, and posts the notification with an id derived
     * from the profile id.
     */
    private fun showAlarmNotification(context: Context, profileId: Long, profileName: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // チャンネルを作成
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.channel_alarm_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.channel_alarm_description)
            // Asks for the channel to be allowed through Do Not Disturb.
            setBypassDnd(true)
        }
        // Calling this on every alarm is allowed; the system keeps an existing channel's
        // importance as the user set it.
        notificationManager.createNotificationChannel(channel)

        // AlarmActivityを起動するインテント
        val alarmIntent = Intent(context, AlarmActivity::class.java).apply {
            putExtra(ProfileAlarmScheduler.EXTRA_PROFILE_ID, profileId)
            putExtra(ProfileAlarmScheduler.EXTRA_PROFILE_NAME, profileName)
            // NEW_TASK is needed because the activity is started from outside an activity;
            // CLEAR_TOP reuses an AlarmActivity already on top of its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code is the profile id as Int, so each profile gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the name extra on later alarms.
        val alarmPendingIntent = PendingIntent.getActivity(
            context,
            profileId.toInt(),
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(profileName)
            .setContentText(context.getString(R.string.alarm_check_list))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(alarmPendingIntent, true)
            .setAutoCancel(true)
            .build()

        // For profile 5 the id is 2005, so a repeated alarm for the same profile replaces its
        // earlier notification.
        notificationManager.notify(NOTIFICATION_ID_BASE + profileId.toInt(), notification)
    }

    companion object {
        const val ACTION_PROFILE_ALARM = "org.taltador.pocketcheck.ACTION_PROFILE_ALARM"
        private const val CHANNEL_ID = "profile_alarm_channel"
        private const val NOTIFICATION_ID_BASE = 2000
    }
}
