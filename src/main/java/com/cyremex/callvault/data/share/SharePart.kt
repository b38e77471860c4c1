package com.cyremex.callvault.data.share

/** What can accompany a call when it leaves the app. */
enum class SharePart { RECORDING, TRANSCRIPT, SUMMARY }
