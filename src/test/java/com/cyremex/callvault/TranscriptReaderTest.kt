/*
 * Drives MainActivity under Robolectric and checks the transcript reader through Compose semantics
 * queries: a transcript opened from its notice, guessed speakers swapped and kept swapped, a web
 * address turned into a link, and a summary made, stopped and redone. setUp gives every test the
 * same starting state: a synchronous WorkManager, onboarding marked done, the onboarding
 * permissions and battery exemption granted, two recordings in the fixture folder, and a finished
 * transcript for alice with one line on each of speakers A and B. open() destroys any earlier
 * activity before building the next one. tearDown closes the activity, then the fixture, then the
 * transcript database.
 */
package com.cyremex.callvault

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.LinkAnnotation
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.ChannelMap
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.transcripts.SpeakerTurnsRepository
import com.cyremex.callvault.data.transcripts.db.RecordingLabelEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.server.speakers.SpeakerChannel
import com.cyremex.callvault.server.speakers.SpeakerTurn
import com.cyremex.callvault.summary.SummaryModel
import com.cyremex.callvault.summary.SummaryScheduler
import com.cyremex.callvault.transcription.TranscriptNotice
import com.cyremex.callvault.transcription.TranscriptNotifier
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.screens.closeTranscriptDatabase
import com.cyremex.callvault.ui.screens.settle
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A transcript opened from its notice or a tap, its speakers, links and summary card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartScreen.QUALIFIERS)
class TranscriptReaderTest {
    /**
     * The rule sets no content of its own; its queries find whatever composition the activity
     * built by open() shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val fx = LibraryFixture()
    /**
     * Stays null until open() runs, so the null-safe chains in open() and tearDown also cope with
     * a test that never opened an activity.
     */
    private var activity: ActivityController<MainActivity>? = null
    private val alice = "20250101_120000.000+0000_in_Alice.ogg"
    private val bob = "20250101_140000.000+0000_in_Bob.ogg"

    @Before
    fun setUp() {
        // Work runs on a SynchronousExecutor instead of a background pool, and summaryJobs reads
        // the work states through this same instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // With both flags set, MainActivity opens past the disclaimer and the wizard.
        AppPreferences(app).apply { disclaimerAccepted = true; wizardCompleted = true }
        // The same set the onboarding permissions step grants, WRITE_SECURE_SETTINGS included.
        shadowOf(app).grantPermissions(
            "android.permission.POST_NOTIFICATIONS", "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_SECURE_SETTINGS",
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // alice gets the fixture's default content, and bob gets part2.ogg.
        fx.put(alice)
        fx.put(bob, "part2.ogg")
        // The first line has spaces at both ends, yet the tests wait for the exact text "Hello,
        // it's Alice.", so the reader has to show it trimmed.
        transcribe(alice, line(0, " Hello, it's Alice. ", "A"), line(1_000, "The form is at https://example.com/form.", "B"))
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        fx.close()
        closeTranscriptDatabase()
    }

    /**
     * Labels come from the app's own string resources, so the assertions follow its wording.
     */
    private fun text(id: Int) = app.getString(id)

    /**
     * Checks once and does not wait; callers wrap it in compose.settle when the screen may still
     * be loading.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Whether the line holding [words] is shown with the speaker name [speaker]. */
    private fun said(speaker: String, words: String) =
        compose.onAllNodes(hasText(speaker) and hasText(words, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The card may reach below the screen, so its buttons are pressed through their click action. */
    private fun tap(label: String) = compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * At most one MainActivity is alive at a time, because the earlier one is destroyed before the
     * next is set up.
     */
    private fun open(intent: Intent) {
        activity?.pause()?.stop()?.destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** What the transcript notice's tap carries for one transcript. */
    private fun reader(name: String) = Intent(app, MainActivity::class.java).putExtra("com.cyremex.callvault.extra.OPEN_TRANSCRIPT", name)

    /**
     * Every line lasts 1,000 ms; displayName stays empty until transcribe fills it in with the
     * recording's name.
     */
    private fun line(startMs: Long, words: String, speaker: String?) =
        TranscriptSegmentEntry(displayName = "", startMs = startMs, endMs = startMs + 1_000, text = words, speaker = speaker)

    /**
     * Writes a DONE transcript straight into the database and replaces any segments already stored
     * under that name.
     */
    private fun transcribe(name: String, vararg lines: TranscriptSegmentEntry) = runBlocking {
        val dao = TranscriptDatabase.get(app).transcriptDao()
        dao.upsertTranscript(TranscriptEntry(name, TranscriptState.DONE, language = "en", updatedAt = 1L))
        dao.replaceSegments(name, lines.map { it.copy(displayName = name) })
    }

    /**
     * get() blocks on the future; the list holds one state per tagged work item, so a single entry
     * means exactly one job.
     */
    private fun summaryJobs() = WorkManager.getInstance(app).getWorkInfosByTag(SummaryScheduler.tagOf(bob)).get().map { it.state }

    /**
     * The !! makes the test fail if no summary has been stored for bob.
     */
    private fun storedAt() = runBlocking { TranscriptDatabase.get(app).summaryDao().summary(bob)!!.createdAt }

    @Test
    fun aOneTranscriptNoticeNamesTheContactAndOpensThatTranscript() {
        // The shadow notification manager exposes every posted notification for the assertions
        // below.
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        runBlocking {
            // The label maps alice's file to "Alice", and the notice text must use that label
            // instead of the file name.
            TranscriptDatabase.get(app).labelDao().upsertAll(listOf(RecordingLabelEntry(alice, "Alice", null)))
            TranscriptNotifier.announce(app, alice, TranscriptNotice.Outcome.Stored)
        }
        // single() fails if announce posted no notification or more than one.
        val notice = notices.allNotifications.single()
        val named = notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(named, "Alice" in named && ".ogg" !in named)

        // savedIntent is the Intent the tap's PendingIntent carries, so starting it matches
        // tapping the notice.
        open(shadowOf(notice.contentIntent).savedIntent)
        compose.settle { shown("Hello, it's Alice.") }
    }

    @Test
    fun guessedSpeakersAreSwappedAndStaySwappedAndAWebAddressIsALink() {
        // Two earlier calls opened by channel A: A reads as the far side, a guess.
        runBlocking {
            for (call in listOf("20241201_100000.000+0000_in_X.ogg", "20241202_100000.000+0000_in_Y.ogg")) {
                // Each earlier call opens on channel A at 0 ms, and B follows at 2,000 ms.
                SpeakerTurnsRepository.storeFromRecording(app, call, listOf(SpeakerTurn(0, SpeakerChannel.A), SpeakerTurn(2_000, SpeakerChannel.B)))
            }
        }
        val you = text(R.string.transcript_speaker_you)
        open(reader(alice))
        // Before the swap, B's line ("The form is at") carries the "you" label, because A is
        // guessed to be the far side.
        compose.settle { shown(text(R.string.transcript_speakers_guessed)) }
        assertTrue(said(you, "The form is at"))

        tap(text(R.string.transcript_speakers_swap))
        compose.settle { said(you, "Hello, it's Alice.") }
        // The swap is saved as the confirmed map B_IS_FAR for alice.
        assertEquals(ChannelMap.B_IS_FAR, runBlocking { SpeakerTurnsRepository.confirmedMap(app, alice) })

        // A fresh activity reads the confirmed map back from storage: the button now reads
        // swap_names and the guessed notice is gone.
        open(reader(alice))
        compose.settle { shown(text(R.string.transcript_speakers_swap_names)) }
        assertTrue(said(you, "Hello, it's Alice."))
        assertFalse(shown(text(R.string.transcript_speakers_guessed)))

        // The unmerged tree reaches the text node itself; single() expects exactly one
        // AnnotatedString on it.
        val words = compose.onNode(hasText("The form is at", substring = true), useUnmergedTree = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].single()
        assertEquals(
            listOf("https://example.com/form"),
            words.getLinkAnnotations(0, words.length).map { (it.item as LinkAnnotation.Url).url },
        )
        // Turns read again from the finished recording keep the user's answer.
        runBlocking { SpeakerTurnsRepository.storeFromRecording(app, alice, listOf(SpeakerTurn(0, SpeakerChannel.A))) }
        // Turns stored again with only channel A do not overwrite the confirmed B_IS_FAR.
        assertEquals(ChannelMap.B_IS_FAR, runBlocking { SpeakerTurnsRepository.confirmedMap(app, alice) })
    }

    @Test
    fun aSummaryIsMadeFromTheCardStoppedAndRedoneAndItsRingReadsWhileItRuns() {
        // Any file of the model's size passes as the installed model.
        RandomAccessFile(ModelRepository.fileFor(ModelRepository.modelsDir(app), SummaryModel.DEFAULT), "rw")
            .use { it.setLength(SummaryModel.DEFAULT.sizeBytes) }
        // 500 sentences keep the stand-in busy for about a second.
        transcribe(bob, line(0, (1..500).joinToString(" ") { "We agreed on item $it." }, null))
        val create = text(R.string.summary_card_create)
        val redo = text(R.string.summary_card_redo)
        open(reader(bob))
        compose.settle { shown(create) }

        // While the run is going, the card's button reads stop.
        tap(create)
        compose.settle { shown(text(R.string.summary_card_stop)) }
        tap(text(R.string.summary_card_stop))
        compose.settle { shown(create) }
        // Stopping leaves the one tagged job in the CANCELLED state.
        assertEquals(listOf(WorkInfo.State.CANCELLED), summaryJobs())

        tap(create)
        // A full run is allowed up to 20 s.
        compose.settle(20_000) { shown(redo) }
        // The first sentence appears as a bullet point of the summary.
        assertTrue(shown("• We agreed on item 1."))
        val made = storedAt()
        tap(redo)
        compose.settle { shown(text(R.string.summary_card_running)) }
        compose.settle(20_000) { shown(redo) }
        // Each run replaces the finished one under the unique work.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), summaryJobs())
        assertTrue(storedAt() > made)

        // The Summaries page while another run is made: its ring has a size of its own, beside the title.
        AppPreferences(app).lastHomeSectionKey = HomeSection.Summaries.key
        // A plain launch intent opens on the Summaries section, which was saved to the preferences
        // just before.
        open(Intent(app, MainActivity::class.java))
        compose.settle { compose.onAllNodesWithText("Bob", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // This redo is started through the scheduler, not through the card.
        runBlocking { SummaryScheduler.redo(app, bob) }
        // Matches a determinate progress indicator: range info is present and is not
        // Indeterminate.
        val ring = SemanticsMatcher("a percent ring") {
            it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo).let { info -> info != null && info != ProgressBarRangeInfo.Indeterminate }
        }
        compose.settle { compose.onAllNodes(ring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val shownRing = compose.onNode(ring, useUnmergedTree = true).fetchSemanticsNode()
        // A current value below 1f shows that the run is still going.
        assertTrue(shownRing.config[SemanticsProperties.ProgressBarRangeInfo].current < 1f)
        // 28 dp in pixels, with a 1 px tolerance; at a density of 2 this is 56 px.
        assertEquals(28f * app.resources.displayMetrics.density, shownRing.boundsInRoot.width, 1f)
        val titles = compose.onAllNodes(hasText("Bob", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        // No title node's bounds overlap the ring's bounds.
        assertTrue(titles.isNotEmpty() && titles.none { it.boundsInRoot.overlaps(shownRing.boundsInRoot) })
        // Waits up to 20 s until the single job has SUCCEEDED before the test ends.
        compose.settle(20_000) { summaryJobs() == listOf(WorkInfo.State.SUCCEEDED) }
    }
}
