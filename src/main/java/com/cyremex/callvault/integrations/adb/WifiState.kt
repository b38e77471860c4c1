/*
 * Reports CONNECTED when any network has the Wi-Fi transport. A missing ConnectivityManager or any
 * exception gives UNKNOWN rather than NOT_CONNECTED.
 */
package com.cyremex.callvault.integrations.adb

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

enum class WifiState {
    CONNECTED,
    NOT_CONNECTED,
    UNKNOWN,
    ;

    companion object {
        fun of(context: Context): WifiState = runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return UNKNOWN
            // Every network counts, not only the default one, so Wi-Fi that sits alongside
            // cellular still reports CONNECTED.
            val wifi = cm.allNetworks.any { network ->
                cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
            if (wifi) CONNECTED else NOT_CONNECTED
        }.getOrDefault(UNKNOWN)
    }
}
