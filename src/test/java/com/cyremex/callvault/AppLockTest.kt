/*
 * Drives the main activity through one full App Lock cycle under Robolectric. It turns the lock
 * on, enrols StandInDeviceLock and builds the activity, all before the first start, so that start
 * already sees the lock on. After each answer or lifecycle step, settle pumps the main looper
 * before the screen is read. The screen is read by walking the window's view tree to every Compose
 * root and flattening each unmerged semantics tree into text. click finds a clickable node by its
 * text and calls its OnClick action directly.
 */
package com.cyremex.callvault

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.stubs.StandInDeviceLock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** With App Lock on, every start shows the lock until the device's lock answers yes. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = StartScreen.QUALIFIERS)
class AppLockTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theAppOpensOnTheLockUntilTheDeviceSaysYes() {
        // The !! fails the test here, not later, when StartScreen.mainActivity() returns null.
        val main = StartScreen.mainActivity()!!
        AppPreferences(app).isAppLockEnabled = true
        StandInDeviceLock.enrol(app)
        val disclaimer = app.getString(R.string.disclaimer_title)
        val locked = app.getString(R.string.app_lock_locked)

        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(main as Class<Activity>, Intent(app, main)).setup()
        val activity = controller.get()
        settle()
        // The prompt is up over the bare background, and nothing of the app can be seen or captured.
        assertTrue(StandInDeviceLock.isAsking())
        assertFalse(disclaimer in texts(activity))
        // Infix `and` binds tighter than `!=`, so this reads the FLAG_SECURE bit of the window
        // flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // No: the locked door, whose button asks again.
        StandInDeviceLock.answer(false)
        settle()
        assertTrue(locked in texts(activity))
        assertFalse(disclaimer in texts(activity))
        // The button is reached through its OnClick semantics action, whatever its layout.
        click(activity, app.getString(R.string.app_lock_open_app))
        settle()
        assertTrue(StandInDeviceLock.isAsking())

        // Yes: the app.
        StandInDeviceLock.answer(true)
        settle()
        assertTrue(disclaimer in texts(activity))

        // Leaving the app and coming back locks it again.
        controller.pause().stop().start().resume()
        settle()
        // The same activity instance asks again; no new activity is built.
        assertTrue(StandInDeviceLock.isAsking())
        assertFalse(disclaimer in texts(activity))
        controller.pause().stop().destroy()
    }

    /**
     * Ten 100 ms steps move the paused main looper one second in all, running every posted and
     * delayed task due in that time.
     */
    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * A ViewRootForTest is taken as is, and a ViewGroup contributes its children's roots. Any
     * other view gives none.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order, depth first: the node itself, then each child's whole subtree.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    /**
     * The unmerged tree keeps each Text on its own node rather than folded into a clickable
     * parent's merged text.
     */
    private fun allNodes(activity: Activity) =
        composeRoots(activity.window.decorView).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    /**
     * A node may hold several text pieces; one with none gives an empty list.
     */
    private fun textOf(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts(activity: Activity): List<String> = allNodes(activity).flatMap(::textOf)

    /** Clicks the clickable node that holds [text] (or whose child does). */
    private fun click(activity: Activity, text: String) {
        // first throws when no clickable node holds the text, failing the test. With pre-order
        // nodes, the outermost clickable ancestor of the text is the one found.
        val node = allNodes(activity).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && nodes(n).any { text in textOf(it) }
        }
        // The action is nullable, hence !!; invoking it skips hit testing, so the node need not be
        // on top.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
