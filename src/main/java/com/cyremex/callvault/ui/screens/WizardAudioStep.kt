/*
 * Builds the wizard's audio step from the codec enum and the bitrate table. Each becomes a list of
 * OptionItem with string keys, and the current values are matched by key. A pick is turned back
 * into the codec key or an Int bitrate and handed to the caller's callbacks.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.integrations.scrcpy.AUDIO_BIT_RATE_OPTIONS
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem

/**
 * Wizard step for the sound of the recordings: the audio format and the bitrate, the same
 * choices Settings offers. [codec] is the codec's key; an unknown key shows the first codec.
 */
@Composable
internal fun AudioStep(
    codec: String,
    bitRate: Int,
    onCodecChange: (String) -> Unit,
    onBitRateChange: (Int) -> Unit,
) {
    val recommended = stringResource(R.string.general_recommended)
    // Codec option keys are each codec's cliKey, the same string the codec parameter is matched
    // against.
    val codecOptions = ScrcpyAudioCodec.entries.map { OptionItem(it.cliKey, stringResource(it.titleResId)) }
    // Shown in kbps; 24 kbps is the recommended rate for calls.
    val bitRateOptions = AUDIO_BIT_RATE_OPTIONS.map { rate ->
        val title = stringResource(R.string.audio_bitrate_kbps, rate / 1000)
        // rate / 1000 is integer division, so 24000 shows as 24 kbps with the recommended tag.
        // Keys are the full rate in text, which onSelect parses back with toInt.
        OptionItem(rate.toString(), if (rate == 24_000) "$title ($recommended)" else title)
    }
    CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
        DropdownRow {
            // An unknown codec key only displays the first codec; nothing is reported until the
            // user picks.
            M3DropdownField(
                label = stringResource(R.string.settings_audio_codec),
                selected = codecOptions.firstOrNull { it.key == codec } ?: codecOptions.first(),
                options = codecOptions,
                onSelect = { onCodecChange(it.key) },
            )
        }
        WithInfo(
            label = stringResource(R.string.settings_audio_bitrate),
            info = stringResource(R.string.settings_audio_bitrate_recommendation),
        ) {
            DropdownRow {
                // A bitrate missing from the table likewise shows the first option without calling
                // onBitRateChange.
                M3DropdownField(
                    label = stringResource(R.string.settings_audio_bitrate),
                    selected = bitRateOptions.firstOrNull { it.key == bitRate.toString() } ?: bitRateOptions.first(),
                    options = bitRateOptions,
                    onSelect = { onBitRateChange(it.key.toInt()) },
                )
            }
        }
    }
}
