package com.cyremex.callvault.server.speakers

/**
 * The compact text form of a speaker timeline: each turn as its channel key and start time,
 * `A0,B1520,-3200,+4100`. Entries that cannot be read are skipped when decoding.
 */
object SpeakerTurnCodec {

    fun encode(turns: List<SpeakerTurn>): String = turns.joinToString(",") { "${it.channel.key}${it.startMs}" }

    fun decode(encoded: String): List<SpeakerTurn> = encoded.split(',').mapNotNull { entry ->
        val item = entry.trim()
        if (item.length < 2) return@mapNotNull null
        val channel = SpeakerChannel.fromKey(item.substring(0, 1)) ?: return@mapNotNull null
        val start = item.substring(1).toLongOrNull()?.takeIf { it >= 0 } ?: return@mapNotNull null
        SpeakerTurn(start, channel)
    }
}
