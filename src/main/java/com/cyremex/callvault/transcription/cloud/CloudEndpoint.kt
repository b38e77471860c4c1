package com.cyremex.callvault.transcription.cloud

import java.net.URI

/**
 * The resolved cloud target: base URL + model id + an engine id derived from them.
 */
data class CloudEndpoint(
    val service: TranscriptionService,
    val label: String,
    val baseUrl: String,
    val model: String,
) {
    val engineId: String
        get() = ENGINE_PREFIX + "${service.key}/$model"

    /** The transcription request URL. */
    val transcriptionsUrl: String
        get() = "${baseUrl.trimEnd('/')}/audio/transcriptions"

    companion object {
        const val ENGINE_PREFIX = "cloud:"

        /** True for a cloud engine id. */
        fun isCloudEngineId(modelId: String?): Boolean = modelId?.startsWith(ENGINE_PREFIX) == true

        /**
         * Resolve the effective endpoint for [service]: a preset's fixed URL+model, or the custom
         * URL+model (null when either is missing or the URL is not valid).
         */
        fun resolve(
            service: TranscriptionService,
            customBaseUrl: String?,
            customModel: String?,
            customLabel: String = "Custom",
        ): CloudEndpoint? {
            service.preset?.let {
                return CloudEndpoint(service, it.displayName, it.baseUrl, it.model)
            }
            if (service != TranscriptionService.CUSTOM) return null
            // The custom URL is user input, so it is validated and normalized before use.
            val url = validCustomBaseUrl(customBaseUrl) ?: return null
            val model = customModel?.trim().orEmpty()
            if (model.isEmpty()) return null
            return CloudEndpoint(service, customLabel, url, model)
        }

        /**
         * Returns [raw] trimmed and without trailing slashes when it is a syntactically valid
         * `http(s)://host[/path]` base URL: http or https scheme, a real host, and no credentials, query,
         * or fragment. Else null.
         */
        fun validCustomBaseUrl(raw: String?): String? {
            val url = raw?.trim()?.trimEnd('/').orEmpty()
            if (url.isEmpty()) return null
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "https" && scheme != "http") return null
            if (uri.host.isNullOrBlank()) return null
            if (uri.rawQuery != null || uri.rawFragment != null || uri.rawUserInfo != null) return null
            return url
        }
    }
}
