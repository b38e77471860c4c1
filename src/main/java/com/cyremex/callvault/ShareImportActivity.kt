package com.cyremex.callvault

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import com.cyremex.callvault.ui.screens.ShareImportScreen
import com.cyremex.callvault.ui.theme.CallVaultTheme

/**
 * The target of "share to CallVault" for audio files (ACTION_SEND with an audio stream). It
 * shows [ShareImportScreen] in a dialog-styled window over the app that shared the file.
 */
class ShareImportActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = sharedAudio(intent)
        setContent {
            CallVaultTheme {
                ShareImportScreen(source = source, onClose = ::finish)
            }
        }
    }

    private fun sharedAudio(intent: Intent?): Uri? =
        intent?.takeIf { it.action == Intent.ACTION_SEND }
            ?.let { IntentCompat.getParcelableExtra(it, Intent.EXTRA_STREAM, Uri::class.java) }
}
