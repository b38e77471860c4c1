package com.cyremex.callvault.server

import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioStream
import java.io.IOException

/**
 * What the privileged recorder process (the capture server, started through Shizuku or adbd)
 * does for the app. Every call may throw [IOException] when the process is gone.
 */
interface RecorderService {
    /** Whether a capture is running now. */
    fun isRecording(): Boolean

    /** Ends the recorder process. */
    fun destroy()

    /**
     * A diagnostic dump the process can read as the shell user: "audio_latency", "voip_policy",
     * "voip_players", "voip_tracks", "appops_mic", "processes_times", "voip_caller" (with a package:
     * the title of that app's call notification), "speaker_turns" (who spoke when in the last
     * capture, [com.cyremex.callvault.server.speakers.SpeakerTurnCodec]'s form); null when it has none.
     */
    fun diagnosticDump(section: String, arg: String?): String?

    /**
     * Starts a capture with the server's `key=value` [options] (`audio_codec`, `audio_source`,
     * `audio_bit_rate`, `audio_channels`) and returns its audio stream, which ends when the
     * capture stops.
     */
    fun startCapture(options: Map<String, String>): ScrcpyAudioStream

    /** Stops the running capture; false when none was running. */
    fun stopCapture(): Boolean

    /**
     * Answers the system's "Allow wireless debugging on this network?" prompt with Allow
     * ([alwaysAllow]: always on this network); "APPROVED" when the system took it.
     */
    fun allowWirelessDebugging(alwaysAllow: Boolean): String?
}
