/*
 * Checks the app from its login screen: a seeded sign-in must reach the dashboard and every
 * bottom-bar tab must open its own screen, while a wrong password keeps the login screen and shows
 * the server's message.
 */
package online.solnevel.specialist

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app starts on the login screen; a sign-in opens the shell whose tabs open their screens. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartTest {
    @get:Rule val rule = appRule()

    @Test
    fun signInShowsTheDashboardAndEachTabOpensItsScreen() {
        rule.signIn()
        rule.waitText("Кабинет специалиста")
        // Each pair is a tab label and a text only that tab's screen shows; waiting for the text
        // proves the tab actually switched.
        for ((tab, shows) in listOf("Клиенты" to "Поиск", "Записи" to "Ожидают", "Чат" to "Чаты", "Планы" to "Назначения")) {
            // Taking the first match keeps the lookup from failing when the label also appears
            // elsewhere on screen.
            rule.onAllNodesWithText(tab)[0].performClick()
            rule.waitText(shows)
        }
        // Back to the dashboard tab, whose heading must show again.
        rule.onNodeWithText("Дашборд").performClick()
        rule.waitText("Кабинет специалиста")
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        rule.waitText("Войти")
        rule.onNodeWithText("E-mail").performTextInput(DOCTOR)
        rule.onNodeWithText("Пароль").performTextInput("wrong")
        rule.onNodeWithText("Войти").performClick()
        rule.waitText("Неверный e-mail или пароль")
        // The "Дашборд" tab is absent, so nothing past login opened.
        assertFalse(rule.has("Дашборд"))
    }
}
