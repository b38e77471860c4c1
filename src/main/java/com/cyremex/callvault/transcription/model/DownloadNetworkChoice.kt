package com.cyremex.callvault.transcription.model

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Whether a model download can simply be queued for Wi-Fi, or the user should be asked first
 * because the phone is on mobile data right now.
 */
object DownloadNetworkChoice {

    enum class Decision {
        /** On Wi-Fi (or another unmetered network): queue it for unmetered networks. */
        QUEUE_UNMETERED,

        /** On mobile data or offline: ask whether to use mobile data or wait for Wi-Fi. */
        ASK,
    }

    fun current(context: Context): Decision {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity?.activeNetwork?.let(connectivity::getNetworkCapabilities)
        val unmetered = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
        return if (unmetered) Decision.QUEUE_UNMETERED else Decision.ASK
    }
}
