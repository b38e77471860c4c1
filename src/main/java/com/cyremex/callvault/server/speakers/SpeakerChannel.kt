package com.cyremex.callvault.server.speakers

/**
 * Which channel(s) of a 2-channel recording carry speech at a point in
 * time: only A, only B, both, or neither. [key] is the short serialised
 * form of each state.
 */
enum class SpeakerChannel(val key: String) {
    A("A"),
    B("B"),
    BOTH("+"),
    SILENCE("-"),
    ;

    companion object {
        /** Reverse of [key], or null for anything unrecognised. */
        fun fromKey(key: String): SpeakerChannel? = entries.firstOrNull { it.key == key }
    }
}
