package com.cyremex.callvault.ui.common

import androidx.annotation.StringRes
import com.cyremex.callvault.R
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.transcription.TranscriptionLanguageChoice
import com.cyremex.callvault.transcription.model.TranscriptionModel

/** Labels of the transcription settings: modes, models, languages and batch sizes. */
object TranscriptionLabels {
    /** How many calls one automatic run may take; 0 is no limit. */
    val BATCH_LIMIT_OPTIONS: List<Int> = listOf(5, 10, 25, 50, 100, 0)

    /** The credit or licence line a model must show, or null when it needs none. */
    @StringRes
    fun creditOf(model: TranscriptionModel): Int? = when (model) {
        TranscriptionModel.LARGE_V3_TURBO_PERSIAN_Q5_0 -> R.string.transcription_model_persian_licence
        else -> null
    }

    /**
     * The name of a transcription language code; null (detect) and a code this build does not
     * offer read as "Detect automatically".
     */
    @StringRes
    fun languageOf(language: String?): Int = when (language) {
        "he" -> R.string.transcription_language_hebrew
        "en" -> R.string.transcription_language_english
        "ar" -> R.string.transcription_language_arabic
        "zh" -> R.string.transcription_language_chinese
        "fr" -> R.string.transcription_language_french
        "de" -> R.string.transcription_language_german
        "hu" -> R.string.transcription_language_hungarian
        "it" -> R.string.transcription_language_italian
        "pl" -> R.string.transcription_language_polish
        "pt" -> R.string.transcription_language_portuguese
        "ru" -> R.string.transcription_language_russian
        "es" -> R.string.transcription_language_spanish
        "vi" -> R.string.transcription_language_vietnamese
        "el" -> R.string.transcription_language_greek
        "fa" -> R.string.transcription_language_persian
        "uk" -> R.string.transcription_language_ukrainian
        "ur" -> R.string.transcription_language_urdu
        "bn" -> R.string.transcription_language_bengali
        else -> R.string.transcription_language_auto
    }

    /**
     * The picker key a language dialog opens on for the app-wide [setting]: the setting's code
     * when the picker offers it, else [TranscriptionLanguageChoice.AUTO].
     */
    fun preselectedLanguageKey(setting: String?): String =
        setting?.takeIf { it in TranscriptionLanguageChoice.SUPPORTED } ?: TranscriptionLanguageChoice.AUTO

    @StringRes
    fun titleOf(model: TranscriptionModel): Int = when (model) {
        TranscriptionModel.SMALL_Q5_1 -> R.string.transcription_model_small
        TranscriptionModel.LARGE_V3_TURBO_Q5_0 -> R.string.transcription_model_best_small_download
        TranscriptionModel.LARGE_V3_TURBO_PERSIAN_Q5_0 -> R.string.transcription_model_persian
        TranscriptionModel.LARGE_V3_TURBO_Q8_0 -> R.string.transcription_model_best
    }

    @StringRes
    fun titleOf(mode: TranscriptionMode): Int = when (mode) {
        TranscriptionMode.MANUAL -> R.string.transcription_mode_manual
        TranscriptionMode.AFTER_EACH_CALL -> R.string.transcription_mode_after_each_call
        TranscriptionMode.AUTOMATIC -> R.string.transcription_mode_automatic
    }
}
