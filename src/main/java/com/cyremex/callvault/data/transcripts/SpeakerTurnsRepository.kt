package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.ChannelMap
import com.cyremex.callvault.data.ChannelMapCorroboration
import com.cyremex.callvault.data.FirstSpeakerHeuristic
import com.cyremex.callvault.data.transcripts.db.SpeakerTurnsEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.server.speakers.SpeakerTurn
import com.cyremex.callvault.server.speakers.SpeakerTurnCodec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each call's speaker turns, with the channel map that the call's opening suggests
 * ([FirstSpeakerHeuristic]), and answers which map enough calls agree on
 * ([ChannelMapCorroboration]).
 */
object SpeakerTurnsRepository {

    /** How many recent calls the trusted map is drawn from. */
    private const val RECENT_CALLS = 20

    /**
     * Store the turns captured during the call that just ended ([CapturedSpeakerTurns]), taking
     * them so that the next call starts empty. A call with none captured is stored with no turns
     * ("[]"), which the recent-call queries skip.
     */
    suspend fun collectAfterCall(context: Context, displayName: String, outgoing: Boolean) {
        val encoded = CapturedSpeakerTurns.takeIfPresent()
        store(context, displayName, SpeakerTurnCodec.decode(encoded), outgoing, FirstSpeakerHeuristic.observe(encoded))
    }

    /**
     * Store the turns read from a finished recording, keeping the direction stored for the call
     * before, if any. Returns whether there were turns to store.
     */
    suspend fun storeFromRecording(context: Context, displayName: String, turns: List<SpeakerTurn>): Boolean {
        if (turns.isEmpty()) return false
        val existing = TranscriptDatabase.get(context).speakerTurnsDao().turnsFor(displayName)
        val outgoing = existing?.outgoing ?: false
        store(context, displayName, turns, outgoing, FirstSpeakerHeuristic.observe(SpeakerTurnCodec.encode(turns)))
        if (existing?.confirmed == true) confirm(context, displayName, ChannelMap.fromKey(existing.observedMap))
        return true
    }

    /** The map that recent calls agree on, or [ChannelMap.UNKNOWN]; UNKNOWN too before any call was stored. */
    suspend fun trustedMap(context: Context): ChannelMap {
        if (!TranscriptDatabase.exists(context)) return ChannelMap.UNKNOWN
        val recent = TranscriptDatabase.get(context).speakerTurnsDao().recentObservations(RECENT_CALLS)
        return ChannelMapCorroboration.trusted(recent.map { ChannelMap.fromKey(it.observedMap) })
    }

    /** The map the user gave for [displayName] ([confirm]), or null while none was given. */
    suspend fun confirmedMap(context: Context, displayName: String): ChannelMap? {
        if (!TranscriptDatabase.exists(context)) return null
        val entry = TranscriptDatabase.get(context).speakerTurnsDao().turnsFor(displayName)
        return entry?.takeIf { it.confirmed }?.let { ChannelMap.fromKey(it.observedMap) }
    }

    /**
     * Store [map] as the user's answer for [displayName]'s speakers; it stands as that call's
     * observed map too. A call with no turns stored gets a row with none ("[]").
     */
    suspend fun confirm(context: Context, displayName: String, map: ChannelMap) {
        val dao = TranscriptDatabase.get(context).speakerTurnsDao()
        val now = System.currentTimeMillis()
        dao.upsert(
            dao.turnsFor(displayName)?.copy(observedMap = map.key, updatedAt = now, confirmed = true)
                ?: SpeakerTurnsEntry(displayName, "[]", false, map.key, now, confirmed = true),
        )
    }

    private suspend fun store(
        context: Context,
        displayName: String,
        turns: List<SpeakerTurn>,
        outgoing: Boolean,
        observed: ChannelMap,
    ) {
        TranscriptDatabase.get(context).speakerTurnsDao().upsert(
            SpeakerTurnsEntry(
                displayName = displayName,
                turns = toJson(turns),
                outgoing = outgoing,
                observedMap = observed.key,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /** `[{"startMs":0,"channel":"A"},…]`; "[]" for no turns. */
    private fun toJson(turns: List<SpeakerTurn>): String =
        JSONArray(turns.map { JSONObject().put("startMs", it.startMs).put("channel", it.channel.key) }).toString()
}
