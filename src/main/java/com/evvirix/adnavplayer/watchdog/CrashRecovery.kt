/*
 * Records every uncaught exception and restarts the app. The handler adds the crash time to a
 * comma-separated list in SharedPreferences, trimmed by WatchdogPolicy.keepCrashTimes. It then
 * appends the stack trace to crash.log in filesDir and sets an alarm to relaunch MainActivity
 * after WatchdogPolicy.restartDelayMs. Finally it kills the process. The order matters: the times
 * are saved synchronously and the alarm is set before the kill, because nothing runs after it.
 * recentCrashCount reads the same list with the same trimming.
 */
package com.evvirix.adnavplayer.watchdog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.evvirix.adnavplayer.MainActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Детектор крашей + самовосстановление.
 *
 * Любой необработанный краш пишется в файл с полным стеком, а процесс
 * перезапускается с задержкой, которую задаёт [WatchdogPolicy] по числу
 * недавних крашей.
 */
object CrashRecovery {

    private const val TAG = "CrashRecovery"
    private const val PREFS = "adnav_watchdog"
    private const val KEY_CRASHES = "crash_times"
    private const val LOG_FILE = "crash.log"
    private const val LOG_MAX_BYTES = 256L * 1024

    /** Ставит обработчик необработанных исключений. Идемпотентно. */
    fun install(context: Context) {
        val app = context.applicationContext
        // The previous default handler is neither kept nor called; each call only replaces the
        // handler with an equal one.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val now = System.currentTimeMillis()
                // The current crash is added before trimming, so the restart delay already counts
                // it.
                val times = WatchdogPolicy.keepCrashTimes(loadCrashTimes(app) + now, now)
                saveCrashTimes(app, times)
                // A log that cannot be written (full storage) must not cost the restart alarm.
                runCatching { appendLog(app, now, thread.name, error) }
                scheduleRestart(app, WatchdogPolicy.restartDelayMs(times, now))
            }.onFailure { Log.e(TAG, "crash handler failed", it) }
            Log.e(TAG, "uncaught on ${thread.name} — restarting", error)
            // Завершаем процесс; перезапуск — по будильнику.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }

    /** Число недавних крашей (отбор — [WatchdogPolicy.keepCrashTimes]). */
    fun recentCrashCount(context: Context): Int =
        WatchdogPolicy.keepCrashTimes(loadCrashTimes(context.applicationContext), System.currentTimeMillis()).size

    private fun scheduleRestart(app: Context, delayMs: Long) {
        val intent = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent from the last crash,
        // so only the newest restart alarm can fire.
        val pending = PendingIntent.getActivity(
            app,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alarm = app.getSystemService(AlarmManager::class.java)
        // Будильник переживает смерть процесса и запускает плеер заново.
        alarm?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pending)
    }

    private fun appendLog(app: Context, now: Long, threadName: String, error: Throwable) {
        val file = File(app.filesDir, LOG_FILE)
        // The size is checked before writing, so the file can exceed 256 KiB by one entry before
        // it is deleted and started fresh.
        if (file.length() > LOG_MAX_BYTES) file.delete()  // простая ротация: старый лог удаляется
        file.appendText("=== ${stamp(now)} [$threadName]\n${Log.getStackTraceString(error)}\n")
    }

    private fun stamp(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date(ms))

    private fun loadCrashTimes(app: Context): List<Long> {
        val raw = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CRASHES, "")
        // An empty or missing value splits into [""], which toLongOrNull drops, so the list is
        // empty. Malformed entries are skipped the same way.
        return raw.orEmpty().split(',').mapNotNull { it.toLongOrNull() }
    }

    private fun saveCrashTimes(app: Context, times: List<Long>) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CRASHES, times.joinToString(","))
            .commit()  // перед exitProcess — только синхронно
    }
}
