/*
 * Starts the app, prints the texts on screen with the server address and saves a screenshot, then,
 * when -Demail is given, signs in and does the same for the dashboard.
 */
package online.solnevel.specialist

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the stand-in server, then the app in Robolectric (App, MainActivity, the
 * session check, the login screen). Prints the texts on screen and writes target/screenshots/start.png.
 * With -Demail=… -Dpassword=… it signs in and does the same for the dashboard.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val rule = appRule()

    @Test
    fun start() {
        rule.waitText("Войти")
        show("start.png")
        // Without -Demail the run ends after the login screenshot.
        val email = System.getProperty("email") ?: return
        try {
            // The password falls back to the seeded one for that e-mail, then to an empty string.
            rule.signIn(email, System.getProperty("password") ?: PASSWORDS[email].orEmpty())
        } finally {
            // Runs even when sign-in times out, so the screen where it stopped is printed and
            // saved before the failure propagates.
            show("dashboard.png")
        }
    }

    private fun show(png: String) {
        println("--- on screen (server ${System.getProperty("api.base")}) ---")
        rule.screenTexts().forEach(::println)
        println("--- screenshot: ${rule.screenshot(png).absolutePath}")
    }
}
