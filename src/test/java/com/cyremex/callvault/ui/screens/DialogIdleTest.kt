/*
 * Drives the app's full navigation screen through the dialogs named in the class comment, waiting
 * for Compose idle after each open and each close. Because setUp cuts Espresso's master idling
 * timeout to 10 s, a dialog whose layout never settles fails at the next wait. setUp seeds one
 * recording and the needed preferences and grants, then sets the content. Tests find nodes through
 * the text helper, count open dialogs with dialogs() and reach settings rows through openGroup.
 * Every dialog sequence ends with a check that no dialog node remains.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.AppNavigationScreen
import com.cyremex.callvault.R
import com.cyremex.callvault.StartScreen
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.data.recordings.LibraryFixture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The "Add tag" and tag dialogs of Home's player, the contact picker, the file-name
 * dialog with its Format menu and the transcription time open and close with Compose idle between, on a
 * phone-sized screen (the platform's dialog width there made each open dialog lay out anew on every frame).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = StartScreen.QUALIFIERS)
class DialogIdleTest {
    /**
     * The rule launches a bare ComponentActivity, and nothing is composed until setContent runs as
     * the last step of setUp.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val fx = LibraryFixture()

    /**
     * Resolves a string resource from the application context, so each matcher uses the resource's
     * text rather than a hard-coded literal.
     */
    private fun text(id: Int) = app.getString(id)

    /**
     * Counts the dialog nodes in the semantics tree at this moment, without waiting. Every check
     * on it comes right after a waitForIdle or settle, so zero means the last dialog has left the
     * tree.
     */
    private fun dialogs() = compose.onAllNodes(isDialog()).fetchSemanticsNodes().size

    @Before
    fun setUp() {
        // A dialog that never settles fails in 10 s rather than a minute.
        IdlingPolicies.setMasterPolicyTimeout(10, TimeUnit.SECONDS)
        // The synchronous executor runs enqueued work inline on the calling thread instead of on a
        // background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fx.put("20250101_120000.000+0000_in_Alice.ogg")
        // The preferences and grants below are all in place before setContent at the end of setUp.
        AppPreferences(app).apply {
            disclaimerAccepted = true
            wizardCompleted = true
            ignoreContactsModeIncoming = AppPreferences.IgnoreContactsMode.SELECTED
        }
        shadowOf(app).grantPermissions(
            "android.permission.POST_NOTIFICATIONS", "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_SECURE_SETTINGS",
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        compose.setContent { AppNavigationScreen() }
    }

    @After
    fun tearDown() {
        // The timeout is a static Espresso setting that outlives this test, so it is put back to
        // its 60 s default here.
        IdlingPolicies.setMasterPolicyTimeout(60, TimeUnit.SECONDS)
        fx.close()
        closeTranscriptDatabase()
    }

    /** Opens the settings group [group] in the drawer and brings [row] into view. */
    private fun openGroup(group: SettingsGroup, row: String) {
        // The last node with a scroll-to-index action is taken as the drawer's list. The same
        // handle is reused for both scrolls.
        val list = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        list.performScrollToNode(hasText(text(titleOf(group))))
        // Clicking through the OnClick semantics action runs the node's handler without a touch at
        // its screen position.
        compose.onAllNodesWithText(text(titleOf(group))).onLast().performSemanticsAction(SemanticsActions.OnClick)
        list.performScrollToNode(hasText(row))
    }

    @Test
    fun theAddTagDialogSettles() {
        // Before acting on a node, the test settles until a node with that text exists, so the
        // action never runs against an empty query.
        compose.settle { compose.onAllNodesWithText(text(R.string.home_recordings_title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text(R.string.home_recordings_title)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.settle { compose.onAllNodesWithText("Alice", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // A substring match is used because the seeded file name carries Alice among other fields.
        // The last match is the one clicked.
        compose.onAllNodesWithText("Alice", substring = true).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.settle { compose.onAllNodesWithText(text(R.string.playback_tags_add)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.playback_tags_add)).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The first waitForIdle after the dialog opens is the check itself: with the 10 s timeout,
        // it fails if the dialog keeps laying out.
        compose.waitForIdle()
        compose.onAllNodesWithText(text(R.string.general_cancel)).onLast().performClick()
        compose.waitForIdle()
        // A failed check throws IllegalStateException, which fails the test if Cancel left any
        // dialog node behind.
        check(dialogs() == 0)

        // The tag's own dialog opens, renames and deletes with Compose idle between.
        compose.onNodeWithText(text(R.string.playback_tags_add)).performSemanticsAction(SemanticsActions.OnClick)
        // Matching only a text field that has a dialog ancestor keeps any field on the screen
        // behind out of the match, so onNode finds exactly one node.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("work")
        compose.onNode(hasText(text(R.string.general_ok)) and hasAnyAncestor(isDialog())).performClick()
        // After OK, the new tag shows as the text work. Clicking it opens the tag's own dialog,
        // whose field is then replaced with home and renamed.
        compose.settle { compose.onAllNodesWithText("work").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("work").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("home")
        compose.onNodeWithText(text(R.string.playback_tags_rename)).performClick()
        compose.settle { compose.onAllNodesWithText("home").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("home").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.playback_tags_delete_everywhere)).performClick()
        // The delete is done once no node reads home, and after that no dialog may remain.
        compose.settle { compose.onAllNodesWithText("home").fetchSemanticsNodes().isEmpty() }
        check(dialogs() == 0)
    }

    @Test
    fun theContactPickerTheFormatMenuAndTheTranscriptionTimeSettle() {
        AppPreferences(app).transcriptionMode = TranscriptionMode.AUTOMATIC
        // The row text is built with the argument 0, so the screen must show that same value for
        // the match to succeed.
        val select = app.getString(R.string.settings_select_contacts, 0)
        compose.onNodeWithContentDescription(text(R.string.home_open_settings)).performClick()
        openGroup(SettingsGroup.CALLS_TO_SKIP, select)
        compose.onAllNodesWithText(select).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The wait here is for exactly one dialog node, the picker, before Cancel is looked up.
        compose.settle { dialogs() == 1 }
        compose.onAllNodesWithText(text(R.string.general_cancel)).onLast().performClick()
        compose.waitForIdle()
        check(dialogs() == 0)

        openGroup(SettingsGroup.SOUND_AND_NAMES, text(R.string.settings_file_name_template))
        compose.onAllNodesWithText(text(R.string.settings_file_name_template)).onLast().performScrollTo().performClick()
        compose.waitForIdle()
        // The preset control opens the Format menu inside the file-name dialog. Choosing an entry
        // and then cancelling must leave no dialog open.
        compose.onNodeWithText(text(R.string.settings_file_name_template_preset)).performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText(text(R.string.settings_file_name_preset_number_date)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.onAllNodesWithText(text(R.string.cancel)).onLast().performClick()
        compose.waitForIdle()
        check(dialogs() == 0)

        // The time of scheduled transcription, two drop-down fields in a dialog.
        openGroup(SettingsGroup.WHEN_TO_TRANSCRIBE, text(R.string.transcription_time_label))
        compose.onAllNodesWithText(text(R.string.transcription_time_label)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.onAllNodesWithText(text(R.string.general_cancel)).onLast().performClick()
        compose.waitForIdle()
        check(dialogs() == 0)
    }
}
