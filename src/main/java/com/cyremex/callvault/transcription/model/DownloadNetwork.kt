package com.cyremex.callvault.transcription.model

/** The network a model download may use. */
enum class DownloadNetwork {
    /** Unmetered networks only; the download waits for Wi-Fi. */
    WIFI_ONLY,

    /** Any connection, mobile data included. */
    ANY,
}
