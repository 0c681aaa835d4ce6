/*
 * Exercises the licence screen and the control calendar, both reached from dashboard cards.
 * Results are checked against the licence record StandIn holds for user 1 and against ApiCrm. The
 * type helper scrolls a labelled field into view before replacing its text, and fields() copies
 * the stored map so that assertions compare a snapshot. The tests cover server-side validation, a
 * save that drops the administrator's confirmation, a failed load followed by a retry, a
 * file-picker upload, the notice shown to non-doctors, and marking an overdue control task done.
 */
package online.solnevel.specialist

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.ui.HTTheme
import online.solnevel.specialist.ui.LicenseScreen
import online.solnevel.specialist.ui.formatDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIn
import stubs.id
import stubs.s

/** The doctor's licence screen and the control calendar, both from the dashboard. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class LicenseControlTest {
    @get:Rule val rule = appRule()

    /**
     * Takes the first node with the exact label and scrolls to it first, because lower fields sit
     * off-screen in the 800dp window.
     */
    private fun type(label: String, value: String) = rule.onAllNodes(hasText(label, substring = false))[0].performScrollTo().performTextReplacement(value)
    /**
     * toMap copies the stored fields, so a later save cannot change values already read.
     */
    private fun fields() = StandIn.inspect { @Suppress("UNCHECKED_CAST") (licence(1)["fields"] as Map<String, String>).toMap() }

    /**
     * Clicks the dashboard's licence card. Waiting for Данные лицензии confirms that the screen
     * has loaded.
     */
    private fun openLicense() {
        rule.signIn()
        rule.waitText("Лицензия истекает").performClick()
        rule.waitText("Данные лицензии")
    }

    @Test
    fun theLicenceShowsItsStatusAndSavesTheFieldsDroppingTheConfirmation() {
        openLicense()
        val data = runBlocking { ApiCrm.license() }
        val st = data.status
        // Both dates pass through formatDate, as the screen shows them.
        rule.waitText("Действует до ${formatDate(st.expires_at)}. Сверена с реестром ${formatDate(st.registry_checked_at)}.")
        rule.waitText(fields().getValue("license_number"), substring = false)
        rule.waitText("Заменить файл", substring = false)
        rule.screenshot("licence.png")
        // the server's message shows and nothing is saved
        type("ИНН", "123"); rule.tap("Сохранить")
        // The server rejects a three-digit ИНН with this message, and the stored value stays the
        // seeded twelve-digit one.
        rule.waitText("ИНН — 10 или 12 цифр")
        assertEquals("771234567890", fields()["license_inn"])
        type("ИНН", "7712345678"); type("Номер лицензии", "ЛО-77-01-099999")
        // The radio buttons follow the order of roles.keys, so the index of employee selects its
        // button.
        val role = data.roles.keys.indexOf("employee")
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[role].performScrollTo().performClick()
        rule.tap("Сохранить")
        rule.waitText("Сохранено. Ожидает подтверждения администратором.")
        assertEquals(listOf("ЛО-77-01-099999", "7712345678", "employee"), fields().let { listOf(it["license_number"], it["license_inn"], it["license_role"]) })
        // the refilled screen: the confirmation is gone until an administrator checks again
        rule.waitText("Лицензия ожидает подтверждения администратором. Доступны только консультации.")
        rule.waitText("Откроется с лицензией")
        // After the edit, can_practice is false until an administrator confirms the licence again.
        assertFalse(runBlocking { ApiCrm.license() }.status.can_practice)
    }

    @Test
    fun aLicenceThatFailsToLoadShowsTheErrorAndLoadsOnRetry() {
        rule.signIn()
        val card = rule.waitText("Лицензия истекает")
        // Clearing sessions makes the next request unauthenticated, so loading the licence fails
        // with the sign-in message.
        StandIn.inspect { sessions.clear() }
        card.performClick()
        rule.waitText("Войдите в кабинет")
        // Logging in again through Api gives the app a valid session, so Повторить can then load
        // the screen.
        runBlocking { Api.login(DOCTOR, PASSWORDS.getValue(DOCTOR)) }
        rule.tap("Повторить")
        rule.waitText("Данные лицензии")
    }

    @Test
    fun anExtractPickedInTheFilePickerIsUploaded() {
        // Clearing the stored extract makes the screen offer Прикрепить файл instead of Заменить
        // файл.
        StandIn.inspect { licence(1)["_extract"] = null }
        openLicense()
        rule.tap("Прикрепить файл")
        // Robolectric captures the picker intent instead of showing it; the test returns its
        // result through receiveResult.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val bytes = "%PDF-1.4 выписка".toByteArray()
        val uri = Uri.parse("content://files/vypiska.pdf")
        // Registers the bytes for the content URI, so the app's ContentResolver read returns them.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitText("Выписка загружена. Администратор сверит её заново.")
        rule.waitText("Заменить файл", substring = false)
        val path = StandIn.inspect { licence(1).s("_extract") }
        // The uploaded bytes must match what the resolver served, byte for byte.
        assertArrayEquals(bytes, StandIn.inspect { files.getValue(path).second })
    }

    @Test
    fun aNonDoctorSeesOnlyTheNotice() {
        // No card leads a trainer here (the dashboard shows it to doctors only): the screen itself.
        rule.signIn(TRAINER)
        // Replaces the activity's content with LicenseScreen inside HTTheme, while the trainer
        // stays signed in.
        rule.runOnUiThread { rule.activity.setContent { HTTheme { LicenseScreen(onBack = {}) } } }
        rule.waitText("Лицензия нужна только врачам")
        assertFalse(rule.has("Данные лицензии") || rule.has("Сохранить") || rule.has("файл"))
    }

    @Test
    fun theControlCalendarListsOverdueAndPlannedMarksDoneAndOpensTheCard() {
        rule.signIn()
        // The link sits below the fold, so it is scrolled into view before the click.
        rule.waitText("Все задачи").performScrollTo().performClick()
        rule.waitText("Просрочено", substring = false)
        val tasks = runBlocking { ApiCrm.controlTasks() }
        // single requires the seed to hold exactly one overdue task.
        val late = tasks.single { it.status == "overdue" }
        val rows = rule.screenTexts()
        // The screen lists the overdue group first, then the planned tasks in server order; done
        // tasks are not listed.
        assertEquals(listOf("Просрочено", late.title, "Запланировано") + tasks.filter { it.status == "planned" }.map { it.title },
            rows.filter { it == "Просрочено" || it == "Запланировано" || tasks.any { t -> t.title == it } })
        rule.screenshot("control.png")
        rule.tap("Открыть карту: ${late.client_name}")
        rule.waitText(late.client_name, substring = false)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitText("Календарь контроля")
        // Выполнено marks the overdue task done on the server and removes it from the list.
        rule.tap("Выполнено")
        rule.waitGone(late.title)
        assertEquals("done", StandIn.inspect { controls.first { it.id == late.id }["status"] })
    }
}
