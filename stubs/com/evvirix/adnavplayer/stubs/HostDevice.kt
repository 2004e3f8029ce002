/*
 * Host-side stand-in for the device's display, network and storage. Under Robolectric a frame follows
 * each frame request at once, so the spinners' endless animations would never let the main looper go
 * idle; the ConnectivityManager reports no capabilities for the active network and StatFs no space, so
 * the app would see itself offline with a full disk. prepare() makes frames come as the clock advances,
 * as a display's vsync does, gives the active network Wi-Fi with internet and the app's files
 * directory 8 GB free of 16 GB, as a device has. Tests and the start runner call it; it is
 * not part of the app.
 */
package com.evvirix.adnavplayer.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

object HostDevice {
    fun prepare(context: Context) {
        ShadowChoreographer.setPaused(true)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val blocks = (16L shl 30) / ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(context.filesDir, blocks.toInt(), (blocks / 2).toInt(), (blocks / 2).toInt())
    }
}
