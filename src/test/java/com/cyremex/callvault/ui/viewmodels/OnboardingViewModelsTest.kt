/*
 * Tests the request order of PermissionsViewModel and the contact picker of ContactPickerViewModel
 * with ContactSelectionDialog. nextAsked hands onGrantAccess the onboarding status read at that
 * moment, collects what it asks for and checks that one recheck is requested per press. The picker
 * test registers PhoneContacts under the contacts authority and opens the picker. It pumps the
 * main looper until the view model publishes state, then selects two contacts and confirms. Their
 * numbers must land in the incoming ignored set, and the state must clear to null.
 */
package com.cyremex.callvault.ui.viewmodels

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.onboarding.OnboardingStatus
import com.cyremex.callvault.ui.common.ContactSelectionDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The permission order of the permissions screen, and the contact picker. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class OnboardingViewModelsTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The permission each press of the grant button asks for, from the status read then. */
    private fun nextAsked(model: PermissionsViewModel): List<String> {
        val asked = mutableListOf<String>()
        var rechecks = 0
        // The first callback collects requested permissions and the last counts rechecks; the two
        // in between are left empty.
        model.onGrantAccess(OnboardingStatus.getStatus(app, AppPreferences(app)), { asked += it }, {}, {}, { rechecks++ })
        // Every press must ask for exactly one recheck, whatever is requested.
        assertEquals(1, rechecks)
        return asked
    }

    @Test
    fun grantAccessAsksForNotificationsFirstThenContacts() {
        val model = PermissionsViewModel(app)
        // With nothing granted, the first press asks for notifications alone.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), nextAsked(model))
        // Notifications granted and ADB's grant held: contacts come next.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_SECURE_SETTINGS)
        // With both grants held, the next press moves on to contacts and asks for nothing else.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), nextAsked(model))
    }

    @Test
    fun pickingTwoContactsStoresBothNumbers() {
        // The provider is created under ContactsContract.AUTHORITY, so the view model's contact
        // queries reach it.
        Robolectric.buildContentProvider(PhoneContacts::class.java)
            .create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        val model = ContactPickerViewModel(app)
        compose.setContent {
            val state by model.contactPickerState.collectAsState()
            state?.let {
                ContactSelectionDialog("Contacts", it.contacts, it.selectedNumbers, model::confirmContactPicker, model::dismissContactPicker)
            }
        }
        // INCOMING decides which stored ignore list the confirmation writes.
        model.openContactPicker(ContactPickerType.INCOMING)
        // The contacts are read off the main thread; their answer arrives through the main looper.
        repeat(500) {
            if (model.contactPickerState.value == null) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        // Two of the three contacts are tapped and the third stays unselected, so exactly two
        // numbers should be stored.
        compose.onNodeWithText("Ada Lovelace").performClick()
        compose.onNodeWithText("Grace Hopper").performClick()
        compose.onNodeWithText(app.getString(R.string.general_ok)).performClick()

        // Only the numbers of the tapped contacts are stored, as a set.
        assertEquals(setOf("+44 20 7946 0001", "+1 202 555 0102"), AppPreferences(app).getIgnoredContactsIncoming())
        // Confirming closes the picker, so its state returns to null.
        assertEquals(null, model.contactPickerState.value)
    }

    /** The phone's contacts: three numbers of three people. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true

        /**
         * The uri, selection and sort are ignored, so every query returns all three rows. Columns
         * follow the projection, or name and number when it is null, and every column other than
         * NUMBER holds the name. For example, the projection [NUMBER, DISPLAY_NAME] gives rows of
         * number then name.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val rows = listOf("Ada Lovelace" to "+44 20 7946 0001", "Alan Turing" to "+44 20 7946 0003", "Grace Hopper" to "+1 202 555 0102")
            val columns = projection ?: arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)
            return MatrixCursor(columns).apply {
                rows.forEach { (name, number) ->
                    addRow(columns.map { if (it == Phone.NUMBER) number else name })
                }
            }
        }

        /**
         * The provider is read-only: writes change nothing and report no uri or zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
