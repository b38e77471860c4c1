package com.cyremex.callvault.utils

import android.content.Context
import androidx.annotation.StringRes
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingMetadata
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds a recording's file name from the user's `{tag}` template (see
 * [AppPreferences.fileNameTemplate] and [CustomFileNameTemplate]).
 *
 * `{date}` is the local start time with milliseconds and the UTC offset
 * (`yyyyMMdd_HHmmss.SSS+hhmm`), the stamp the catalogue, the merge naming and the log redaction
 * recognise; `{date_compact}` is `yyyyMMddHHmmss`, the Honor dialer's stamp. The extension comes
 * from the codec.
 */
object RecordingFileNameFormatter {

    /** The tags a template may use, each with its explanation for the template editor. */
    enum class FileNamePlaceholder(val tag: String, @StringRes val descriptionResId: Int) {
        DATE("{date}", R.string.placeholder_date_desc),
        DIRECTION("{direction}", R.string.placeholder_direction_desc),
        CONTACT_NAME("{contact_name}", R.string.placeholder_contact_name_desc),
        PHONE_NUMBER("{phone_number}", R.string.placeholder_phone_number_desc),
    }

    private const val DATE_COMPACT_TAG = "{date_compact}"
    private const val DATE_PATTERN = "yyyyMMdd_HHmmss.SSSZ"
    private const val DATE_COMPACT_PATTERN = "yyyyMMddHHmmss"
    private const val INCOMING = "in"
    private const val OUTGOING = "out"

    /** Longest contact name kept, so the whole name stays well inside the 255-byte file-name limit. */
    private const val MAX_NAME_LENGTH = 80

    /** Characters a file name cannot hold; they become `_`. */
    private val BAD_CHARACTERS = Regex("[/\\\\:*?\"<>|\\p{Cntrl}]")

    /** Runs of `_` left by an empty tag, and joiners left at either end. */
    private val REPEATED_UNDERSCORES = Regex("_{2,}")
    private val EDGE_JOINERS = Regex("^[_\\- ]+|[_\\- ]+$")

    /**
     * The file name for a recording of [metadata] that started at [timeUtc], from the stored
     * template, with the extension of [codec] (OPUS in Ogg, AAC in MP4).
     */
    fun formatFileName(
        context: Context,
        metadata: RecordingMetadata,
        codec: ScrcpyAudioCodec,
        timeUtc: Date,
    ): String {
        val stem = formatStem(
            template = AppPreferences(context).fileNameTemplate,
            contactName = metadata.contactName,
            number = metadata.bestNumber,
            incoming = metadata.direction == RecordingDirection.INCOMING,
            time = timeUtc,
            timeZone = TimeZone.getDefault(),
        )
        return "$stem.${extensionOf(codec)}"
    }

    /** The extension a recording encoded with [codec] is saved under. */
    fun extensionOf(codec: ScrcpyAudioCodec): String = when (codec) {
        ScrcpyAudioCodec.OPUS -> "ogg"
        ScrcpyAudioCodec.AAC -> "m4a"
    }

    /**
     * Fills [template] in. The contact name falls back to the number when the other party is no
     * contact and the template has no `{phone_number}` of its own; an empty tag drops out together
     * with the doubled joiner it leaves.
     */
    internal fun formatStem(
        template: String,
        contactName: String?,
        number: String?,
        incoming: Boolean,
        time: Date,
        timeZone: TimeZone,
    ): String {
        val safeNumber = number?.let { PhoneNumberManager.sanitizeOemNumber(it) ?: clean(it) }.orEmpty()
        val safeName = contactName?.let(::clean)?.take(MAX_NAME_LENGTH)?.trim()?.takeIf { it.isNotEmpty() }
            ?: safeNumber.takeUnless { template.contains(FileNamePlaceholder.PHONE_NUMBER.tag) }.orEmpty()
        val filled = template
            .replace(DATE_COMPACT_TAG, format(DATE_COMPACT_PATTERN, time, timeZone))
            .replace(FileNamePlaceholder.DATE.tag, format(DATE_PATTERN, time, timeZone))
            .replace(FileNamePlaceholder.DIRECTION.tag, if (incoming) INCOMING else OUTGOING)
            .replace(FileNamePlaceholder.CONTACT_NAME.tag, safeName)
            .replace(FileNamePlaceholder.PHONE_NUMBER.tag, safeNumber)
        return filled.replace(REPEATED_UNDERSCORES, "_").replace(EDGE_JOINERS, "")
    }

    private fun clean(text: String): String = text.replace(BAD_CHARACTERS, "_").trim()

    private fun format(pattern: String, time: Date, timeZone: TimeZone): String =
        SimpleDateFormat(pattern, Locale.US).apply { this.timeZone = timeZone }.format(time)
}

/**
 * A sample file name for [template], for the template pickers: an outgoing call to a contact,
 * started now. The extension is left off, as it depends on the codec.
 */
fun fileNameTemplateExample(template: String): String =
    RecordingFileNameFormatter.formatStem(
        template = template,
        contactName = EXAMPLE_CONTACT,
        number = EXAMPLE_NUMBER,
        incoming = false,
        time = Date(),
        timeZone = TimeZone.getDefault(),
    )

/** Sample values for [fileNameTemplateExample]; 555-01xx numbers are set aside for fiction. */
private const val EXAMPLE_CONTACT = "Alex Smith"
private const val EXAMPLE_NUMBER = "+15550123"
