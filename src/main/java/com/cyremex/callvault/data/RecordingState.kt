package com.cyremex.callvault.data

/** The master recording switch, shown by the settings switch and the Quick Settings tile. */
enum class RecordingState {
    /** Calls are recorded; the recorder is kept up. */
    ACTIVE,

    /** Recording is turned off; the recorder is torn down. */
    STOPPED,
}
