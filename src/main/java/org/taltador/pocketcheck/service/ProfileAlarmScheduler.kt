/*
 * Turns a profile's alarm settings (hour, minute, weekday bitmask) into a single AlarmManager
 * alarm-clock entry that fires ProfileAlarmReceiver. Each profile owns one broadcast
 * PendingIntent, keyed by REQUEST_CODE_BASE plus its id. Scheduling therefore replaces the earlier
 * entry, and cancelAlarm finds it without the extras. Only the next occurrence is set; the
 * receiver calls scheduleAlarm again after firing, and rescheduleAllAlarms re-arms every enabled
 * profile at once.
 */
package org.taltador.pocketcheck.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.taltador.pocketcheck.PocketCheckApplication
import org.taltador.pocketcheck.data.model.Profile
import org.taltador.pocketcheck.util.AlarmPermissionHelper

class ProfileAlarmScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    companion object {
        const val EXTRA_PROFILE_ID = "profile_id"
        const val EXTRA_PROFILE_NAME = "profile_name"
        /**
         * Request code for profile 3 is 10003; the same code must be used when scheduling and
         * cancelling.
         */
        private const val REQUEST_CODE_BASE = 10000
    }

    /**
     * プロファイルのアラームをスケジュールする
     * @param profile 対象のプロファイル
     */
    fun scheduleAlarm(profile: Profile) {
        // A disabled profile, or one with no weekday selected, has any existing entry removed
        // instead.
        if (!profile.alarmEnabled || profile.alarmDays == 0) {
            cancelAlarm(profile.id)
            return
        }

        // exact alarmをスケジュールできない場合は何もしない
        if (!AlarmPermissionHelper.canScheduleExactAlarms(context)) {
            // This check comes after the cancel path, so disabling still cancels without the
            // permission; returning here leaves any earlier alarm as it was.
            return
        }

        // 次のアラーム時刻を計算
        val triggerTime = calculateNextTriggerTime(profile.alarmHour, profile.alarmMinute, profile.alarmDays)

        // Intent を作成
        val intent = Intent(context, ProfileAlarmReceiver::class.java).apply {
            action = ProfileAlarmReceiver.ACTION_PROFILE_ALARM
            putExtra(EXTRA_PROFILE_ID, profile.id)
            putExtra(EXTRA_PROFILE_NAME, profile.name)
        }

        // Extras do not count when PendingIntents are matched, so this entry has the same identity
        // as the one cancelAlarm builds from component, action and request code.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_BASE + profile.id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setAlarmClock を使用（Doze解除 + ステータスバーにアラームアイコン表示）
        val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, pendingIntent)
        // The same broadcast PendingIntent serves as the show intent of the alarm-clock info and
        // as the operation that fires.
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
    }

    /**
     * プロファイルのアラームをキャンセルする
     * @param profileId 対象のプロファイルID
     */
    fun cancelAlarm(profileId: Long) {
        // Only component and action are set, because those plus the request code are what identify
        // the entry.
        val intent = Intent(context, ProfileAlarmReceiver::class.java).apply {
            action = ProfileAlarmReceiver.ACTION_PROFILE_ALARM
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_BASE + profileId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // If no matching alarm is set, this has no effect.
        alarmManager.cancel(pendingIntent)
    }

    /**
     * アラーム有効な全プロファイルのアラームを再スケジュールする
     */
    fun rescheduleAllAlarms() {
        // The permission is checked once, before the coroutine, so without it no profile is
        // touched.
        if (!AlarmPermissionHelper.canScheduleExactAlarms(context)) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val app = context.applicationContext as PocketCheckApplication
            val profiles = app.profileRepository.getProfilesWithAlarmEnabled()
            // Each profile still goes through scheduleAlarm, so its own enabled and weekday checks
            // apply.
            profiles.forEach { scheduleAlarm(it) }
        }
    }

    /**
     * 次のアラームのトリガー時刻を計算する
     * @param hour 時
     * @param minute 分
     * @param days 曜日ビットマスク
     * @return 次のトリガー時刻（ミリ秒）
     */
    private fun calculateNextTriggerTime(hour: Int, minute: Int, days: Int): Long {
        // Tries today and the next seven days at hour:minute and returns the first day whose
        // weekday bit is set in days, skipping today if that time has already passed. Because i
        // reaches 7, a passed time on today's only selected weekday lands on the same weekday next
        // week. The one-week fallback below is therefore reached only when days has none of bits 0
        // to 6 set.
        val now = Calendar.getInstance()
        // Today's date at hour:minute:00.000, which may already be in the past.
        val targetTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // 今日から7日後までをチェック
        for (i in 0..7) {
            // DAY_OF_YEAR addition rolls over month and year ends.
            val checkDate = Calendar.getInstance().apply {
                timeInMillis = targetTime.timeInMillis
                add(Calendar.DAY_OF_YEAR, i)
            }

            // Example: Wednesday 08:00, alarm 07:00, days 10 (Monday bit 2 plus Wednesday bit 8).
            // i=0 matches, but 07:00 has passed, so it is skipped; Thursday through Sunday miss;
            // i=5, Monday, is returned.
            val dayOfWeek = checkDate.get(Calendar.DAY_OF_WEEK)
            // Sunday maps to bit value 1 and Saturday to 64.
            val dayBit = 1 shl (dayOfWeek - Calendar.SUNDAY) // Calendar.SUNDAY = 1, Calendar.MONDAY = 2, ...

            // この曜日がアラーム設定に含まれている
            if ((days and dayBit) != 0) {
                // 今日の場合、現在時刻より後かチェック
                if (i == 0 && checkDate.timeInMillis <= now.timeInMillis) {
                    continue // 今日の場合、過ぎていればスキップ
                }
                return checkDate.timeInMillis
            }
        }

        // デフォルト: 1週間後
        return targetTime.timeInMillis + AlarmManager.INTERVAL_DAY * 7
    }
}
