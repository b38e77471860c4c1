package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.server.ShizukuStatus
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.CvPrimaryButton
import com.cyremex.callvault.ui.common.CvSecondaryButton
import com.cyremex.callvault.ui.common.CvStatusPill
import com.cyremex.callvault.ui.common.CvTone
import rikka.shizuku.Shizuku

/**
 * The permissions screen's Shizuku card. What it offers follows [ShizukuOffer.from]: switching to
 * Shizuku while it runs and is not used ([onUse]), asking for its permission while the Shizuku
 * mode lacks it ([onRequestPermission]), or only a note while it is stopped or already in use.
 * Every state offers to go on without Shizuku ([onDismiss]).
 */
@Composable
fun ShizukuOfferCard(
    status: ShizukuStatus,
    mode: PrivilegedMode,
    onUse: () -> Unit,
    onDismiss: () -> Unit,
    onRequestPermission: () -> Unit,
) {
    val offer = ShizukuOffer.from(status, mode)
    CvCard(outlined = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(
                    if (offer == ShizukuOffer.NotRunning) R.string.permissions_shizuku_offer_title_stopped
                    else R.string.permissions_shizuku_offer_title,
                ),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Only a Shizuku mode that already works gets the running pill.
            if (offer == ShizukuOffer.Active) {
                CvStatusPill(stringResource(R.string.permissions_shizuku_active), CvTone.Success)
            }
        }
        Text(
            text = stringResource(
                if (offer == ShizukuOffer.NotRunning) R.string.permissions_shizuku_offer_stopped
                else R.string.permissions_shizuku_offer_body,
            ),
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (offer) {
                ShizukuOffer.Fork -> CvPrimaryButton(
                    stringResource(R.string.permissions_shizuku_use),
                    onUse,
                    Modifier.fillMaxWidth(),
                )
                ShizukuOffer.NeedsPermission -> CvPrimaryButton(
                    stringResource(R.string.permissions_shizuku_needs_permission),
                    onRequestPermission,
                    Modifier.fillMaxWidth(),
                )
                ShizukuOffer.NotRunning, ShizukuOffer.Active -> Unit
            }
            CvSecondaryButton(
                stringResource(R.string.permissions_shizuku_use_callvault),
                onDismiss,
                Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Calls [onAnswer] each time Shizuku reports the user's answer to a permission request, for as
 * long as the caller stays composed.
 */
@Composable
fun OnShizukuPermissionAnswer(onAnswer: () -> Unit) {
    // The listener registered once keeps calling the latest lambda.
    val current by rememberUpdatedState(onAnswer)
    DisposableEffect(Unit) {
        val listener = Shizuku.OnRequestPermissionResultListener { _, _ -> current() }
        Shizuku.addRequestPermissionResultListener(listener)
        onDispose { Shizuku.removeRequestPermissionResultListener(listener) }
    }
}
