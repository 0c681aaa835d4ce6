/*
 * Drives the signed-in app through its Compose UI under Robolectric and checks each visible result
 * against what StandIn.inspect reads back. It covers the clients list and its search,
 * recommendations, a bulk message, the chat list, a single thread and reply templates. Every test
 * starts with rule.signIn and switches tabs by clicking the first node that carries the tab's
 * text. Each test waits with waitText or waitGone before it asserts, because screens load
 * asynchronously. The helpers thread and send tie the two views together: a sent text must appear
 * exactly once, both on screen and in the server's thread for client 4.
 */
package online.solnevel.specialist

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.Coil
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import online.solnevel.specialist.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIn
import stubs.s

/**
 * These are the display names of seeded clients as the screens render them. NEITHER is the notice
 * shown when a client can be recommended no further specialist.
 */
private const val IVANOV = "Иванов Дмитрий Павлович"
private const val MARIA = "Кузнецова Мария Олеговна"
private const val MOROZOV = "Морозов Алексей Николаевич"
private const val OLGA = "Соколова Ольга Игоревна"
private const val NEITHER = "Клиенту уже доступны обе услуги"

/** The clients tab, recommendations, the bulk message, the chat list, the thread over ChatSocket and templates. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class ClientsChatTest {
    @get:Rule val rule = appRule()

    /**
     * Takes index 0 because the same label can sit in several nodes, such as a tab and a heading,
     * and onNodeWithText fails when more than one node matches.
     */
    private fun tab(name: String) = rule.onAllNodesWithText(name)[0].performClick()
    /**
     * The index i picks among repeated row icons in on-screen order, so desc("Порекомендовать", 2)
     * is the icon on the third client row.
     */
    private fun desc(d: String, i: Int = 0) = rule.onAllNodesWithContentDescription(d)[i]
    /** The doctor's thread with client [c] as the server holds it. */
    private fun thread(c: Int) = StandIn.inspect { thread(1, c).map { it.s("content") } }
    /**
     * Signs in as the default user and opens MARIA's thread from the chat list. Waiting on the
     * start of her last message confirms that the history has loaded before any test sends.
     */
    private fun openThread() {
        rule.signIn(); tab("Чат"); rule.waitText(MARIA).performClick(); rule.waitText("Спасибо! Когда удобно")
    }
    private fun send(text: String) {
        rule.onNodeWithText("Сообщение").performTextInput(text); desc("Отправить").performClick()
        // The half-second pause gives a second copy of the message time to arrive before both
        // counts run, so the checks catch a duplicate instead of racing it.
        rule.waitText(text); Thread.sleep(500)
        assertEquals(1, rule.onAllNodesWithText(text).fetchSemanticsNodes().size)
        // Client 4 owns the thread that openThread opens, so send only fits tests that have opened
        // that thread.
        assertEquals(1, thread(4).count { it == text })
    }

    @Test
    fun clientsTabFiltersAndOpensAnAssignmentOrTheChat() {
        // OLGA must not show for the default sign-in, which shows that the list holds only this
        // specialist's clients.
        rule.signIn(); tab("Клиенты"); rule.waitText(MOROZOV)
        assertTrue(rule.has(IVANOV) && rule.has(MARIA)); assertFalse(rule.has(OLGA))
        rule.screenshot("clients.png")
        // A Latin query keeps IVANOV and drops the other names, and the next step searches in
        // lower case.
        rule.onNodeWithText("Поиск").performTextInput("DMITRY")
        rule.waitGone(MARIA); assertTrue(rule.has(IVANOV)); assertFalse(rule.has(MOROZOV))
        // Replacing the text, rather than appending to it, makes the query exactly the lowercase
        // surname, so MOROZOV can only match if the search ignores case.
        rule.onNodeWithText("Поиск").performTextReplacement("морозов")
        rule.waitGone(IVANOV)
        rule.onNodeWithText(MOROZOV).performClick()
        // Clicking a client row opens the new-assignment form, headed by the client's name and
        // phone.
        rule.waitText("Новое назначение"); rule.waitText("$MOROZOV • +7 900 000-00-07")
        rule.onNodeWithText("←").performClick()
        // Index 0 is the chat icon on the first row, and the assertion that follows checks that
        // IVANOV's thread opened.
        rule.waitText(IVANOV); desc("Чат с клиентом", 0).performClick()
        rule.waitText("Нужно ли что-то взять с собой"); assertTrue(rule.has(IVANOV))
    }

    @Test
    fun recommendOffersWhatTheServerAllowsAndCountsOnce() {
        // Signs in as TRAINER, so the dialog can offer to recommend a doctor.
        rule.signIn(TRAINER); tab("Клиенты"); rule.waitText(OLGA)
        desc("Порекомендовать", 0).performClick() // Кузнецова has a doctor and a trainer
        // Row 0 gets NEITHER, so the dialog offers nothing and Отмена closes it.
        rule.waitText(NEITHER); rule.onNodeWithText("Отмена").performClick()
        rule.waitGone(NEITHER)
        desc("Порекомендовать", 2).performClick() // Соколова has a trainer only
        rule.waitText("Рекомендовать врача"); assertFalse(rule.has("Рекомендовать тренера"))
        rule.screenshot("recommend.png")
        rule.onNodeWithText("Рекомендовать врача").performClick()
        // The tail of the promo code comes from the server, so only its prefix is awaited here;
        // the full code is compared with the stored record below.
        rule.waitText("Врач: промокод HT-")
        // single also proves that exactly one recommendation was recorded for specialist 2.
        val rec = StandIn.inspect { recs.single { it["_spec"] == 2 } }
        assertEquals(listOf(6, "doctor"), listOf(rec["client_id"], rec["specialist_type"]))
        assertTrue(rule.has("Врач: промокод ${rec["promo_code"]}"))
        // sent counts one recommendation, so the click did not post twice.
        assertEquals(1, runBlocking { Api.recommendStats() }.sent)
        // Reopening the same client now gives NEITHER, because the pending recommendation blocks a
        // second one.
        desc("Порекомендовать", 2).performClick()
        rule.waitText(NEITHER)
    }

    @Test
    fun aRefusedRecommendationShowsTheServersMessage() {
        rule.signIn(TRAINER); tab("Клиенты"); rule.waitText(OLGA)
        desc("Порекомендовать", 2).performClick(); rule.waitText("Рекомендовать врача")
        // This call uses the signed-in session, so the server already holds the recommendation
        // when the dialog submits its own.
        runBlocking { Api.recommendSpecialist(6, "doctor") } // sent meanwhile from elsewhere
        rule.onNodeWithText("Рекомендовать врача").performClick()
        rule.waitText("У клиента уже есть такой специалист или действует рекомендация")
        // The refusal text is shown, the option disappears, and the stored record count stays at
        // one.
        assertFalse(rule.has("Рекомендовать врача"))
        assertEquals(1, StandIn.inspect { recs.count { it["_spec"] == 2 } })
    }

    @Test
    fun bulkMessageReachesTheChosenClientsOnly() {
        rule.signIn(); tab("Клиенты"); rule.waitText(MOROZOV)
        desc("Массовое сообщение").performClick()
        // The button label carries the number of chosen clients. All three start chosen, hence
        // "(3)", and the substring matcher keeps finding the button as that number changes.
        val send = rule.waitText("📤 Отправить (3)").let { rule.onNodeWithText("📤 Отправить", substring = true) }
        send.assertIsNotEnabled() // no text
        rule.onNodeWithText("✕ Снять все").performClick()
        rule.onNodeWithText("Сообщение").performTextInput("Приём в пятницу переносится")
        send.assertIsNotEnabled() // nobody chosen
        // After clearing the selection, toggles the first two client checkboxes, so clients 5 and
        // 4 are chosen and client 7 is not.
        rule.onAllNodes(isToggleable())[0].performClick(); rule.onAllNodes(isToggleable())[1].performClick()
        rule.screenshot("bulk.png")
        send.assertIsEnabled().performClick()
        rule.waitText("Сообщение отправлено 2 клиентам")
        // Reads each thread from the server: clients 5 and 4 got the text, and client 7 did not.
        assertEquals(listOf(true, true, false), listOf(5, 4, 7).map { "Приём в пятницу переносится" in thread(it) })
    }

    @Test
    fun chatListShowsClientsByNameAndOpensTheThread() {
        rule.signIn(); tab("Чат"); rule.waitText(MOROZOV)
        // Filters the screen texts down to the three names to check the order in which the list
        // shows them.
        assertEquals(listOf(IVANOV, MARIA, MOROZOV), rule.screenTexts().filter { it in listOf(IVANOV, MARIA, MOROZOV) })
        rule.screenshot("chats.png")
        rule.onNodeWithText(MARIA).performClick()
        rule.waitText("Спасибо! Когда удобно созвониться?"); assertTrue(rule.has(MARIA))
    }

    @Test
    fun threadRunsOverTheSocketAndMarksRead() {
        // The seed starts with two unread messages. Opening MARIA's thread marks hers read, which
        // leaves one.
        rule.signIn(); assertEquals(2, runBlocking { Api.unreadCount() })
        tab("Чат"); rule.waitText(MARIA).performClick()
        // Waiting for онлайн confirms the socket connected before the messages are checked.
        rule.waitText("онлайн"); rule.waitText("Спасибо! Когда удобно")
        assertEquals(1, runBlocking { Api.unreadCount() }) // Иванов's message stays unread
        val path = "/uploads/chat/4/result.png"
        // Encodes a solid 160×90 bitmap as a PNG in memory to serve as the attached file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Stores the file at path, then makes client 4 send specialist 1 a message that references
        // it. The open thread must show that message live.
        StandIn.inspect { files[path] = "image/png" to png.toByteArray(); send(4, 1, "Сдала кровь, вот результат", path) }
        rule.waitText("Сдала кровь, вот результат"); rule.onNodeWithContentDescription("Фото").assertExists()
        val images = Coil.imageLoader(rule.activity).memoryCache!!
        // The image counts as loaded once Coil's memory cache holds a key for the full URL, which
        // is Api.BASE followed by path.
        rule.waitUntil(15_000) { images.keys.any { it.key == Api.BASE + path } }
        // Advancing the test clock lets animations settle before the screenshot is taken.
        rule.mainClock.advanceTimeBy(1000); rule.screenshot("thread.png")
        StandIn.inspect { sessions.clear() } // REST now refuses: the next message can only go over the socket
        send("Хорошо, жду")
    }

    @Test
    fun withoutTheSocketTheThreadLoadsAndSendsOverRest() {
        // Set before sign-in, so the thread never connects and every load and send goes over REST.
        StandIn.socketsDown = true
        openThread()
        assertTrue(rule.has("офлайн"))
        send("Отвечу вечером")
        rule.screenshot("thread-offline.png")
    }

    @Test
    fun templatesFillTheMessageField() {
        val tpl = "Результаты анализов получила"
        openThread()
        // Picking a template closes the sheet and puts the template's text into the message field.
        desc("Шаблоны").performClick(); rule.waitText(tpl).performClick()
        rule.waitGone("Шаблоны ответов"); assertTrue(rule.has(tpl))
        desc("Шаблоны").performClick(); rule.waitText("Шаблоны ответов")
        // Added on the server while the sheet is open. It shows only after Обновить, so the list
        // does not update on its own.
        runBlocking { Api.addChatTemplate("Жду вас на приёме") }
        assertFalse(rule.has("Жду вас на приёме"))
        rule.onNodeWithText("Обновить").performClick(); rule.waitText("Жду вас на приёме")
        rule.screenshot("templates.png")
        // The typed template replaces the field's text on insert, which is why the earlier
        // template is gone.
        rule.onNodeWithText("Текст нового шаблона").performTextInput("Свой ответ")
        rule.onNodeWithText("Вставить").performClick()
        rule.waitGone("Шаблоны ответов"); assertTrue(rule.has("Свой ответ")); assertFalse(rule.has(tpl))
    }
}
