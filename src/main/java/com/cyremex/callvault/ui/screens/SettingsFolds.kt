package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.AppPreferences

/**
 * Which settings rows the three main switches fold away, and which rows end up shown once
 * those folds are applied to a set of matching rows.
 */
object SettingsFolds {

    /**
     * These three ids are row ids from SettingsGroups.rowsOf. shownRows only compares plain
     * strings, so a renamed row with no matching change here stops folding.
     */
    const val PHONE_SWITCH = "CarrierRecordingRow"
    const val APP_SWITCH = "VoipRecordingSwitch"
    const val ASK_SWITCH = "AfterCallModeRow"

    private val CARRIER_ONLY: Set<String> = setOf(
        "AutoRecordIncomingRow", "AutoRecordOutgoingRow",
    )
    /**
     * Kept out of CARRIER_ONLY because both the phone and app switches fold it. It stays visible
     * while either kind of recording is on.
     */
    private const val RECORD_FROM_ANSWER = "RecordFromAnswerRow"
    private val APP_ONLY: Set<String> = setOf("VoipAppPicker", "VoipAutoStartRow")
    private val ASK_ONLY: Set<String> = setOf("AfterCallAskStyleRow", "AfterCallUnansweredRow")

    /**
     * The three main switches these folds key off.
     */
    data class Switches(
        val isPhoneOn: Boolean,
        val isAppOn: Boolean,
        val isAsking: Boolean,
    ) {
        companion object {
            /**
             * Reads the three switches out of [AppPreferences].
             * @param prefs The full preferences object; only carrier recording, VoIP recording and whether the after-call mode is ASK are kept.
             * @return A new [SettingsFolds.Switches] for passing to [SettingsFolds.shownRows]
             * @see SettingsFolds.shownRows
             */
            fun of(prefs: AppPreferences): Switches {
                return Switches(
                    isPhoneOn = prefs.isCarrierRecordingEnabled,
                    isAppOn = prefs.isVoipRecordingEnabled,
                    isAsking = prefs.afterCallMode == AppPreferences.AfterCallMode.ASK,
                )
            }
        }
    }

    /**
     * The rows that should actually be rendered for the current [Switches]: [matches] minus
     * whatever [foldedBy] says those switches hide right now, plus each switch row that folds
     * one of [matches].
     * @param matches The rows that match the active query (or all rows, when search is inactive).
     * @param s The current [SettingsFolds.Switches] snapshot from [SettingsFolds.Switches.of].
     * @return `matches` with every folded row removed and the switch rows of matching folded rows added
     * @see SettingsFolds.foldedBy
     */
    fun shownRows(matches: Set<String>, s: Switches): Set<String> {
        // Example: all switches off and not asking folds seven rows: both auto-record rows,
        // RecordFromAnswerRow, both Voip rows and both AfterCall rows.
        val all = listOf(PHONE_SWITCH, APP_SWITCH, ASK_SWITCH).flatMap { switch -> foldedBy(switch, s) }.toSet()
        // A switch row is added back whenever one of the rows it folds is among the matches,
        // so the switch that hides a matching row stays reachable.
        val readded = listOf(PHONE_SWITCH, APP_SWITCH, ASK_SWITCH)
            .filter { switch -> foldedBy(switch, s).any(matches::contains) }
        // Folded rows are removed first, then switch rows are added. No foldedBy set contains a
        // switch id, so a matching switch row is never removed. Example: matches =
        // {RecordFromAnswerRow} with both recordings off gives {PHONE_SWITCH, APP_SWITCH}.
        return (matches - all) + readded
    }

    /**
     * The rows the given switch row hides for the current [Switches]; empty while that switch
     * is on. `RecordFromAnswerRow` is folded only while both phone and app recording are off.
     */
    fun foldedBy(switch: String, s: Switches): Set<String> = when (switch) {
        // isPhoneOn is checked first, so phone on folds nothing here whatever the app switch says.
        PHONE_SWITCH -> when {
            s.isPhoneOn -> emptySet()
            s.isAppOn -> CARRIER_ONLY
            else -> CARRIER_ONLY + RECORD_FROM_ANSWER
        }
        APP_SWITCH -> when {
            s.isAppOn -> emptySet()
            s.isPhoneOn -> APP_ONLY
            else -> APP_ONLY + RECORD_FROM_ANSWER
        }
        // Depends only on isAsking, not on the phone or app switches.
        ASK_SWITCH -> if (s.isAsking) emptySet() else ASK_ONLY
        else -> emptySet()
    }
}
