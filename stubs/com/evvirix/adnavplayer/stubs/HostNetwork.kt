/*
 * Host-side stand-in for the device's network. Under Robolectric the ConnectivityManager reports no
 * capabilities for the active network, so the app would see itself offline; connect() gives the
 * active network Wi-Fi with internet, as a device on a network has. Tests and the start runner
 * call it; it is not part of the app.
 */
package com.evvirix.adnavplayer.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object HostNetwork {
    fun connect(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
