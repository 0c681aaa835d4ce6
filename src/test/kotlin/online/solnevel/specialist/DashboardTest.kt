/*
 * Checks the dashboard against figures fetched directly from the API and from StandIn, then
 * follows its cards to their screens. It also covers the notification bell, the unread badge on
 * the chat tab, the background NotifWorker, and intents that carry an open extra. A card's texts
 * merge into one semantics node, so node and waitNode match a single node that holds both an exact
 * value and its label. The tab badge has no semantics, so badgePixels measures red pixels in a
 * screenshot instead. Intents go to the running activity through onNewIntent, which keeps the
 * signed-in session and the back stack.
 */
package online.solnevel.specialist

import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.ui.STATUS_RU
import online.solnevel.specialist.ui.fmtMoney
import online.solnevel.specialist.ui.formatDate
import online.solnevel.specialist.ui.formatDateTime
import online.solnevel.specialist.work.NotifWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIn
import stubs.id
import stubs.n
import stubs.s

/** The dashboard, the bell, the chat badge, the background poll and the push deep links. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class DashboardTest {
    @get:Rule val rule = appRule()

    /** The merged node (a card, a tab) that holds both texts, exactly. */
    private fun node(a: String, b: String) = hasText(a, substring = false) and hasText(b, substring = false)
    /**
     * Polls for up to 15 seconds because figures arrive asynchronously, and waitText alone cannot
     * tie a number to its label.
     */
    private fun waitNode(a: String, b: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(node(a, b)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matches the exact unread count only where it sits beside the bell icon, so the same number
     * elsewhere on screen does not count.
     */
    private fun bell(n: String) = hasText(n, substring = false) and hasAnySibling(hasContentDescription("Уведомления"))
    /** Pixels of the red badge within the tab [label] (the bar keeps the badge out of semantics). */
    private fun badgePixels(label: String): Int {
        // Takes the bounds, in window coordinates, of the node labelled with the tab text, so they
        // line up with the screenshot's pixels.
        val r = rule.onNode(hasText(label, substring = false)).fetchSemanticsNode().boundsInWindow
        val bmp = rule.screenshot("tab.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Counts the pixels inside those bounds whose red is above 190 while green and blue are
        // below 110. The test expects zero such pixels once nothing is unread.
        return (r.left.toInt() until r.right.toInt()).sumOf { x -> (r.top.toInt() until r.bottom.toInt()).count { y ->
            bmp.getPixel(x, y).let { Color.red(it) > 190 && Color.green(it) < 110 && Color.blue(it) < 110 } } }
    }
    /**
     * Sends back through the activity's dispatcher on the UI thread, the path the system back
     * button takes.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Hands the intent to the existing activity as a new intent, so routing runs without
     * recreating the activity or losing the session.
     */
    private fun deliver(i: Intent) = rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, i) }
    /**
     * The open extra names the target screen, for example thread:5:name or chat.
     */
    private fun open(extra: String) = deliver(Intent(rule.activity, MainActivity::class.java).putExtra("open", extra))

    @Test
    fun doctorsDashboardShowsTheServersFiguresAndLeadsToTheirScreens() {
        rule.signIn()
        // Expected values come from the API in the same session, so the test follows the seed
        // rather than fixed numbers.
        val me = runBlocking { Api.me().user!! }
        rule.waitText("${me.first_name} ${me.last_name}", substring = false)
        val pending = runBlocking { ApiCrm.earnings().summary.pending }
        rule.waitText(fmtMoney(pending))
        val days = runBlocking { ApiCrm.license() }.status.daysLeft
        // Effectiveness, rating and the remaining licence days must each appear as an exact text.
        for (t in listOf("${me.avg_effectiveness}", "${me.rating}", "Лицензия истекает — осталось $days дн.")) rule.waitText(t, substring = false)
        rule.waitText("≥ ${me.pre_consult_target}")
        // control: the first three open ones, the overdue one marked
        val (done, control) = runBlocking { ApiCrm.controlTasks() }.partition { it.status == "done" }
        control.take(3).forEach { rule.waitText(it.title, substring = false) }
        (control.drop(3) + done).forEach { assertFalse(rule.has(it.title)) }
        control.take(3).filter { it.overdue }.forEach { rule.waitText("Просрочено · по ${formatDate(it.due_at)}") }
        // Requires the seed to place an overdue task among the first three; otherwise the overdue
        // marker check above would test nothing.
        assertTrue(control.take(3).any { it.overdue })
        val appts = runBlocking { Api.appointments() }
        // Counts today's appointments by their ISO date string and leaves out cancelled ones.
        val today = appts.filter { it.scheduled_date == LocalDate.now().toString() && it.status != "cancelled" }
        // windowed(2) finds the count immediately followed by its label in screen order.
        assertTrue(rule.screenTexts().windowed(2).any { it == listOf("${today.size}", "Сегодня записей") })
        // Each of today's rows shows the time cut to five characters and the Russian status from
        // STATUS_RU. getValue throws on a status the map lacks.
        today.forEach { waitNode(it.scheduled_time!!.take(5), STATUS_RU.getValue(it.status)) }
        waitNode("${runBlocking { Api.pendingRequestsCount() }}", "Запрос специалиста")
        waitNode("${runBlocking { Api.unreadCount() }}", "Непрочитанные сообщения")
        waitNode("${appts.count { it.status == "pending" }}", "Записи ожидают подтверждения")
        rule.screenshot("dashboard-doctor.png")

        val rec = runBlocking { Api.recommendStats() }
        rule.waitText("Ждут ответа клиента: ${rec.pending_total}", substring = false)
        // The expiring line is checked only when some recommendations expire soon.
        if (rec.expiring_soon > 0) rule.waitText("из них истекают в ближайшие 3 дня: ${rec.expiring_soon}")
        // Up to five inactive clients appear, each with a name and a number of days inactive.
        runBlocking { Api.inactiveClients() }.take(5).forEach { rule.waitText("${it.first_name} ${it.last_name}"); rule.waitText("${it.days_inactive} дн.") }
        // pull to refresh reloads: a client's new message shows in the unread card
        StandIn.clientSends(StandIn.inspect { links.first { it["specialist_id"] == 1 }.n("client_id") }, 1, "Добрый день!")
        // Swiping down on the heading triggers pull to refresh.
        rule.onNodeWithText("Цели и показатели").performTouchInput { swipeDown() }
        waitNode("${runBlocking { Api.unreadCount() }}", "Непрочитанные сообщения")

        // Each card tap is checked by a text from the screen it opens, and the test returns
        // through the Дашборд tab each time.
        rule.tap("Все клиенты"); rule.waitText("Поиск")
        rule.tap("Дашборд"); rule.tap("Непрочитанные сообщения"); rule.waitText("Чаты")
        rule.tap("Дашборд"); rule.tap("Запрос специалиста"); rule.waitText("Ожидают")
        rule.tap("Дашборд"); rule.tap("Все задачи"); rule.waitText("Календарь контроля")
    }

    @Test
    fun trainersDashboardTakesTheAgencyContractAndShowsGyms() {
        rule.signIn(TRAINER)
        // A trainer who has not accepted the agency contract first sees the acceptance card.
        rule.waitText("Примите агентский договор")
        rule.tap("Читать договор")
        // Robolectric records the started activity instead of opening it, so the test can read the
        // VIEW intent and its document URL.
        val read = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, read.action)
        assertEquals("${Api.BASE}/documents/agency", read.dataString)
        rule.tap("Принять договор")
        rule.waitGone("Примите агентский договор")
        // Accepting sets document_accepted on the server for user 2, the trainer.
        assertEquals(true, StandIn.inspect { users.first { it.id == 2 }["document_accepted"] })
        rule.waitText("Program adherence")
        rule.waitText("≥ ${runBlocking { Api.me().user!! }.program_adherence_target}")
        // The first three gyms show their name and utilization as a rounded percent; for example,
        // 0.734 shows as 73%.
        runBlocking { Api.gymOverview() }.take(3).forEach { waitNode(it.facility_name, "${(it.utilization!! * 100).roundToInt()}%") }
        rule.onNodeWithText("Мои залы").performScrollTo()
        rule.screenshot("dashboard-trainer.png")
        // another tab and back: the card stays gone
        rule.tap("Клиенты"); rule.waitText("Поиск")
        rule.tap("Дашборд"); rule.waitText("Мои залы")
        assertFalse(rule.has("Примите агентский договор"))
        // the seed's overdue task opens the trainer's client; back on the dashboard the card stays gone
        rule.tap("Все задачи"); rule.tap("Открыть карту: Соколова Ольга Игоревна"); rule.waitText("Команда")
        // Two back presses leave the client card and then the calendar, which returns to the
        // dashboard.
        back(); back(); rule.waitText("Мои залы")
        assertFalse(rule.has("Примите агентский договор"))
        rule.tap("Все залы"); rule.waitText("Персональные тренировки")
    }

    @Test
    fun theBellListsNotificationsNewestFirstAndOpeningReadsThemAll() {
        // Adds a notification for user 1 before sign-in, so the bell count includes it.
        StandIn.inspect { notify(1, "system", "Проверка связи", "Текст проверки") }
        rule.signIn()
        // The expected badge value is the server's count of user 1's unread notifications.
        val unread = StandIn.inspect { notifs.count { it["user_id"] == 1 && it["is_read"] == false } }
        rule.waitUntil(15_000) { rule.onAllNodes(bell("$unread")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Уведомления").performClick()
        rule.waitText("Текст проверки")
        val rows = StandIn.inspect { notifs.filter { it["user_id"] == 1 }.sortedByDescending { it.s("created_at") } }
        val texts = rule.screenTexts()
        // The titles on screen, in screen order, must equal the server rows sorted newest first by
        // created_at.
        assertEquals(rows.map { it.s("title") }, texts.filter { t -> rows.any { it["title"] == t } })
        // Every body and formatted timestamp must appear on screen; empty ones are skipped.
        assertTrue(rows.flatMap { listOf(it.s("body"), formatDateTime(it.s("created_at"))) }.all { it.isEmpty() || it in texts })
        rule.screenshot("notifications.png")
        // Opening the list marks all of user 1's notifications read on the server.
        assertTrue(StandIn.inspect { notifs.filter { it["user_id"] == 1 }.all { it["is_read"] == true } })
        rule.tap("Дашборд"); rule.waitText("Цели и показатели")
        // Back on the dashboard, the old count no longer sits beside the bell.
        assertTrue(rule.onAllNodes(bell("$unread")).fetchSemanticsNodes().isEmpty())
        // With every row removed on the server, reopening the bell shows the empty notice.
        StandIn.inspect { notifs.removeIf { it["user_id"] == 1 } }
        rule.onNodeWithContentDescription("Уведомления").performClick()
        rule.waitText("Уведомлений нет")
    }

    @Test
    fun theChatTabBadgeShowsWhileClientMessagesAreUnread() {
        rule.signIn()
        // Collects the distinct names of senders with unread messages for user 1; the loop then
        // opens each of their threads so the messages get read.
        val senders = StandIn.inspect { msgs.filter { it["recipient_id"] == 1 && it["read_at"] == null }.map { name(it.n("sender_id")) }.distinct() }
        assertTrue(senders.isNotEmpty())
        // The badge counts as drawn once more than 20 red pixels are found.
        rule.waitUntil(15_000) { badgePixels("Чат") > 20 }
        for (name in senders) {
            rule.tap("Чат"); rule.waitText(name).performClick()
            rule.waitText("Сообщение")
            back()
        }
        assertEquals(0, runBlocking { Api.unreadCount() })
        // Advances the Compose clock 21 seconds so that any timed refresh of the count runs before
        // the test waits for the badge to vanish.
        rule.mainClock.advanceTimeBy(21_000)
        rule.waitUntil(15_000) { badgePixels("Чат") == 0 }
    }

    @Test
    fun theWorkerPostsWhatIsNewAndItsTapOpensTheScreen() {
        rule.signIn()
        val ctx = rule.activity.applicationContext
        val manager = ctx.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        // Builds and runs a fresh NotifWorker on each call and requires Result.success.
        fun work() = assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<NotifWorker>(ctx).build().doWork() })
        work()
        val unread = StandIn.inspect { notifs.filter { it["user_id"] == 1 && it["is_read"] == false } }
        val posted = nm.allNotifications
        // The first run posts one notification per unread server notification, plus one titled
        // Новые сообщения for unread chat messages.
        assertEquals((unread.map { it.s("title") } + "Новые сообщения").sorted(), posted.map { it.extras.getString("android.title") }.sorted())
        assertTrue(posted.all { it.channelId == App.CHANNEL_ID })
        // nothing new since the last run → nothing posted; a new notification → posted
        manager.cancelAll(); work()
        assertTrue(nm.allNotifications.isEmpty())
        StandIn.inspect { notify(1, "system", "Проверка связи", "Текст проверки") }
        work()
        assertEquals(listOf("Проверка связи"), nm.allNotifications.map { it.extras.getString("android.title") })
        // savedIntent is the intent wrapped in the notification's PendingIntent. Delivering it to
        // the activity opens the notification list.
        deliver(shadowOf(nm.allNotifications[0].contentIntent).savedIntent)
        rule.waitText("Текст проверки")
        // Client 7 sends a message, so the next run posts a single chat notification, and tapping
        // it opens the chat list.
        StandIn.clientSends(7, 1, "Добрый день!")
        manager.cancelAll(); work()
        deliver(shadowOf(nm.allNotifications.single().contentIntent).savedIntent)
        rule.waitText("Чаты")
    }

    @Test
    fun aPushExtraRoutesToItsScreen() {
        rule.signIn()
        rule.waitText("Цели и показатели")
        // thread:id:name opens that client's thread, with the name shown as its title.
        open("thread:5:Иванов Дмитрий Павлович"); rule.waitText("Сообщение"); rule.waitText("Иванов Дмитрий Павлович")
        back(); rule.waitText("Цели и показатели")
        // An id that is not a number falls back to the chat list.
        open("thread:x:Имя"); rule.waitText("Чаты")
        open("appointments"); rule.waitText("Ожидают")
        open("chat"); rule.waitText("Чаты")
        // An unknown value opens the notifications screen.
        open("anything"); rule.waitText("Уведомления", substring = false)
    }
}
