/*
 * Drives the app's session flows end to end through the Compose UI against the StandIn server,
 * checking both the screen and the server's own state read through StandIn.inspect. Each test
 * begins from the seed with no session. restart() recreates only the activity, so server data, the
 * cookie jar and stored preferences carry over between starts within one test. fingerAccepted()
 * completes whichever biometric prompt is up with the cipher the app supplied, so it must follow a
 * waitForIdle that lets the prompt appear.
 */
package online.solnevel.specialist

import android.app.NotificationManager
import android.content.Context
import android.hardware.biometrics.BiometricPrompt as FwPrompt
import android.provider.Settings
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import online.solnevel.specialist.auth.BioStore
import online.solnevel.specialist.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.AndroidKeyStoreStandIn
import stubs.StandIn

/** Issue 4: session restore, sign-in, registration, password reset, fingerprint, profile, logout. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class SessionTest {
    @get:Rule val rule = appRule()

    /**
     * Recreates the activity, not the process: App.onCreate does not run again, so StandIn is not
     * reset and the new start has to decide from what the app kept, as on a cold launch.
     */
    private fun restart() { rule.activityRule.scenario.recreate(); rule.waitForIdle() }
    /**
     * Maps every session the server holds to its user's e-mail; the !! throws if a session points
     * at no user, so a dangling session fails the test instead of showing up as null.
     */
    private fun emailsWithSession() = StandIn.inspect { sessions.values.map { user(it)!!["email"] } }
    /**
     * Waits for the field's label first, so typing into a screen that is still loading doesn't
     * fail on a missing node.
     */
    private fun type(label: String, text: String) = rule.waitText(label).let { rule.onNodeWithText(label).performTextInput(text) }

    /**
     * The sensor accepts a finger: the framework callback of the prompt on screen gets a success
     * carrying the cipher the app handed the prompt (Robolectric's own success carries none).
     */
    private fun fingerAccepted() = rule.runOnUiThread {
        // The activity-scoped BiometricViewModel keeps the CryptoObject the app passed to
        // authenticate(), read here through reflection.
        val vm = ViewModelProvider(rule.activity)[BiometricViewModel::class.java]
        val crypto = ReflectionHelpers.callInstanceMethod<BiometricPrompt.CryptoObject>(vm, "getCryptoObject")
        // Robolectric's shadow keeps the running prompt session in a static field, and that
        // session holds the framework callback.
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        // The framework result is built reflectively with the app's cipher wrapped in a framework
        // CryptoObject and the biometric result type; cipher!! throws if the prompt was opened
        // without a cipher.
        ReflectionHelpers.getField<FwPrompt.AuthenticationCallback>(session, "callback").onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(FwPrompt.AuthenticationResult::class.java,
                ClassParameter.from(FwPrompt.CryptoObject::class.java, FwPrompt.CryptoObject(crypto.cipher!!)),
                ClassParameter.from(Int::class.java, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)))
    }

    @Test
    fun aStartGoesToTheDashboardOnlyWithALiveSession() {
        // Reaching the login screen first shows the app started without a session.
        rule.waitText("Войти")
        // Signs in through Api directly, so the cookie lands in the jar without any screen being
        // involved; only the restart shows whether it is honoured.
        runBlocking { Api.login(DOCTOR, PASSWORDS.getValue(DOCTOR)) }
        restart()
        // The "Клиенты" bottom-bar tab is the sign of being inside the cabinet throughout these
        // tests.
        rule.waitText("Клиенты")
        assertFalse(rule.has("Войти"))
        rule.screenshot("t4-restore.png")
        // a restored session knows no password: the profile can't enable the fingerprint
        rule.onNodeWithContentDescription("Профиль").performClick()
        // onNode fails if more than one node is toggleable, so the fingerprint switch must be the
        // only one on the profile.
        rule.onNode(isToggleable()).performClick()
        rule.waitText("Войдите по паролю")
        assertFalse(rule.has("Включить вход по отпечатку?"))
        // The cookie stays in the app's jar, so landing on login afterwards proves the start asks
        // the server instead of trusting the local cookie.
        StandIn.inspect { sessions.clear() }  // the server forgot (expired) the session
        restart()
        rule.waitText("Войти")
    }

    @Test
    fun onlyASpecialistGetsInAndTheServerJudgesAnEmptyField() {
        // A seeded client account with its correct password must still end on the specialists-only
        // message.
        type("E-mail", "client@example.com"); type("Пароль", "client123"); rule.tap("Войти")
        rule.waitText("Вход только для специалистов")
        rule.screenshot("t4-signin.png")
        restart()  // the client's session does not open the cabinet either
        rule.waitText("Войти")
        // Only the e-mail is typed: the empty password is sent, and the reply "Введите e-mail и
        // пароль" is what must show.
        type("E-mail", DOCTOR); rule.tap("Войти")
        rule.waitText("Введите e-mail и пароль")
        assertFalse(rule.has("Клиенты"))
    }

    @Test
    fun registrationSendsAConfirmationAndATakenEmailShowsTheServersMessage() {
        rule.tap("Регистрация специалиста")
        type("ФИО", "Петров Пётр"); type("E-mail", "petrov@example.com"); type("Телефон", "+79990001122")
        // Tapping "Тренер" is what yields specialist_type "trainer" in the stored record checked
        // below.
        rule.tap("Тренер"); type("Пароль", "secret1"); rule.tap("Зарегистрироваться")
        rule.waitText("Письмо для подтверждения отправлено на petrov@example.com")
        rule.screenshot("t4-register.png")
        // toMap copies the record inside inspect, so the assertions read a snapshot.
        val u = StandIn.inspect { users.single { it["email"] == "petrov@example.com" }.toMap() }
        // The new account is a specialist, not yet verified, carrying the form's name, phone and
        // chosen type.
        assertEquals(listOf("Петров Пётр", "+79990001122", "trainer", "specialist", false),
            listOf(u["full_name"], u["phone"], u["specialist_type"], u["role"], u["_verified"]))
        rule.tap("Ко входу"); rule.tap("Регистрация специалиста")
        // DOCTOR is already in the seed, so this registration must be refused; no type is chosen
        // this time.
        type("ФИО", "Другой"); type("E-mail", DOCTOR); type("Пароль", "secret1"); rule.tap("Зарегистрироваться")
        rule.waitText("Этот e-mail уже зарегистрирован")
        // The refused attempt must leave exactly the seeded account, with no duplicate.
        assertEquals(1, StandIn.inspect { users.count { it["email"] == DOCTOR } })
    }

    @Test
    fun forgotPasswordSaysTheLetterWasSent() {
        // The e-mail is typed on the login screen only; the dialog's message naming DOCTOR shows
        // that address is carried into the reset request.
        type("E-mail", DOCTOR); rule.tap("Забыли пароль?")
        rule.waitText("Восстановление пароля"); rule.tap("Отправить")
        rule.waitText("Письмо для сброса пароля отправлено на $DOCTOR")
        rule.screenshot("t4-forgot.png")
        rule.tap("OK")
        // Confirming the message closes the whole dialog, its title included.
        rule.waitGone("Восстановление пароля")
    }

    @Test
    fun fingerprintOfferedAtSignInSignsInOnTheNextStart() {
        AndroidKeyStoreStandIn.install()
        type("E-mail", DOCTOR); type("Пароль", PASSWORDS.getValue(DOCTOR)); rule.tap("Войти")
        rule.waitText("Включить вход по отпечатку?")
        rule.screenshot("t4-offer.png")
        rule.tap("Включить")
        rule.waitForIdle()
        // The enrolment prompt's title differs from the sign-in prompt's title checked later,
        // which tells the two flows apart.
        assertEquals("Подтвердите отпечаток", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        fingerAccepted()
        rule.waitText("Клиенты")
        // BioStore reads enabled only after the accepted finger, and the app goes on to the
        // dashboard.
        assertTrue(BioStore.isEnabled(rule.activity))
        // Every value in the "ht_bio" preferences joined into one string; the password must not
        // appear in plain text among them.
        val stored = rule.activity.getSharedPreferences("ht_bio", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains(PASSWORDS.getValue(DOCTOR)))

        // Logout through Api ends the server session, so the next start shows login with the
        // fingerprint button.
        runBlocking { Api.logout() }
        restart()
        // a prompt cancelled, then one answered without a cipher: both stay on the login screen
        rule.tap("Вход по отпечатку"); rule.waitForIdle()
        // A user cancel must show its error message on the login screen.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Отменено пользователем")
        rule.waitText("Отменено пользователем")
        rule.tap("Вход по отпечатку"); rule.waitForIdle()
        // Robolectric's own success carries no CryptoObject, which the app answers with its
        // crypto-object error.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitText("Ошибка криптообъекта")
        rule.screenshot("t4-bio-login.png")
        // Neither failed prompt may have created a server session.
        assertEquals(emptyList<Any>(), emailsWithSession())

        rule.tap("Вход по отпечатку"); rule.waitForIdle()
        assertEquals("Вход по отпечатку", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        // Only with the app's own cipher returned does the sign-in go through, leaving exactly one
        // session, for DOCTOR.
        fingerAccepted()
        rule.waitText("Клиенты")
        assertEquals(listOf(DOCTOR), emailsWithSession())
    }

    @Test
    fun profileShowsTheUserTheFingerprintSwitchAndNotificationSettings() {
        AndroidKeyStoreStandIn.install()
        // signIn declines the fingerprint offer, so the switch starts off below.
        rule.signIn()
        rule.onNodeWithContentDescription("Профиль").performClick()
        val me = StandIn.inspect { users.first { it["email"] == DOCTOR }.toMap() }
        // Full name, e-mail and phone from the seed plus the type label "Врач"; the as String cast
        // fails if a seed field is missing.
        for (t in listOf(me["full_name"], DOCTOR, me["phone"], "Врач")) rule.waitText(t as String)
        rule.screenshot("t4-profile.png")

        rule.tap("Тестовое уведомление")
        val nm = rule.activity.getSystemService(NotificationManager::class.java)
        // The test notification is picked by its title extra among everything posted; single fails
        // on none or several.
        val n = shadowOf(nm).allNotifications.single { it.extras.getString("android.title") == "Тест уведомлений" }
        assertEquals(App.CHANNEL_ID, n.channelId)
        assertEquals(R.drawable.ic_stat_notify, n.smallIcon.resId)
        rule.tap("Батарея")
        // The battery button starts an activity instead of drawing anything; Robolectric records
        // the intent, whose data names the app's package.
        val asked = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:online.solnevel.specialist", asked.dataString)

        val switch = rule.onNode(isToggleable())
        // Turning the switch on opens the offer; it reads on only after the accepted finger.
        switch.assertIsOff().performClick()
        rule.waitText("Включить вход по отпечатку?"); rule.tap("Включить"); rule.waitForIdle()
        fingerAccepted()
        rule.waitGone("Включить вход по отпечатку?")
        switch.assertIsOn().performClick()
        rule.waitText("Отключить биометрию?")
        rule.screenshot("t4-disable.png")
        // Cancelling the disable dialog must leave both the switch and BioStore enabled.
        rule.tap("Отмена")
        switch.assertIsOn()
        assertTrue(BioStore.isEnabled(rule.activity))
        // Confirming the dialog turns both off.
        switch.performClick(); rule.tap("Отключить")
        switch.assertIsOff()
        assertFalse(BioStore.isEnabled(rule.activity))
    }

    @Test
    fun logoutReturnsToLoginAndANewStartStaysThere() {
        rule.signIn()
        rule.onNodeWithContentDescription("Профиль").performClick()
        rule.tap("Выйти")
        rule.waitText("Войти")
        rule.screenshot("t4-logout.png")
        // Logout must end the session on the server, not only drop the app's cookie.
        assertEquals(emptyList<Any>(), emailsWithSession())
        restart()
        // "Забыли пароль?" appears only on the login screen, so the restart must land there.
        rule.waitText("Забыли пароль?")
        assertFalse(rule.has("Клиенты"))
    }
}
