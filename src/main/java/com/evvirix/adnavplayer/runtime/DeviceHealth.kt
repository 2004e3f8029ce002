package com.evvirix.adnavplayer.runtime

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import com.evvirix.adnavplayer.watchdog.AutostartSetup
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

class DeviceHealth(context: Context) {
  private val app = context.applicationContext

  data class Sample(val cpuPct: Double?, val memPct: Double?, val diskPct: Double?)

  /**
   * The baseline is taken at construction, so the first sample() measures CPU used since this
   * object was created.
   */
  private var lastCpuMs = android.os.Process.getElapsedCpuTime()
  private var lastWallMs = SystemClock.elapsedRealtime()

  fun sample(): Sample = Sample(cpuPct(), memPct(), diskPct())

  fun diagnostics(assetPaths: Collection<String>?): Map<String, Any> {
    val out = linkedMapOf<String, Any>()
    /**
     * Each probe group is wrapped on its own, so one failure drops only that group's keys and the
     * rest of the map still fills.
     */
    runCatching { network(out) }
    runCatching {
      out["uptime_s"] = SystemClock.elapsedRealtime() / 1000
      out["app_uptime_s"] =
        (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) / 1000
    }
    runCatching {
      val s = StatFs(app.filesDir.absolutePath)
      out["disk_free_mb"] = s.availableBytes / MB
      out["disk_total_mb"] = s.totalBytes / MB
    }
    runCatching {
      val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val m = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
      // mem_total_mb is left out when the total reads as zero, but mem_free_mb is still written.
      if (m.totalMem > 0) out["mem_total_mb"] = m.totalMem / MB
      out["mem_free_mb"] = m.availMem / MB
    }
    runCatching {
      if (assetPaths != null) {
        // Duplicate paths count once. An asset counts as ready only if it is a regular file with
        // nonzero length.
        val unique = assetPaths.toSet()
        out["assets_total"] = unique.size
        out["assets_ready"] = unique.count { p -> File(p).let { it.isFile && it.length() > 0L } }
      }
    }
    /**
     * displaySize catches its own failures and returns null, so no wrapper is needed here.
     */
    displaySize(app)?.let { (width, height) ->
      out["screen_w"] = width
      out["screen_h"] = height
    }
    // Provisioning facts: autostart mode (plus whether silent install is possible), build type/tags,
    // root availability and the platform certificate prefix when known.
    runCatching {
      val mode = AutostartSetup.mode(app)
      out["autostart"] =
        mode.wire + if (AutostartSetup.canInstallSilently(app)) "+install" else ""
      out["build_tags"] = "${Build.TYPE}/${Build.TAGS}"
      out["root"] = if (AutostartSetup.hasSu()) "yes" else "no"
      AutostartSetup.platformCertPrefix(app)?.let { out["platform_cert"] = it }
    }
    /**
     * Null manufacturer or model parts are skipped before joining.
     */
    out["model"] = listOfNotNull(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim()
    out["os_version"] = Build.VERSION.RELEASE
    out["api_level"] = Build.VERSION.SDK_INT
    return out
  }

  /**
   * Connection state for diagnostics. Type is derived from active transports; on Wi-Fi the signal
   * strength is also read via [WifiManager]. IP comes from LinkProperties with a
   * [NetworkInterface] fallback.
   */
  private fun network(out: MutableMap<String, Any>) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val net = cm.activeNetwork
    val caps = net?.let { cm.getNetworkCapabilities(it) }
    val type = networkType(
      connected = caps != null,
      wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
      ethernet = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
      mobile = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
    )
    out["network_type"] = type
    if (type == "wifi") {
      runCatching {
        @Suppress("DEPRECATION")
        val info = (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
        @Suppress("DEPRECATION")
        val rssi = info?.rssi
        // Only readings strictly between -127 and 0 dBm are reported. Anything else leaves both
        // Wi-Fi keys out.
        if (rssi != null && rssi > -127 && rssi < 0) {
          out["wifi_rssi_dbm"] = rssi
          out["wifi_level_pct"] = wifiLevelPct(rssi)
        }
      }
    }
    val ip = runCatching {
      net?.let { cm.getLinkProperties(it)?.linkAddresses }?.map { it.address }
        ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull() ?: runCatching {
      NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull()
    if (ip != null) out["ip"] = ip
  }

  private fun cpuPct(): Double? {
    // Process CPU *usage* normalized to total device capacity: Process.getElapsedCpuTime() sums
    // CPU-ms across ALL threads (so it legitimately exceeds wall time); divide by
    // wallDelta × cores (and x100) to get a 0-100% load.
    return try {
      val cpu = android.os.Process.getElapsedCpuTime()
      val wall = SystemClock.elapsedRealtime()
      val dc = cpu - lastCpuMs
      val dw = wall - lastWallMs
      // Baselines advance even when cpuShare returns null, so a bad window is dropped instead of
      // being merged into the next one.
      lastCpuMs = cpu
      lastWallMs = wall
      cpuShare(dc, dw, Runtime.getRuntime().availableProcessors())
    } catch (_: Exception) {
      null
    }
  }

  private fun memPct(): Double? = try {
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val m = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
    usedPct(m.totalMem, m.availMem)
  } catch (_: Exception) {
    null
  }

  private fun diskPct(): Double? = try {
    val s = StatFs(app.filesDir.absolutePath)
    usedPct(s.totalBytes, s.availableBytes)
  } catch (_: Exception) {
    null
  }

  companion object {
    private const val MB = 1024L * 1024L

    /**
     * Pure CPU-usage math: CPU available over the window is `wallDelta × cores`; the
     * busy share is `cpuDelta / capacity × 100`. Clamped to 0-100; null when the window is unusable
     * (clock skew / zero deltas / no cores).
     */
    fun cpuShare(cpuDeltaMs: Long, wallDeltaMs: Long, cores: Int): Double? {
      if (wallDeltaMs <= 0 || cores <= 0 || cpuDeltaMs < 0) return null
      // For example, 500 ms of CPU over 1000 ms of wall time on 4 cores gives 500×100/4000 =
      // 12.5%.
      val v = cpuDeltaMs * 100.0 / (wallDeltaMs * cores)
      return round2(v.coerceIn(0.0, 100.0))
    }

    /** Pure memory/disk-usage math: used share clamped to 0-100, null when total <= 0. */
    fun usedPct(total: Long, available: Long): Double? {
      if (total <= 0) return null
      // Clamping available into 0..total keeps the result in range. A negative value reads as 100%
      // used, and a value above total reads as 0%.
      val avail = available.coerceIn(0L, total)
      return round2(((total - avail) * 100.0 / total).coerceIn(0.0, 100.0))
    }

    /**
     * Rounds to two decimals, so 33.3333 becomes 33.33.
     */
    private fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

    /**
     * The link type from active-transport flags. Pure decision by priority ethernet > wifi >
     * mobile > other, or "none" when disconnected.
     */
    fun networkType(connected: Boolean, wifi: Boolean, ethernet: Boolean, mobile: Boolean): String = when {
      // Order sets priority when a network has several transports, so ethernet wins over Wi-Fi.
      !connected -> "none"
      ethernet -> "ethernet"
      wifi -> "wifi"
      mobile -> "mobile"
      else -> "other"
    }

    /**
     * Real width and height in pixels of the default display, or null when unavailable or on any
     * failure.
     */
    fun displaySize(context: Context): Pair<Int, Int>? = runCatching {
      val dm = context.applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
      val m = DisplayMetrics()
      @Suppress("DEPRECATION")
      dm.getDisplay(Display.DEFAULT_DISPLAY)?.getRealMetrics(m)
      if (m.widthPixels > 0 && m.heightPixels > 0) m.widthPixels to m.heightPixels else null
    }.getOrNull()

    /**
     * Maps a Wi-Fi RSSI in dBm to a 0-100 signal percent (0 at <=-100, 100 at >=-50).
     */
    fun wifiLevelPct(rssiDbm: Int): Int = (2 * (rssiDbm + 100)).coerceIn(0, 100)
  }
}
