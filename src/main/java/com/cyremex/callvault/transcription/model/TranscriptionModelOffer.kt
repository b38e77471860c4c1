package com.cyremex.callvault.transcription.model

/**
 * Which transcription models are offered.
 *
 * Every multilingual model is offered. A model tuned for one language is
 * offered only when that language is the pinned one, when it is the
 * selected model, or when it is already installed.
 */
object TranscriptionModelOffer {

    /**
     * A null pinnedLanguage offers a one-language model only when it is selected or installed.
     * Results keep enum order.
     */
    fun offered(
        pinnedLanguage: String?,
        selectedId: String?,
        installedIds: Set<String>,
    ): List<TranscriptionModel> =
        TranscriptionModel.entries.filter { model ->
            model.language == null ||
                model.language == pinnedLanguage ||
                model.id == selectedId ||
                installedIds.contains(model.id)
        }
}
