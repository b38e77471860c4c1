package com.cyremex.callvault.ui.viewmodels

import android.app.Application
import android.content.Context
import android.provider.ContactsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.common.ContactItem
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Which call direction's contact list the picker edits. */
enum class ContactPickerType { INCOMING, OUTGOING }

/**
 * The open contact picker: the direction it edits, whether that direction's list is the
 * record-only one (mode ONLY_SELECTED) rather than the skip list, the phone's contacts, one item
 * per number, and the numbers already chosen.
 */
data class ContactPickerState(
    val type: ContactPickerType,
    val recordOnly: Boolean,
    val contacts: List<ContactItem>,
    val selectedNumbers: Set<String>,
)

/**
 * Runs Settings' contact picker for the calls-to-skip rules: it reads the phone's contacts and
 * stores the numbers chosen for a direction, as its skip list or, while that direction records
 * only the selected contacts, as its record-only list.
 */
class ContactPickerViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext
    private val preferences = AppPreferences(appContext)

    private val _contactPickerState = MutableStateFlow<ContactPickerState?>(null)

    /** The open picker, or null while none is shown. */
    val contactPickerState: StateFlow<ContactPickerState?> = _contactPickerState.asStateFlow()

    /** Opens the picker for [type] once the contacts are read, with the stored numbers chosen. */
    fun openContactPicker(type: ContactPickerType) {
        val mode = when (type) {
            ContactPickerType.INCOMING -> preferences.ignoreContactsModeIncoming
            ContactPickerType.OUTGOING -> preferences.ignoreContactsModeOutgoing
        }
        val recordOnly = mode == AppPreferences.IgnoreContactsMode.ONLY_SELECTED
        val selected = when (type) {
            ContactPickerType.INCOMING ->
                if (recordOnly) preferences.getRecordOnlyContactsIncoming() else preferences.getIgnoredContactsIncoming()
            ContactPickerType.OUTGOING ->
                if (recordOnly) preferences.getRecordOnlyContactsOutgoing() else preferences.getIgnoredContactsOutgoing()
        }
        viewModelScope.launch {
            val contacts = withContext(Dispatchers.IO) { readContacts() }
            _contactPickerState.value = ContactPickerState(type, recordOnly, contacts, selected)
        }
    }

    /** Stores [numbers] as the open picker's list and closes it. */
    fun confirmContactPicker(numbers: Set<String>) {
        val state = _contactPickerState.value ?: return
        when (state.type) {
            ContactPickerType.INCOMING ->
                if (state.recordOnly) preferences.setRecordOnlyContactsIncoming(numbers)
                else preferences.setIgnoredContactsIncoming(numbers)
            ContactPickerType.OUTGOING ->
                if (state.recordOnly) preferences.setRecordOnlyContactsOutgoing(numbers)
                else preferences.setIgnoredContactsOutgoing(numbers)
        }
        AppLogger.d(TAG, "${numbers.size} contact number(s) stored for ${state.type}, record-only ${state.recordOnly}")
        _contactPickerState.value = null
    }

    /** Closes the picker without storing anything. */
    fun dismissContactPicker() {
        _contactPickerState.value = null
    }

    /**
     * Every phone number in the contacts, by name, each number once. Empty when the contacts
     * cannot be read (no permission).
     */
    private fun readContacts(): List<ContactItem> = runCatching {
        val items = LinkedHashMap<String, ContactItem>()
        appContext.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val number = c.getString(1)?.trim().orEmpty()
                if (number.isEmpty()) continue
                val name = c.getString(0)?.takeIf { it.isNotBlank() } ?: number
                items.putIfAbsent(number, ContactItem(name, number))
            }
        }
        items.values.toList()
    }.getOrElse {
        AppLogger.w(TAG, "Contacts could not be read: ${it.message}")
        emptyList()
    }

    private companion object {
        const val TAG = "CV:ContactPicker"
    }
}
