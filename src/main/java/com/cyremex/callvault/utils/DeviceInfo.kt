package com.cyremex.callvault.utils

import android.os.Build

/**
 * Device facts, used to detect Vivo phones without in-app call recording.
 */
object DeviceInfo {

    /**
     * An overseas value of "yes" is what lets an unset or false recording flag count as absent.
     */
    const val VIVO_OVERSEAS_PROP = "ro.vivo.product.overseas"
    const val VIVO_VOIP_RECORD_PROP = "persist.vivo.audio.feature.voip_bbkrecord.enable"

    /** Whether [manufacturer] is Vivo, ignoring case. */
    fun isVivo(manufacturer: String = Build.MANUFACTURER): Boolean =
        manufacturer.equals("vivo", ignoreCase = true)

    /** Whether in-app recording is available, absent, or can't be told. */
    enum class VivoInAppRecording { AVAILABLE, ABSENT, UNKNOWN }

    /** The classifier, pure over the two property values it reads. */
    fun vivoInAppRecording(voipRecordProp: String, overseasProp: String): VivoInAppRecording {
        // Normalised so values like " TRUE " still match; an unreadable property arrives as "" and
        // is handled by the next branches.
        val voipRecord = voipRecordProp.trim().lowercase()
        val overseas = overseasProp.trim().lowercase()
        return when {
            // A true flag wins whatever the overseas property says.
            voipRecord == "true" -> VivoInAppRecording.AVAILABLE
            // An unset or `false` recording flag counts as absence only on overseas builds.
            (voipRecord.isEmpty() || voipRecord == "false") && overseas == "yes" ->
                VivoInAppRecording.ABSENT
            else -> VivoInAppRecording.UNKNOWN
        }
    }

    /**
     * True only on Vivo phones whose system properties classify in-app (VoIP) call recording as
     * [VivoInAppRecording.ABSENT].
     */
    fun isVivoWithoutInAppRecording(): Boolean =
        isVivo() && vivoInAppRecording(
            systemProperty(VIVO_VOIP_RECORD_PROP),
            systemProperty(VIVO_OVERSEAS_PROP),
        ) == VivoInAppRecording.ABSENT

    /**
     * Reads an Android system property, degrading to "" when the call is unavailable (e.g. where
     * the platform class does not exist).
     */
    private fun systemProperty(key: String): String {
        // When the class or method can't be reached, every read returns "", which classifies as
        // UNKNOWN rather than ABSENT.
        return try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java)
            (get.invoke(null, key) as? String).orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }
}
