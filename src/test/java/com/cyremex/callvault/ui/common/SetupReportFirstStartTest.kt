/*
 * Starts MainActivity, finds the setup report link in the Compose semantics tree, clicks it and
 * waits up to 10 s for a toast. On a first start, the toast must be the empty-report message and
 * no activity may be started.
 */
package com.cyremex.callvault.ui.common

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.MainActivity
import com.cyremex.callvault.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * On a first start the setup report link says there is nothing to report. MainActivity runs
 * without a compose test rule, so the link's coroutine comes back to the main thread as on a phone.
 */
@RunWith(RobolectricTestRunner::class)
class SetupReportFirstStartTest {
    @Test
    fun aFirstStartHasNothingToReport() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Two levels under the content view sits the Compose view, cast to ViewRootForTest for its
        // semantics owner.
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        val link = nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .first { it.config.getOrNull(SemanticsProperties.TestTag) == "setup_report_link" }
        // The click action is invoked directly on the semantics node, with no input events.
        link.config[SemanticsActions.OnClick].action!!.invoke()
        val end = System.currentTimeMillis() + 10_000
        // The main looper is idled on each pass so that work posted back to the main thread can
        // run and show the toast.
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(app.getString(R.string.settings_bugreport_share_empty), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    /**
     * Returns the node and all its descendants, depth first.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
}
