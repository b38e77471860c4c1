package com.cyremex.callvault.ui.navigation

/**
 * The parts of Home: the [Hub] and the three library sections. [key] is
 * the value stored as the last section shown.
 *
 * An enum, so `rememberSaveable` keeps the chosen section across rotation.
 */
enum class HomeSection(val key: String) {
    Hub(key = "hub"),
    Recordings(key = "recordings"),
    Transcripts(key = "transcripts"),
    Summaries(key = "summaries"),
    ;

    companion object {
        /**
         * The section Home opens at: the one behind [persistedKey], or null
         * when the key matches none or [screen] is not Home.
         */
        fun opening(
            screen: AppScreen,
            persistedKey: String?,
        ): HomeSection? {
            // Only Home has sections; an onboarding step opens none.
            if (screen != AppScreen.Home) return null
            return entries.firstOrNull { it.key == persistedKey }
        }

        /**
         * The section a notification tap opens, or null when [destination]
         * is [NotificationDestination.None] or [screen] is not Home.
         * Transcript notifications open [Transcripts]; the status, update,
         * pairing and debug notifications open the [Hub].
         */
        internal fun forNotification(
            screen: AppScreen,
            destination: NotificationDestination,
        ): HomeSection? {
            // While onboarding is unfinished there is no Home to open a section in.
            if (screen != AppScreen.Home) return null
            return when (destination) {
                NotificationDestination.None -> null
                NotificationDestination.Transcript,
                NotificationDestination.TranscriptFailed -> Transcripts
                NotificationDestination.Status,
                NotificationDestination.Update,
                NotificationDestination.Pairing,
                NotificationDestination.Debug -> Hub
            }
        }
    }
}
