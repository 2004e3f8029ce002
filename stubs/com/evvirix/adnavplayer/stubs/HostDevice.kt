/*
 * Host-side stand-in for the device's network and storage. Under Robolectric the ConnectivityManager
 * reports no capabilities for the active network and StatFs reports no space, so the app would see
 * itself offline with a full disk; prepare() gives the active network Wi-Fi with internet and the
 * app's files directory 8 GB free of 16 GB, as a device has. Tests and the start runner call it; it is
 * not part of the app.
 */
package com.evvirix.adnavplayer.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

object HostDevice {
    fun prepare(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val blocks = (16L shl 30) / ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(context.filesDir, blocks.toInt(), (blocks / 2).toInt(), (blocks / 2).toInt())
    }
}
