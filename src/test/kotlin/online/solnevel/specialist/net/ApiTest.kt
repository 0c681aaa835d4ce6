/*
 * Exercises Api and PersistentCookieJar without any UI, against the server TestApp starts. The
 * first test follows a session from login through me() to logout and checks that the cookie
 * written to the "ht_net" preferences is read back by a new jar. The second hammers one jar from
 * eight threads at once, and the third checks what a refused login throws.
 */
package online.solnevel.specialist.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import online.solnevel.specialist.DOCTOR
import online.solnevel.specialist.PASSWORDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The session through the real Api against the stand-in server (started by TestApp). */
@RunWith(AndroidJUnit4::class)
class ApiTest {
    @Test
    fun loginMeLogoutAndTheCookieSurvivesANewJar() = runBlocking {
        // The !! fails the test if login returns no user.
        val user = Api.login(DOCTOR, PASSWORDS.getValue(DOCTOR)).user!!
        val me = Api.me()
        assertTrue(me.authenticated)
        assertEquals("specialist", me.user?.role)
        assertEquals(user.id, me.user?.id)

        // the session cookie, kept in prefs, is there again for a new jar over the same prefs
        val url = Api.BASE.toHttpUrl()
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ht_net", Context.MODE_PRIVATE)
        // A new jar over the app's "ht_net" preferences stores the live jar's cookies, writing
        // them to those preferences.
        PersistentCookieJar(prefs).saveFromResponse(url, Api.cookieJar.loadForRequest(url))
        val header = Api.cookieJar.cookieHeaderFor(url)
        // An "=" shows that at least one name=value cookie is in the header.
        assertTrue(header.contains("="))
        // A second new jar over the same preferences must build the same header from what was
        // stored.
        assertEquals(header, PersistentCookieJar(prefs).cookieHeaderFor(url))

        Api.logout()
        // After logout the server no longer knows the session.
        assertFalse(Api.me().authenticated)
    }

    @Test
    fun cookiesSavedAndReadByParallelCallsAreAllKept() {
        val url = Api.BASE.toHttpUrl()
        val jar = PersistentCookieJar(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("parallel", Context.MODE_PRIVATE))
        // An exception inside a thread would not fail the test by itself, so each one is collected
        // and the queue is asserted empty after the joins.
        val failures = java.util.concurrent.ConcurrentLinkedQueue<Throwable>()
        val calls = (0 until 8).map { t ->
            Thread {
                runCatching {
                    repeat(200) { i ->
                        jar.saveFromResponse(url, listOf(Cookie.parse(url, "c${t}_$i=v")!!))
                        jar.loadForRequest(url)
                    }
                }.onFailure { failures += it }
            }.apply { start() }
        }
        calls.forEach { it.join() }
        assertEquals(emptyList<Throwable>(), failures.toList())
        assertEquals(1600, jar.loadForRequest(url).size)
    }

    @Test
    fun aWrongPasswordCarriesTheServersDetail() = runBlocking {
        val e = runCatching { Api.login(DOCTOR, "wrong") }.exceptionOrNull() as ApiException
        // Both the status code and the server's detail text come through on ApiException.
        assertEquals(401, e.code)
        assertEquals("Неверный e-mail или пароль", e.message)
    }
}
