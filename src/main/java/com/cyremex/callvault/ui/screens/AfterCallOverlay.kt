/*
 * Puts a keep-or-delete question about the call that just ended into a system overlay window drawn
 * with Compose. It falls back to a notification whenever that window cannot be shown or is
 * dismissed unanswered. The singleton holds at most one Window, and show, close and
 * closeUnanswered all run their work on the main thread, which is where every Window field is
 * touched. A Window gives its root view its own lifecycle owner, adds the view to the window
 * manager only when no call is on, and polls the audio mode to remove and re-add it around calls.
 * Each ledger change or answer triggers refresh, which reads the next call to ask about on the IO
 * dispatcher and closes everything once none remains.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.services.recording.aftercall.AfterCallDecision
import com.cyremex.callvault.services.recording.aftercall.AfterCallDecisions
import com.cyremex.callvault.services.recording.aftercall.AfterCallPolicy
import com.cyremex.callvault.services.recording.aftercall.AfterCallText
import com.cyremex.callvault.system.AppLock
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The small screen that asks, over any app, whether the call just
 * ended should be kept or deleted.
 *
 * It steps aside while a call is on and returns when it ends. If it
 * cannot be on screen at all, the question is asked by notification
 * instead.
 */
object AfterCallOverlay {

    private const val TAG = "CV:AfterCall"

    /** How often the call state is polled. */
    private const val CALL_CHECK_MS = 500L

    /**
     * A handler on the main looper; posting here keeps window and all Window state on a single
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // At most one pop-up at a time.
    private var window: Window? = null

    /** The call awaiting a verdict, as the pop-up shows it. */
    private class Question(val displayName: String, val subtitle: String)

    /** Put the question on top of whatever is on screen. A second call
     * re-reads the ledger. If the overlay is refused, the question is
     * asked by notification instead. */
    fun show(context: Context) {
        val app = context.applicationContext
        main.post {
            try {
                // window is assigned before attach runs, so if attach throws, closeUnanswered in
                // the catch still finds it and detach undoes the listener and lifecycle. A repeat
                // call reuses the existing window and only refreshes it.
                val w = window ?: Window(app).also { window = it; it.attach() }
                w.refresh()
            } catch (t: Throwable) {
                AppLogger.w(TAG, "Could not show the keep-or-delete pop-up; asking by notification: ${t.message}")
                closeUnanswered(app)
            }
        }
    }

    /**
     * Stays true while the pop-up is stepped aside during a call, since only close clears window.
     */
    internal fun isShowing(): Boolean = window != null

    /** Take it down; may be called from any thread. */
    fun close() {
        // Off the main thread it re-posts itself, so the detach below always runs on the thread
        // that owns Window state.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { close() }; return
        }
        window?.detach()
        window = null
    }

    /** Take the pop-up down and ask by notification instead. */
    fun closeUnanswered(context: Context) {
        close()
        // Called after close, so the notification replaces a pop-up that is already gone. This is
        // the shared path for back, the decide-later button and any failure to show.
        AfterCallDecision.askByNotification(context.applicationContext)
    }

    /**
     * What the pop-up needs for Compose: its own lifecycle, its own
     * saved state, its own store. A bare `WindowManager#addView`
     * provides none of these.
     */
    private class OverlayOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
        private val registry = LifecycleRegistry(this)
        private val savedState = SavedStateRegistryController.create(this)
        override val viewModelStore = ViewModelStore()

        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

        /**
         * The saved state is restored, empty, before the lifecycle advances, because the registry
         * expects restore while the lifecycle is still at its initial state. Setting RESUMED then
         * walks the registry through created and started in order.
         */
        fun start() {
            savedState.performRestore(null)
            registry.currentState = Lifecycle.State.RESUMED
        }

        /**
         * Destroyed comes first so observers see the end before the store drops its view models.
         */
        fun stop() {
            registry.currentState = Lifecycle.State.DESTROYED
            viewModelStore.clear()
        }
    }

    /** One pop-up on screen. */
    private class Window(private val context: Context) {

        private val windowManager = context.getSystemService(WindowManager::class.java)!!
        private val owner = OverlayOwner()
        /**
         * Main.immediate runs launched work at once when already on the main thread. SupervisorJob
         * stops one failed child from cancelling the poll or other refreshes, and detach cancels
         * the scope as a whole.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        // Compose state read by the card; writes from the refresh
        // coroutine and from `answer()` on the main thread.
        private var question: Question? by mutableStateOf(null)
        private var isAnswering by mutableStateOf(false)

        /**
         * Whether root is currently added to the window manager; this guards against adding it
         * twice or removing a view that is not there.
         */
        private var isOnScreen = false
        private var refreshJob: Job? = null

        /** When the question this window is asking appeared — the
         * `acceptsTap` grace period runs from it. */
        private var shownAtMs = 0L

        // No Activity to ask, so the window carries its own back.
        private val root = object : FrameLayout(context) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Only the key-up of back closes the pop-up, and the key-down goes to default
                // handling. The window's flags do not include not-focusable, which lets key events
                // reach this view.
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    closeUnanswered(this@Window.context); return true
                }
                return super.dispatchKeyEvent(event)
            }
        }

        /**
         * The three view-tree owners must be set on root before root joins the window manager,
         * because the ComposeView looks them up from its ancestors when it attaches. If a call is
         * already on, the poll puts the pop-up on screen later. A throw from putOnScreen here
         * lands in the catch in show.
         */
        fun attach() {
            val composeView = ComposeView(context).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                setContent { QuestionCard() }
            }
            root.addView(composeView)

            root.setViewTreeLifecycleOwner(owner)
            root.setViewTreeSavedStateRegistryOwner(owner)
            root.setViewTreeViewModelStoreOwner(owner)
            owner.start()

            AfterCallDecisions.registerListener(context, storeListener)
            if (!isInCall()) {
                putOnScreen()
            }
            scope.launch { stepAsideDuringCalls() }
        }

        /**
         * Keep the pop-up off the screen while a call is on and put it
         * back once the call ends. The call state is read from the
         * audio mode every [CALL_CHECK_MS].
         */
        private suspend fun stepAsideDuringCalls() {
            // Example: a new call starts while the pop-up is up. Within 500 ms the poll removes
            // it, and within 500 ms of the call ending it is added back with a fresh grace period.
            // The loop ends only when scope is cancelled or re-adding fails.
            while (true) {
                val inCall = isInCall()
                when {
                    inCall && isOnScreen -> takeOffScreen()
                    !inCall && !isOnScreen ->
                        try {
                            putOnScreen()
                        } catch (t: Throwable) {
                            // It cannot come back; fall back to the notification.
                            AppLogger.w(TAG, "Could not bring the keep-or-delete pop-up back; asking by notification: ${t.message}")
                            closeUnanswered(context); return
                        }
                }
                delay(CALL_CHECK_MS)
            }
        }

        /**
         * A missing AudioManager is read as normal mode, so that case never counts as being in a
         * call.
         */
        private fun isInCall(): Boolean =
            AfterCallPolicy.isCallAudioMode(
                context.getSystemService(AudioManager::class.java)?.mode ?: AudioManager.MODE_NORMAL)

        /**
         * layoutParams is rebuilt on every add, so the secure flag follows the current lock and
         * screenshot settings each time the pop-up returns. Resetting shownAtMs restarts the tap
         * grace period.
         */
        private fun putOnScreen() {
            windowManager.addView(root, layoutParams())
            isOnScreen = true
            shownAtMs = SystemClock.elapsedRealtime()
        }

        private fun takeOffScreen() {
            try {
                // A failed removal is only logged. isOnScreen is still cleared, so once the call
                // ends the poll tries to add the view again.
                windowManager.removeView(root)
            } catch (t: Throwable) {
                AppLogger.w(TAG, "Could not step the keep-or-delete pop-up aside: ${t.message}")
            }
            isOnScreen = false
        }

        /**
         * Works after a partial attach too. Unregistering comes first, cancelling the scope stops
         * the poll and any refresh, and removal is tried only when root is on screen.
         */
        fun detach() {
            AfterCallDecisions.unregisterListener(context, storeListener)
            scope.cancel()
            if (isOnScreen) {
                try {
                    windowManager.removeView(root)
                } catch (t: Throwable) {
                    AppLogger.w(TAG, "Could not remove the keep-or-delete pop-up: ${t.message}")
                }
                isOnScreen = false
            }
            owner.stop()
        }

        /**
         * Ask the ledger who needs judging next. Gone when nobody —
         * answering the last call closes the pop-up.
         */
        fun refresh() {
            // Only the newest read may apply. A burst of ledger changes cancels the earlier jobs,
            // so a stale result is never written into question.
            refreshJob?.cancel()
            refreshJob = scope.launch {
                val next = withContext(Dispatchers.IO) {
                    try {
                        AfterCallDecisions.nextToAsk(context)?.let { call ->
                            val duration = AfterCallText.durationOf(context, call)
                            Question(
                                displayName = call.displayName,
                                subtitle = AfterCallText.popupSubtitle(context, call.displayName, duration),
                            )
                        }
                    } catch (t: Throwable) {
                        // A ledger that cannot be read yields no question.
                        null
                    }
                }
                if (next == null) {
                    // close detaches this window and cancels scope, including this coroutine, so
                    // the coroutine returns straight after.
                    close()
                    return@launch
                }
                // A new caller is a new question: the tap grace period
                // starts over for them. The same caller re-rendering
                // does not.
                if (next.displayName != question?.displayName) {
                    // Example: after one caller is answered, the ledger offers a different name,
                    // so taps are ignored again for the grace period. A listener-driven refresh
                    // for the same name keeps the original time.
                    shownAtMs = SystemClock.elapsedRealtime()
                }
                question = next
            }
        }

        private fun answer(displayName: String, keep: Boolean) {
            // Blocks double taps while a verdict is being written; isAnswering also drives the
            // card's working state.
            if (isAnswering) return
            // A tap in the first moments the question appears is ignored
            // as accidental.
            if (!AfterCallPolicy.acceptsTap(shownAtMs, SystemClock.elapsedRealtime())) return
            isAnswering = true
            // The ledger write runs on the IO dispatcher. The finally clears isAnswering even if a
            // close cancels the coroutine, and the refresh afterwards shows the next call or
            // closes the pop-up.
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        try {
                            if (keep) AfterCallDecision.keep(context, displayName)
                            else AfterCallDecision.delete(context, displayName)
                        } catch (t: Throwable) {
                            // Only logged; the refresh below re-reads the ledger.
                            AppLogger.e(TAG, "The pop-up answer could not be applied", t)
                        }
                    }
                } finally {
                    isAnswering = false
                }
                // Re-read the ledger for the next question rather than assume.
                refresh()
            }
        }

        /**
         * Held in a field so the same instance given to registerListener in attach can be given to
         * unregisterListener in detach.
         */
        private val storeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            // Ledger changes made elsewhere reach the pop-up through here.
            refresh()
        }

        @Composable
        private fun QuestionCard() {
            // Preferences are read only when the composition is created. Because
            // DisposeOnDetachedFromWindow discards the composition whenever root leaves the
            // window, a theme change takes effect after the pop-up steps aside and returns.
            val prefs = remember { AppPreferences(context) }
            val themeMode = remember { prefs.themeMode }
            val dynamicColor = remember { prefs.isDynamicColorEnabled }
            val dark = when (themeMode) {
                AppPreferences.ThemeMode.LIGHT -> false
                AppPreferences.ThemeMode.DARK -> true
                AppPreferences.ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            CallVaultTheme(darkTheme = dark, dynamicColor = dynamicColor) {
                // Nothing is drawn until the first refresh has produced a question.
                val current = question ?: return@CallVaultTheme
                // Each button captures the displayName of the question shown at composition, so an
                // answer always names the call that was on screen.
                AfterCallQuestionScreen(
                    subtitle = current.subtitle,
                    isWorking = isAnswering,
                    onKeep = { answer(current.displayName, keep = true) },
                    onDelete = { answer(current.displayName, keep = false) },
                    onDecideLater = { closeUnanswered(context) },
                )
            }
        }

        private fun layoutParams(): WindowManager.LayoutParams {
            // Example: with the app lock on and screenshots not allowed, FLAG_SECURE is added. If
            // either condition fails, the flags are just FLAG_LAYOUT_IN_SCREEN.
            val screenshotsBlocked = AppLock.isEnabled(context) &&
                !AppPreferences(context).isAllowScreenshots
            return WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    (if (screenshotsBlocked) WindowManager.LayoutParams.FLAG_SECURE else 0),
                PixelFormat.TRANSLUCENT,
            )
        }
    }
}
