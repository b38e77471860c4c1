package com.cyremex.callvault.ui.screens

/** Which kinds of calls the recording settings cover: none, phone calls, app calls, or both. */
enum class CallsWhich { NONE, PHONE_ONLY, APP_ONLY, PHONE_AND_APP }
