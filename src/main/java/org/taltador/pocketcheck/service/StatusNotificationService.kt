/*
 * Runs a foreground service that keeps an ongoing, silent, low-importance notification showing how
 * many items are in use. start() starts it as a foreground service with ACTION_START, and
 * onStartCommand then calls startObserving. That posts a loading notification through
 * startForeground, then collects the repository's in-use items and rewrites the same notification
 * id on each emission. The service stops itself once the list is empty. isRunning keeps a second
 * collector from starting, and onDestroy clears the flag and cancels serviceJob, which ends the
 * collection.
 */
package org.taltador.pocketcheck.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

import org.taltador.pocketcheck.MainActivity
import org.taltador.pocketcheck.PocketCheckApplication
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.LanguagePreferences
import org.taltador.pocketcheck.data.model.Item

class StatusNotificationService : Service() {

    /**
     * Parent of every coroutine launched in serviceScope, so cancelling it in onDestroy ends the
     * observer.
     */
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Set only by startObserving and cleared only in onDestroy.
     */
    private var isRunning = false
    private var observeJob: Job? = null

    companion object {
        const val CHANNEL_ID_STATUS = "status_channel"
        const val NOTIFICATION_ID_STATUS = 2

        const val ACTION_START = "org.taltador.pocketcheck.ACTION_START_STATUS"
        const val ACTION_STOP = "org.taltador.pocketcheck.ACTION_STOP_STATUS"

        fun start(context: Context) {
            val intent = Intent(context, StatusNotificationService::class.java).apply {
                action = ACTION_START
            }
            context.startForegroundService(intent)
        }

        /**
         * stopService destroys the service without going through onStartCommand, so this helper
         * never reaches the ACTION_STOP branch.
         */
        fun stop(context: Context) {
            val intent = Intent(context, StatusNotificationService::class.java).apply {
                action = ACTION_STOP
            }
            context.stopService(intent)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the context here makes every getString in the service resolve with the stored
        // language preference.
        super.attachBaseContext(LanguagePreferences.wrapContext(newBase))
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts the first notification on it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a sticky restart can deliver, matches neither branch and starts no
        // observation.
        when (intent?.action) {
            ACTION_START -> {
                startObserving()
            }
            ACTION_STOP -> {
                stopSelf()
            }
        }
        return START_STICKY
    }

    private fun startObserving() {
        // Repeated ACTION_START commands return here, leaving the existing collector and
        // notification alone.
        if (isRunning) return
        isRunning = true

        // Because start() used startForegroundService, startForeground must be called promptly.
        // Passing null shows the loading text until the first list arrives.
        val app = application as PocketCheckApplication

        // 初期通知を表示（状態読み込み中）
        startForeground(NOTIFICATION_ID_STATUS, createNotification(null))

        // 使用中アイテムを監視して通知を更新
        observeJob?.cancel()
        observeJob = serviceScope.launch {
            // collectLatest drops the handling of an older list when a newer one arrives. An empty
            // list calls stopSelf, and the resulting onDestroy cancels this collector.
            app.itemRepository.itemsInUse.collectLatest { items ->
                if (items.isEmpty()) {
                    // 使用中アイテムがなくなったらサービスを停止
                    stopSelf()
                } else {
                    updateNotification(items)
                }
            }
        }
    }

    private fun createNotificationChannel() {
        // Low importance, with sound and vibration turned off, keeps updates to this status
        // notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID_STATUS,
            getString(R.string.channel_status_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_status_description)
            setSound(null, null)
            enableVibration(false)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * null gives the loading text, an empty list gives the empty text, and otherwise the count is
     * formatted in, so three items gives notification_status_in_use with 3. The observer stops the
     * service on an empty list instead of calling this with one.
     */
    private fun createNotification(items: List<Item>?): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent that
        // opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val contentText = when {
            items == null -> getString(R.string.notification_status_loading)
            items.isEmpty() -> getString(R.string.notification_status_empty)
            else -> getString(R.string.notification_status_in_use, items.size)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID_STATUS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.notification_status_title))
            .setContentText(contentText)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun updateNotification(items: List<Item>) {
        val notification = createNotification(items)
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Reusing the foreground id replaces the notification in place rather than adding a second
        // one.
        notificationManager.notify(NOTIFICATION_ID_STATUS, notification)
    }

    override fun onDestroy() {
        isRunning = false
        serviceJob.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
