package online.solnevel.specialist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.robolectric.shadows.ShadowDialog

/** Seeded accounts of the stand-in server (stubs/StandIn.kt). */
const val DOCTOR = "doctor@example.com"
const val TRAINER = "trainer@example.com"
val PASSWORDS = mapOf(DOCTOR to "doctor123", TRAINER to "trainer123",
    "nutritionist@example.com" to "nutri123", "client@example.com" to "client123")

/** Waits (the app talks to the server on real threads) until a node with [text] shows. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = true, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
}

fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Signs in through the login screen, declines the fingerprint offer, waits for the bottom bar. */
fun ComposeTestRule.signIn(email: String = DOCTOR, password: String = PASSWORDS.getValue(email)) {
    waitText("Войти")
    onNodeWithText("E-mail").performTextInput(email)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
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
        walk(root)
    }

/**
 * Screenshot under target/screenshots: PixelCopy of the activity window (and of an open dialog,
 * centred over a scrim). compose's captureToImage() hangs under Robolectric's paused looper.
 */
fun <A : ComponentActivity> AndroidComposeTestRule<*, A>.screenshot(name: String): File {
    waitForIdle()
    val shot = capture(activity.window)
    val dialog = ShadowDialog.getLatestDialog()
    if (dialog != null && dialog.isShowing) {
        val w = capture(dialog.window!!)
        Canvas(shot).apply {
            drawColor(0x66000000)
            drawBitmap(w, (shot.width - w.width) / 2f, (shot.height - w.height) / 2f, null)
        }
    }
    val dir = File(System.getProperty("screenshotDir") ?: "target/screenshots").apply { mkdirs() }
    return File(dir, name).also { f -> f.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

private fun capture(window: Window): Bitmap {
    val view = window.decorView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bmp
}

/**
 * Robolectric draws a dialog window once and not again after an invalidate, so a second layout
 * pass inside it (a text field asks for one) never runs and Compose never gets idle. Call once in
 * a test that types into a dialog: when the main looper idles, pending layout in shown dialogs runs.
 */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
fun layOutDialogsWhenIdle() {
    fun roots(v: android.view.View): List<androidx.compose.ui.platform.ViewRootForTest> =
        (v as? androidx.compose.ui.platform.ViewRootForTest)?.let { listOf(it) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
    Looper.getMainLooper().queue.addIdleHandler {
        ShadowDialog.getShownDialogs().flatMap { roots(it.window!!.decorView) }
            .filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
        true
    }
}
