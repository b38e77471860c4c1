package com.cyremex.callvault.data.transcripts.export

/**
 * The file formats a transcript or summary can be saved in: [label] names it in the save menu,
 * [extension] and [mimeType] describe the file.
 */
enum class TranscriptFormat(val label: String, val extension: String, val mimeType: String) {
    TEXT("Plain text (.txt)", "txt", "text/plain"),
    MARKDOWN("Markdown (.md)", "md", "text/markdown"),

    /** Timed subtitles: the transcript's lines only. */
    SRT("Subtitles (.srt)", "srt", "application/x-subrip"),
}
