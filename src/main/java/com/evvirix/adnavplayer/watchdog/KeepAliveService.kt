/*
 * Foreground service that checks every TICK_MS whether WatchdogPolicy wants the player brought
 * back, and if so starts MainActivity. onCreate creates the notification channel, enters the
 * foreground and schedules the first tick. Each tick runs check and schedules the next one, and
 * onDestroy removes the pending tick. START_STICKY asks the system to recreate the service after
 * it is killed, which runs onCreate again. KeepAliveService.start is the entry point for callers.
 */
package com.evvirix.adnavplayer.watchdog

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evvirix.adnavplayer.MainActivity
import com.evvirix.adnavplayer.R
import com.evvirix.adnavplayer.runtime.AppVisibility
import com.evvirix.adnavplayer.update.AppUpdateState
import com.evvirix.adnavplayer.update.AppUpdater

/**
 * Foreground-сервис-сторож: периодически проверяет, не скрыт ли плеер
 * слишком долго (решает [WatchdogPolicy] по данным [AppVisibility]),
 * и поднимает его обратно.
 */
class KeepAliveService : Service() {

    /**
     * The handler runs on the main looper, so check and startActivity run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            check()
            // The next tick is posted after check finishes, so 15 s is the gap between the end of
            // one check and the start of the next.
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // The type argument is used only from Q on, where this startForeground overload exists.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        } else {
            0
        }
        // If entering the foreground is refused, the error is only logged. The service goes on and
        // still schedules its ticks.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(), type)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, buildNotification())
            }
        } catch (e: Exception) {
            Log.w(TAG, "startForeground refused: ${e.message}")
        }
        // The first check runs 15 s after creation, not right away.
        handler.postDelayed(tick, TICK_MS)
    }

    /**
     * After a restart the intent can be null; it is ignored, since all the work starts in
     * onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun check() {
        // Обновление идёт или ждёт подтверждения пользователя.
        val updater = AppUpdater.get(this)
        // updating is true while an update runs or waits for user confirmation. WatchdogPolicy
        // gets it so it can decide to leave the screen alone.
        val updating = updater.inProgress || updater.state.value is AppUpdateState.PendingUserAction
        if (!WatchdogPolicy.shouldBringToFront(
                resumed = AppVisibility.resumed,
                hiddenSinceMs = AppVisibility.lastHiddenAtMs,
                nowMs = System.currentTimeMillis(),
                updating,
            )
        ) {
            return
        }
        Log.w(TAG, "player hidden > 60s — bringing it back (overlay permission: " +
            "${Settings.canDrawOverlays(this)})")
        try {
            // NEW_TASK is required to start an activity from a service. REORDER_TO_FRONT brings an
            // existing MainActivity forward instead of stacking a new one.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        } catch (e: Exception) {
            Log.w(TAG, "bring-to-front blocked: ${e.message}")
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created only once. An existing channel, and any user changes to it, stays
        // as it is.
        if (manager?.getNotificationChannel(CHANNEL_ID) != null) return
        // Minimum importance and no badge keep the required foreground notification as unobtrusive
        // as possible.
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Плеер",
                NotificationManager.IMPORTANCE_MIN,
            ).apply { setShowBadge(false) },
        )
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Показ рекламы")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

    companion object {
        private const val TAG = "KeepAliveService"
        private const val CHANNEL_ID = "player_keepalive"
        private const val NOTIFICATION_ID = 1001
        private const val TICK_MS = 15_000L

        fun start(context: Context) {
            try {
                // startForegroundService requires the service to call startForeground soon after,
                // which onCreate does. A refused start, such as from the background, is only
                // logged.
                ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "cannot start keep-alive: ${e.message}")
            }
        }
    }
}
