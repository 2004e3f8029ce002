/*
 * Decides whether the player can start itself after boot and, while AutostartPolicy reports
 * BLOCKED, tries to obtain the overlay permission. The first attempt, made once per process, runs
 * appops through su or sh on a background thread. Later attempts open the overlay settings screen,
 * spaced out by the pause AutostartPolicy sets. onResume drives the whole flow from every screen.
 * Both the prompt and the self-grant set asked, so the first resume that finds the permission
 * granted shows "АВТО ДА". Results go out as short text in cornerNotice, and show clears it after
 * NOTICE_MS.
 */
package com.evvirix.adnavplayer.watchdog

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.evvirix.adnavplayer.playback.AutostartPolicy
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Настройка автозапуска при включении.
 *
 * Сначала плеер пробует сам выдать себе SYSTEM_ALERT_WINDOW через
 * `appops set`. Не вышло — запрос на overlay через экран настроек
 * (интервал между запросами задаёт [AutostartPolicy]).
 */
object AutostartSetup {

    private const val TAG = "AutostartSetup"
    /**
     * Limit for each shell command. trySelfGrant runs up to three commands, so the background
     * thread can wait about 18 s in total.
     */
    private const val SHELL_TIMEOUT_S = 6L
    private const val NOTICE_MS = 20_000L

    /** Время последней попытки запросить overlay — для паузы между попытками. */
    @Volatile private var lastPromptAt: Long? = null

    /** Запрос на overlay (или самовыдача) отправлен — следующий onResume покажет результат. */
    @Volatile private var asked: Boolean = false

    /** Фоновая попытка самовыдачи SYSTEM_ALERT_WINDOW уже идёт. */
    @Volatile private var selfGrantRunning: Boolean = false

    /** Самовыдачу уже пробовали в этом процессе — дальше идём запросом. */
    @Volatile private var selfGrantTried: Boolean = false

    /**
     * All flag updates after the self-grant, notice changes and the clearing timer run on the main
     * looper through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val notice = MutableStateFlow<String?>(null)
    /**
     * Read-only view for the UI; null means nothing is shown in the corner.
     */
    val cornerNotice: StateFlow<String?> = notice

    /**
     * A single shared Runnable, so removeCallbacks in show can cancel a clear that is still
     * pending.
     */
    private val clearNotice = Runnable { notice.value = null }

    /**
     * Only gathers the four inputs; the decision itself is AutostartPolicy.mode.
     */
    fun mode(context: Context): AutostartPolicy.Mode = AutostartPolicy.mode(
        sdkInt = Build.VERSION.SDK_INT,
        canDrawOverlays = Settings.canDrawOverlays(context),
        isDefaultHome = isDefaultHome(context),
        backgroundStartGranted = granted(context, "android.permission.START_ACTIVITIES_FROM_BACKGROUND"),
    )

    /** INSTALL_PACKAGES — разрешение на тихую установку. */
    fun canInstallSilently(context: Context): Boolean =
        granted(context, "android.permission.INSTALL_PACKAGES")

    /**
     * Checks only whether this app holds the permission, whatever the permission is.
     */
    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Вызывать в onResume каждого экрана: уголок — чтобы было видно результат. */
    fun onResume(activity: Activity) {
        val m = mode(activity)
        if (m == AutostartPolicy.Mode.BLOCKED) {
            // While the shell attempt is still running, return without prompting, so the settings
            // screen is not opened on top of it.
            if (selfGrantRunning) return
            // selfGrantTried is set before the thread starts, so the self-grant runs at most once
            // per process. Every later BLOCKED resume takes the pause branch below.
            if (!selfGrantTried) {
                selfGrantTried = true
                selfGrantRunning = true
                asked = true  // результат самовыдачи показываем так же,
                              // как после возврата из настроек
                val app = activity.applicationContext
                thread(name = "autostart-self-grant") {
                    val granted = trySelfGrant(app)
                    // The result comes back on the main thread, where the flags are changed and
                    // the UI is touched.
                    main.post {
                        selfGrantRunning = false
                        if (granted) {
                            // On success asked is cleared, so the next onResume does not show
                            // "АВТО ДА" a second time.
                            asked = false
                            show("АВТО ДА")
                            return@post
                        }
                        // The shell commands can take seconds. If the activity has finished in the
                        // meantime, no prompt is opened, and a later resume goes through the pause
                        // check.
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            prompt(activity)
                        }
                    }
                }
                return
            }
            // Повторный запрос — только после паузы, которую задаёт AutostartPolicy.
            val sincePrompt = lastPromptAt?.let { SystemClock.elapsedRealtime() - it }
            if (AutostartPolicy.needsPrompt(m, sincePrompt)) {
                prompt(activity)
            } else {
                show("АВТО НЕТ")
            }
            return
        }
        // Разрешение есть, а раньше его запрашивали — показываем результат.
        if (asked) {
            asked = false
            show("АВТО ДА")
        }
    }

    /** Открывает экран разрешения overlay для плеера и запоминает время запроса. */
    private fun prompt(activity: Activity) {
        // The time is stored before startActivity, so a failed open also starts the pause before
        // the next attempt.
        lastPromptAt = SystemClock.elapsedRealtime()
        asked = true
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            Toast.makeText(
                activity,
                "Включите «Поверх других приложений» для DOOHNAV Player — " +
                    "иначе плеер не запустится сам после перезагрузки",
                Toast.LENGTH_LONG,
            ).show()
            Log.i(TAG, "overlay permission missing — settings opened")
        } catch (e: Exception) {
            Log.w(TAG, "cannot open overlay settings: ${e.message}")
            show("АВТО НЕТ")
        }
    }

    /**
     * Each call replaces the text and restarts the 20-second timer, so the newest message always
     * stays for the full period.
     */
    private fun show(text: String) {
        notice.value = text
        main.removeCallbacks(clearNotice)
        main.postDelayed(clearNotice, NOTICE_MS)
    }

    /**
     * Самовыдача SYSTEM_ALERT_WINDOW через `appops set`: сначала через su,
     * затем через sh. Кода выхода 0 мало — результат проверяется по
     * canDrawOverlays.
     */
    private fun trySelfGrant(context: Context): Boolean {
        val cmd = "appops set ${context.packageName} SYSTEM_ALERT_WINDOW allow"
        // Tried in order; the loop stops at the first command that exits with 0 while
        // canDrawOverlays is also true.
        val argvs = listOf(
            arrayOf("su", "-c", cmd),
            arrayOf("su", "0", "sh", "-c", cmd),
            arrayOf("sh", "-c", cmd),
        )
        for (argv in argvs) {
            if (runShell(argv) && Settings.canDrawOverlays(context)) {
                Log.i(TAG, "overlay permission granted by ${argv.first()}")
                return true
            }
        }
        // Final recheck: the grant can take effect even when no single attempt reported both
        // success conditions.
        return Settings.canDrawOverlays(context)
    }

    /**
     * Returns true only when the process ends within SHELL_TIMEOUT_S with exit code 0. A failure
     * to start, such as a missing su binary, returns false.
     */
    private fun runShell(argv: Array<String>): Boolean {
        return try {
            val process = ProcessBuilder(*argv)
                .redirectErrorStream(true)
                .start()
            // stdin is closed at once, so a shell waiting for input gets end-of-stream instead of
            // hanging.
            process.outputStream.close()
            // Output, with stderr merged in, is drained and thrown away on a daemon thread, so a
            // full pipe cannot block the child until the timeout.
            thread(isDaemon = true) { runCatching { process.inputStream.readBytes() } }
            if (!process.waitFor(SHELL_TIMEOUT_S, TimeUnit.SECONDS)) {
                process.destroy()
                return false
            }
            process.exitValue() == 0
        } catch (e: Exception) {
            false
        }
    }

    /** Есть ли бинарник su в PATH или в стандартных каталогах. */
    fun hasSu(): Boolean = runCatching {
        // A missing PATH still leaves the fixed directories. Blank entries from "::" are dropped
        // and duplicates are checked once.
        val dirs = (System.getenv("PATH")?.split(':') ?: emptyList()) +
            listOf("/system/bin", "/system/xbin", "/sbin", "/vendor/bin", "/su/bin")
        dirs.filter { it.isNotBlank() }.distinct().any { File(it, "su").exists() }
    }.getOrDefault(false)

    /**
     * Первые 16 hex-символов SHA-256 сертификата платформы (пакет «android»);
     * null, если подпись прочитать не удалось.
     */
    fun platformCertPrefix(context: Context): String? = runCatching {
        val pm = context.packageManager
        // From P on, the first signer in signingInfo is used; before P, the first entry in the
        // older signatures array. If either is missing, the result is null.
        val bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo("android", PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo("android", PackageManager.GET_SIGNATURES)
                .signatures?.firstOrNull()?.toByteArray()
        } ?: return@runCatching null
        // Example: the 32-byte digest becomes 64 hex characters and the first 16 are kept, which
        // is 8 bytes. Any exception along the way also gives null.
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
            .take(16)
    }.getOrNull()

    private fun isDefaultHome(context: Context): Boolean = runCatching {
        // Below Q, and whenever RoleManager is missing or throws, the player never counts as the
        // home app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roles = context.getSystemService(RoleManager::class.java)
            roles?.isRoleHeld(RoleManager.ROLE_HOME) == true
        } else {
            false
        }
    }.getOrDefault(false)
}
