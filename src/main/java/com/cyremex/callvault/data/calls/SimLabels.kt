package com.cyremex.callvault.data.calls

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccountHandle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.utils.AppLogger

/**
 * Human-readable SIM names for call badges ("Work", "SIM 2").
 *
 * The call log only reports the phone account (component name + id). Turning it into
 * a SIM name takes two lookups:
 * - `TelephonyManager.getSubscriptionId(handle)` - account → subscription id;
 * - `SubscriptionManager.getActiveSubscriptionInfo(subId)` - display name + slot.
 *
 * The result is either a SIM name or `null` (no badge). With a single active SIM
 * no label is produced. Any exception during the lookup → `null`.
 */
object SimLabels {

    /**
     * Extracts the `displayNameSource` value from a `SubscriptionInfo.toString()` dump,
     * or `null` if it is missing.
     */
    fun nameSourceOf(subscriptionInfoText: String?): String? =
        subscriptionInfoText?.let { NAME_SOURCE.find(it)?.groupValues?.get(1) }

    /**
     * "Work" / "SIM 2" / null.
     *
     * [nameSource] - the `displayNameSource` from `SubscriptionInfo.toString()`.
     * When absent, the heuristic [isUserName] decides whether the display name was set
     * by the user; when present, only `USER_INPUT` counts as a user-set name.
     * Otherwise the label falls back to "[simWord] <slot + 1>", or null without a slot.
     */
    fun label(
        displayName: String?,
        carrierName: String?,
        slotIndex: Int?,
        simWord: String = "SIM",
        nameSource: String? = null,
    ): String? {
        // A null or blank display name becomes "", so it can never count as a user-set name.
        val custom = displayName?.trim().orEmpty()
        // When a source is present, the carrier-name and generic-name heuristic is skipped
        // entirely.
        val isUserSim = when (nameSource) {
            null -> custom.isNotEmpty() && isUserName(custom, carrierName)
            else -> custom.isNotEmpty() && nameSource == "USER_INPUT"
        }
        return when {
            // User-set names longer than 24 characters are cut to 24.
            isUserSim -> custom.take(MAX_LEN)
            // The slot is 0-based, so slot 0 gives "SIM 1" and slot 1 gives "SIM 2". A negative
            // slot gives no label.
            slotIndex != null && slotIndex >= 0 -> "$simWord ${slotIndex + 1}"
            else -> null
        }
    }

    /**
     * Heuristic: is the display name a user-defined one and not a standard one?
     * A standard name matches [DEFAULT_NAME] ("SIM 1", "eSIM", "Card 2", ...) or equals
     * the carrier name.
     */
    internal fun isUserName(name: String, carrierName: String?): Boolean =
        !DEFAULT_NAME.matches(name) &&
            !name.equals(carrierName?.trim(), ignoreCase = true)

    // Platform generic names: "SIM <n>", "eSIM <n>", "Card <n>", "slot <n>", "UIM <n>", "SIM card <n>",
    // with an optional "-", "_" or "#" separator.
    private val DEFAULT_NAME =
        Regex("""^\s*(e?sim|card|slot|uim|sim card)\s*[-_#]?\s*\d*\s*$""", RegexOption.IGNORE_CASE)

    private const val MAX_LEN = 24
    private const val USER_INPUT = "USER_INPUT"   // DisplayNameSource.USER_INPUT
    // The displayNameSource value from the long SubscriptionInfo.toString() dump.
    private val NAME_SOURCE = Regex("""displayNameSource=([A-Z_]+)""")
    private const val TAG = "CV:SimLabels"

    /** SIM label + slot (1-based, null if unknown). */
    data class Sim(val label: String, val slot: Int?)

    /**
     * A stateful adapter: the "more than one SIM in use" flag is computed once per instance,
     * and the mapping (component, id) → SIM is cached, including null results.
     */
    class Resolver(private val context: Context, private val simWord: String) {
        private val cache = HashMap<Pair<String, String>, Sim?>()
        /**
         * This is set once and kept for the life of the Resolver, so SIMs added or removed later
         * are not seen by this instance.
         */
        private var dualSim: Boolean? = null   // lazy: computed on the first lookup

        fun simFor(accountComponent: String?, accountId: String?): Sim? {
            // A missing account component or id gives no badge, and no lookup is made.
            if (accountComponent.isNullOrBlank() || accountId.isNullOrBlank()) return null
            return cache.getOrPut(accountComponent to accountId) {
                lookup(accountComponent, accountId)
            }
        }

        private fun lookup(accountComponent: String, accountId: String): Sim? {
            return runCatching {
                if (!PermissionChecks.hasPhoneStatePermission(context)) return@runCatching null   // without READ_PHONE_STATE - no reads
                val multi = dualSim ?: run {
                    // A missing SubscriptionManager counts as 0 subscriptions, so it is treated as
                    // a single SIM.
                    val n = context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoCount ?: 0
                    (n >= 2).also { dualSim = it }
                }
                if (!multi) {   // one SIM - the name is uninformative
                    AppLogger.d(TAG, "One SIM in use; no SIM label")
                    return@runCatching null
                }
                // A malformed component string gives null here, so the call gets no badge.
                val component = ComponentName.unflattenFromString(accountComponent) ?: return@runCatching null
                val handle = PhoneAccountHandle(component, accountId)
                // A negative id (INVALID_SUBSCRIPTION_ID is -1) means the account has no
                // subscription.
                val subId = context.getSystemService(TelephonyManager::class.java)?.getSubscriptionId(handle)
                    ?.takeIf { it >= 0 } ?: return@runCatching null  // INVALID_ID
                val info = context.getSystemService(SubscriptionManager::class.java)
                    ?.getActiveSubscriptionInfo(subId) ?: return@runCatching null
                val slot = info.simSlotIndex.takeIf { it >= 0 }   // null = slot unknown
                // If the dump has no displayNameSource, label() falls back to the isUserName
                // heuristic.
                val source = nameSourceOf(info.toString())
                label(info.displayName?.toString(), info.carrierName?.toString(), slot, simWord, source)?.let {
                    // The platform slot is 0-based and Sim.slot is 1-based: slot 0 becomes 1.
                    Sim(it, slot?.plus(1))
                }?.also { sim ->
                    AppLogger.d(TAG, "SIM for a call: slot=${sim.slot} nameSource=$source -> '${sim.label}'")
                }
            }.getOrElse { AppLogger.d(TAG, "SIM lookup failed: ${it.message}"); null }
        }
    }
}
