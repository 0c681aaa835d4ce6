/*
 * Shared Compose test tooling: appRule builds the rule with a main-looper dispatcher, the wait,
 * tap and has helpers find nodes by text with timeouts, signIn walks the login screen, and
 * screenTexts and screenshot record what is shown. Tests call waitText before acting, because the
 * app talks to the server on other threads and a node may only appear later. IdleKick forces
 * pending state and layout whenever a test waits for idle. Several helpers read Robolectric and
 * Compose internals through ReflectionHelpers, so they depend on those field names.
 */
package online.solnevel.specialist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Seeded accounts of the stand-in server (stubs/StandIn.kt). */
const val DOCTOR = "doctor@example.com"
const val TRAINER = "trainer@example.com"
/**
 * getValue throws for an e-mail not listed here, so signIn's default password fails at once for an
 * unknown account.
 */
val PASSWORDS = mapOf(DOCTOR to "doctor123", TRAINER to "trainer123",
    "nutritionist@example.com" to "nutri123", "client@example.com" to "client123")

/**
 * The rule every screen test uses. The app's coroutines (rememberCoroutineScope, LaunchedEffect)
 * run on the main looper, as on a device, and their delays on the test's main clock. With
 * compose-ui-test's default unconfined dispatcher, a screen's code after an Api call would go on
 * on the IO thread.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, InternalCoroutinesApi::class)
fun appRule(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    // Set only after createAndroidComposeRule returns; a delay asked for before then would throw,
    // the lateinit still being unset.
    lateinit var clock: Delay
    val onMain = object : CoroutineDispatcher(), Delay {
        val main = Handler(Looper.getMainLooper())
        // Code already on the main looper runs in place; from any other thread it is posted, so
        // work after an Api call comes back to main.
        override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
        override fun dispatch(context: CoroutineContext, block: Runnable) { main.post(block) }
        // Delays are handed to the test's clock, so they advance with the main clock instead of
        // real time.
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) =
            clock.scheduleResumeAfterDelay(timeMillis, continuation)
        override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext) =
            clock.invokeOnTimeout(timeMillis, block, context)
    }
    // The test dispatcher is reached through two reflective reads, the rule's environment field
    // and its testCoroutineDispatcher.
    return createAndroidComposeRule(MainActivity::class.java, onMain).also { rule ->
        clock = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField(rule, "environment"), "testCoroutineDispatcher") as Delay
    }
}

/** Waits (the app talks to the server on real threads) until a node with [text] shows. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = true, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    // Searches the unmerged tree, so text inside a merged parent such as a button still counts;
    // waitUntil throws once the timeout passes without a match.
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
}

/** Waits for a node with exactly [text], scrolls it into view where it can, and taps it. */
fun ComposeTestRule.tap(text: String) = waitText(text, substring = false).let {
    // Matches exactly, in the merged tree; scrolling fails for a node outside any scrollable
    // container, and runCatching drops that failure so the click still happens.
    onAllNodes(hasText(text, substring = false))[0].also { runCatching { it.performScrollTo() } }.performClick()
}

/**
 * Substring match, so every node containing the text must vanish before the timeout.
 */
fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

/**
 * One look without waiting, by substring in the merged tree.
 */
fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Signs in through the login screen, declines the fingerprint offer, waits for the bottom bar. */
fun ComposeTestRule.signIn(email: String = DOCTOR, password: String = PASSWORDS.getValue(email)) {
    waitText("Войти")
    onNodeWithText("E-mail").performTextInput(email)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
    // After the click either the dashboard or the fingerprint offer with its "Позже" button
    // follows; waiting for both avoids timing out on whichever never shows.
    waitUntil(15_000) { has("Клиенты") || has("Позже") }
    if (has("Позже")) onNodeWithText("Позже").performClick()
    waitText("Клиенты")
}

/** Everything the screen shows as text, one node a line. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            (n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }
                ?.map { it.text } ?: emptyList()) + n.children.flatMap(::walk)
        // Depth first, a node's own texts before its children's; nodes without a Text property add
        // nothing.
        walk(root)
    }

/**
 * Screenshot under target/screenshots: PixelCopy of the activity window (and of an open dialog,
 * centred over a scrim). compose's captureToImage() hangs under Robolectric's paused looper.
 */
fun <A : ComponentActivity> AndroidComposeTestRule<*, A>.screenshot(name: String): File {
    // Waiting first puts pending recomposition and layout into the captured frame.
    waitForIdle()
    val shot = capture(activity.window)
    val dialog = ShadowDialog.getLatestDialog()
    // Only a dialog that is still showing is drawn; a dismissed one is ignored.
    if (dialog != null && dialog.isShowing) {
        val w = capture(dialog.window!!)
        Canvas(shot).apply {
            // Darkens the activity shot with a translucent scrim, then centres the dialog on it,
            // e.g. a 300-pixel-wide dialog on a 400-pixel-wide shot is drawn from x 50.
            drawColor(0x66000000)
            drawBitmap(w, (shot.width - w.width) / 2f, (shot.height - w.height) / 2f, null)
        }
    }
    val dir = File(System.getProperty("screenshotDir") ?: "target/screenshots").apply { mkdirs() }
    // A file with the same name is overwritten; PNG is lossless, so the quality argument has no
    // effect.
    return File(dir, name).also { f -> f.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

private fun capture(window: Window): Bitmap {
    val view = window.decorView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // -1 marks that no callback has run; the check right after request passes only if the callback
    // has already delivered SUCCESS, otherwise it fails with the code it got or -1.
    var result = -1
    PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bmp
}

/**
 * Under Robolectric, Compose can wait for an idle that the platform would bring on its next frame
 * and that never comes: a layout asked for during a layout pass is deferred to a traversal that
 * nothing schedules; a Compose root whose invalidate was dropped (its window not drawn since) keeps
 * its pending layout; and state written outside composition can stay unapplied, as Compose's
 * global snapshot manager, which applies it from the main looper, at times doesn't run there (seen
 * only after other test classes). Each time the test waits for idle, these are done here.
 */
object IdleKick : androidx.test.espresso.IdlingResource {
    override fun getName() = "idle-kick"
    override fun registerIdleTransitionCallback(callback: androidx.test.espresso.IdlingResource.ResourceCallback?) {}
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    override fun isIdleNow(): Boolean {
        // Applies state written outside composition, which recomposition would otherwise not see.
        if (Snapshot.current.hasPendingChanges()) Snapshot.sendApplyNotifications()
        // Collects the compose roots under a view, without descending into a compose root itself.
        fun composeRoots(v: View): List<ViewRootForTest> = (v as? ViewRootForTest)?.let { listOf(it) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } }.orEmpty()
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        // mRoots holds a view root for every window, dialogs included; toList copies it so a
        // window added during the walk doesn't break the loop.
        for (root in ReflectionHelpers.getField<List<ViewParent>>(global, "mRoots").toList()) {
            val view = ReflectionHelpers.getField<View?>(root, "mView") ?: continue
            // A decor view that asks for layout while its root does not has no traversal
            // scheduled; asking the root schedules one.
            if (view.isLayoutRequested && !root.isLayoutRequested) root.requestLayout()
            // Compose roots with a pending measure or layout whose view has no layout request are
            // laid out directly, since no traversal would reach them.
            composeRoots(view).filter { it.hasPendingMeasureOrLayout && !it.view.isLayoutRequested }.forEach { it.measureAndLayoutForTest() }
        }
        return true
    }
}
