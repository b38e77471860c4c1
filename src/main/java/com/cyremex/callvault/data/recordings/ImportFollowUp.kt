package com.cyremex.callvault.data.recordings

/** What to tell someone who just imported a recording. Pure, so it can be verified without a device. */
object ImportFollowUp {
    sealed interface Step {
        /** A model is installed: ask which language was being spoken. */
        data object AskLanguage : Step

        /** No model yet: there is nothing to ask about. */
        data object NoModel : Step
    }

    fun after(isModelInstalled: Boolean): Step = if (isModelInstalled) Step.AskLanguage else Step.NoModel
}
