package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.common.CvCard

@Composable
fun AutoRecordStep(
    carrier: Boolean, incoming: Boolean, outgoing: Boolean,
    onCarrierChange: (Boolean) -> Unit,
    onIncomingChange: (Boolean) -> Unit,
    onOutgoingChange: (Boolean) -> Unit,
    // After-call ask: whether the user is asked after each call.
    askAfterCall: Boolean, onAskAfterCallChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // Read from preferences only on first composition and then remembered. Afterwards the toggle
    // callback below is the only thing that updates it, so the ask-after-call card and the warning
    // react without reading preferences again.
    var voipMode by remember { mutableStateOf(AppPreferences(context).isVoipRecordingEnabled()) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {

        // 1. Carrier Altyapısı
        CvCard {
            SettingsToggleRow(
                stringResource(R.string.settings_carrier_recording),
                carrier, onCarrierChange,
                description = stringResource(R.string.settings_carrier_recording_description)
            )
        }

        // 2. Carrier Alt Detayları (Carrier açıksa göster)
        if (carrier) {
            // Hiding this card leaves incoming and outgoing unchanged; their values stay with the
            // caller.
            CvCard {
                SettingsToggleRow(stringResource(R.string.settings_auto_record_incoming), incoming, onIncomingChange, description = stringResource(R.string.wizard_ui_auto_incoming_desc))
                SettingsToggleRow(stringResource(R.string.settings_auto_record_outgoing), outgoing, onOutgoingChange, description = stringResource(R.string.wizard_ui_auto_outgoing_desc))
            }
        }

        // 3. İnternetten Arama Kaydı (VoIP)
        CvCard {
            // Mirrors every VoIP toggle change into voipMode. Without it, the ask card and the
            // warning would keep the starting value.
            VoipRecordingToggle({ voipMode = it })
        }

        // 4. Ask after call — shown when either track is active in this step (Carrier or VoIP)
        if (carrier || voipMode) {
            // Turning the toggle on goes through the enabler, which reports back with
            // onAskAfterCallChange(true); turning it off cancels any pending request.
            val enabler = rememberAfterCallAskEnabler { onAskAfterCallChange(true) }

            CvCard {
                SettingsToggleRow(
                    stringResource(R.string.wizard_after_call_ask_label),
                    askAfterCall,
                    { wantOn ->
                        if (wantOn) enabler.request()
                        else { enabler.cancel(); onAskAfterCallChange(false) }
                    },
                    description = stringResource(R.string.wizard_after_call_ask_desc)
                )
                // A request is pending — tell the user why the toggle is still off.
                if (enabler.isWaiting && !askAfterCall) {
                    SettingsHint(stringResource(R.string.settings_after_call_needs_notifications))
                }
                // The style choice appears only once the ask is actually on, not while a request
                // is pending.
                if (askAfterCall) AfterCallAskStyleRow()
            }
        }

        // This is the exact complement of the ask card's condition, so exactly one of the two is
        // ever shown.
        if (!carrier && !voipMode) {
            // "Kayıt Yok" (Record Nothing) path
            WarningCard(stringResource(R.string.wizard_auto_record_nothing_warning))
        }
    }
}
