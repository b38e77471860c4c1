package com.cyremex.callvault.transcription.cloud

import android.media.MediaFormat

/**
 * The audio formats the OpenAI-compatible speech endpoint accepts as the whole
 * file — `flac`, `mp3`, `mp4`, `mpeg`, `mpga`, `m4a`, `ogg`, `wav`, `webm` — and
 * the media type each one needs.
 */
internal object UploadFormat {

    /** What is actually sent: the file name (its extension is the hint the server reads) and the
     *  media type to label it with. */
    internal data class Named(val fileName: String, val contentType: String)

    // The labels follow the format, not the original file: `.oga` and `.opus` are sent as `.ogg`.
    private val BY_EXTENSION: Map<String, Named> = buildMap {
        /**
         * Keys must stay lower-case, because forFileName lowercases the extension before the
         * lookup and an upper-case key would never match.
         */
        put("ogg", Named("audio.ogg", "audio/ogg"))
        put("oga", Named("audio.ogg", "audio/ogg"))
        put("opus", Named("audio.ogg", "audio/ogg"))
        /**
         * An `.m4a` file is an MP4 container, so it takes `audio/mp4` but keeps its own extension.
         */
        put("m4a", Named("audio.m4a", "audio/mp4"))
        put("mp4", Named("audio.mp4", "audio/mp4"))
        /**
         * `mp3`, `mpeg` and `mpga` share `audio/mpeg`; each keeps its own extension as the name.
         */
        put("mp3", Named("audio.mp3", "audio/mpeg"))
        put("mpeg", Named("audio.mpeg", "audio/mpeg"))
        put("mpga", Named("audio.mpga", "audio/mpeg"))
        put("wav", Named("audio.wav", "audio/wav"))
        put("flac", Named("audio.flac", "audio/flac"))
        put("webm", Named("audio.webm", "audio/webm"))
    }

    /** The format [fileName] names, or null when it is one the server may not accept. */
    fun forFileName(fileName: String?): Named? =
        fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() }?.let { BY_EXTENSION[it] }

    /** The format for a file whose codec [trackMime] is already known — used for the stream that
     *  comes out of the on-device re-mux rather than the file on disk. */
    fun forRemuxedCodec(trackMime: String?): Named? = when (trackMime) {
        // The name and type follow the track's codec: Opus is labelled Ogg and AAC is labelled
        // MP4.
        MediaFormat.MIMETYPE_AUDIO_OPUS -> Named("chunk.ogg", "audio/ogg")
        MediaFormat.MIMETYPE_AUDIO_AAC -> Named("chunk.m4a", "audio/mp4")
        else -> null
    }

    /**
     * Whether a call of this size and length can be sent as its own audio file.
     *
     * The file must be non-empty, at most [SINGLE_UPLOAD_MAX_BYTES], in a known format, and no
     * longer than [SINGLE_UPLOAD_MAX_DURATION_MS].
     */
    fun sendsWhole(fileName: String?, sizeBytes: Long, durationMs: Long = 0L): Boolean =
        sizeBytes in 1..SINGLE_UPLOAD_MAX_BYTES &&
            forFileName(fileName) != null &&
            durationMs <= SINGLE_UPLOAD_MAX_DURATION_MS

    /** The largest file sent whole rather than re-encoded and chunked. */
    const val SINGLE_UPLOAD_MAX_BYTES: Long = 20L * 1024 * 1024

    /** The longest call sent as a single upload. */
    const val SINGLE_UPLOAD_MAX_DURATION_MS: Long = 10L * 60L * 1000L
}
