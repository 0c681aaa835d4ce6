package online.solnevel.specialist

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import online.solnevel.specialist.ui.SERVICE_RU
import online.solnevel.specialist.ui.formatDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIn
import stubs.day
import stubs.n
import stubs.s

/** Appointments tab and personal training, signed in as seeded specialists, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppointmentsTest {
    @get:Rule val rule = appRule()

    /** The seeded appointment of [spec] on today + [off] (the server's live row). */
    private fun appt(spec: Int, off: Long) = StandIn.inspect { appts.first { it["specialist_id"] == spec && it["scheduled_date"] == day(off) } }
    /** The trainer's only session with Кузнецова (today 18:00–19:00). */
    private fun maria() = StandIn.inspect { appts.first { it["specialist_id"] == 2 && it["client_id"] == 4 } }
    private fun button(text: String) = rule.onAllNodes(hasText(text) and hasClickAction())[0]
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    private fun open(email: String, filter: String? = null) {
        rule.signIn(email)
        rule.onAllNodesWithText("Записи")[0].performClick()
        rule.waitText("Смахните")
        filter?.let { rule.onNodeWithText(it).performClick() }
    }

    @Test
    fun theTabFiltersTheServersAppointmentsAndPollsToTheEmptyState() {
        appt(1, 4)["status"] = "requested"
        open(DOCTOR)
        rule.waitText("Запрос клиента")
        assertEquals(2, rule.onAllNodesWithText("Иванов", substring = true).fetchSemanticsNodes().size)
        assertFalse(rule.has("Кузнецова") || rule.has("Морозов"))
        rule.onNodeWithText("Подтв.").performClick()
        rule.waitText("Кузнецова")
        assertFalse(rule.has("Иванов") || rule.has("Морозов"))
        rule.onNodeWithText("Все").performClick()
        rule.waitText("Морозов")
        rule.screenshot("appts-all.png")
        assertTrue(StandIn.inspect { appts.all { it["service_type"] in SERVICE_RU } }) // each seeded service shows by its name
        rule.onNodeWithText("Ожидают").performClick()
        rule.waitText("Иванов")
        // the clients withdraw both; the next poll empties the list
        StandIn.inspect { appts.filter { it["client_id"] == 5 && it["specialist_id"] == 1 }.forEach { it["status"] = "cancelled" } }
        rule.mainClock.advanceTimeBy(20_000)
        rule.waitText("Записей нет")
    }

    @Test
    fun confirmCancelAndCompleteChangeTheServerAndShowASnackbar() {
        open(DOCTOR)
        rule.waitText("Иванов")
        button("Подтвердить").performClick()
        rule.waitText("Запись подтверждена")
        assertEquals("confirmed", appt(1, 1)["status"])
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Иванов", substring = true).fetchSemanticsNodes().size == 1 }
        rule.waitText("Иванов").performTouchInput { swipeLeft() }
        rule.waitText("Запись отменена")
        assertEquals("cancelled", appt(1, 4)["status"])
        rule.onNodeWithText("Подтв.").performClick()
        rule.waitText("Кузнецова")
        button("Завершить").performClick()
        rule.waitText("Запись завершена")
        assertEquals("completed", appt(1, 0)["status"])
        // tomorrow's session can't be completed yet: the server's refusal shows, nothing changes
        rule.waitGone("Кузнецова")
        button("Завершить").performClick()
        rule.waitText("Нельзя завершить запись до её даты")
        assertEquals("confirmed", appt(1, 1)["status"])
        rule.waitText("Иванов").performClick()
        rule.onNodeWithText("Отменить запись").performClick()
        rule.waitUntil(15_000) { appt(1, 1)["status"] == "cancelled" }
        rule.waitText("Записей нет")
        rule.screenshot("appts-actions.png")
    }

    @Test
    fun theRowMenuProposesANewTimeForActiveAppointmentsOnly() {
        open(DOCTOR, "Все")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Морозов", substring = true))
        rule.waitText("Морозов").performClick()
        rule.waitForIdle()
        assertFalse(rule.has("Предложить новое время"))
        rule.waitText("Кузнецова").performClick()
        rule.onNodeWithText("Предложить новое время").performClick()
        rule.waitText("Запрошено новое время")
        assertNotNull(appt(1, 0)["reschedule_requested_at"])
        rule.screenshot("appts-reschedule.png")
    }

    @Test
    fun moveSavesTheNewDateAndTimesOnTheServerAndInTheList() {
        open(TRAINER, "Подтв.")
        button("Перенести").performClick()
        field("Дата").performTextReplacement(day(7))
        field("Время").performTextReplacement("10:00")
        field("Время до").performTextReplacement("11:30")
        rule.screenshot("appts-move.png")
        button("Сохранить").performClick()
        rule.waitText("10:00 – 11:30")
        rule.waitText(formatDate(day(7)))
        val a = maria()
        assertEquals(listOf(day(7), "10:00", "11:30"), listOf(a["scheduled_date"], a["scheduled_time"], a["scheduled_end_time"]))
    }

    @Test
    fun moveRefusesBadEntriesAndIsHiddenOnceADiskFolderExists() {
        appt(2, 5)["disk_folder_created_at"] = day(0)
        open(TRAINER, "Подтв.")
        rule.waitText("Соколова")
        assertEquals(1, rule.onAllNodes(hasText("Перенести") and hasClickAction()).fetchSemanticsNodes().size)
        button("Перенести").performClick()
        val save = button("Сохранить")
        for ((label, bad, good) in listOf(Triple("Время до", "17:00", "19:00"), Triple("Время", "25:00", "18:00"), Triple("Дата", "", day(-1)))) {
            field(label).performTextReplacement(bad)
            save.assertIsNotEnabled()
            field(label).performTextReplacement(good)
        }
        save.assertIsEnabled().performClick()
        rule.waitText("Нельзя перенести запись в прошлое")
        assertEquals(day(0), maria()["scheduled_date"])
    }

    @Test
    fun theCardDialsTheClientAndOpensTheVideoLink() {
        open(DOCTOR, "Подтв.")
        val phone = appt(1, 0).let { a -> StandIn.inspect { user(a.n("client_id"))!!.s("phone") } }
        rule.waitText(phone).performClick()
        val dial = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:$phone", dial.action to dial.dataString)
        rule.waitText("https://meet.jit.si/").performClick()
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to appt(1, 0)["video_url"], view.action to view.dataString)
    }

    @Test
    fun personalTrainingShowsTheMonthAndAddsSingleAndRecurringSessions() {
        val next = YearMonth.now().plusMonths(1)
        StandIn.inspect { newAppt(2, 7, "training", "$next-03", "07:00", "08:00", "confirmed") }
        rule.signIn(TRAINER)
        rule.waitText("Все залы").performScrollTo().performClick()
        rule.waitText("Персональные тренировки")
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onAllNodesWithText("Записи")[0].performClick()
        rule.onNodeWithContentDescription("Персональные тренировки").performClick()
        val list = rule.onNode(hasScrollAction())
        fun row(text: String) = rule.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText(text, substring = true)) }.isSuccess }
        rule.waitText("Персональная тренировка")
        row("· 18:00")
        assertFalse(rule.has("· 07:00"))
        rule.onNodeWithText("›").performClick()
        rule.waitText("Персональная тренировка · 07:00")

        rule.onNodeWithText("Выберите клиента").performClick()
        rule.onNodeWithText("Соколова Ольга Игоревна").performClick()
        rule.onNodeWithText("пн").performClick()
        field("Начало").performTextReplacement("10:00")
        field("Конец").performTextReplacement("09:00")
        rule.waitText("Время окончания должно быть позже времени начала.")
        button("Добавить").assertIsNotEnabled()
        field("Конец").performTextReplacement("11:00")
        button("Добавить").performClick()
        val mondays = (1..next.lengthOfMonth()).count { next.atDay(it).dayOfWeek == DayOfWeek.MONDAY }
        rule.waitText("Добавлено занятий: $mondays")
        fun held(t: String) = StandIn.inspect { appts.filter { it["client_id"] == 6 && it["scheduled_time"] == t && it.s("scheduled_date").startsWith("$next") } }
        assertEquals(mondays, held("10:00").count { LocalDate.parse(it.s("scheduled_date")).dayOfWeek == DayOfWeek.MONDAY })
        row("· 10:00")

        rule.onNodeWithText("Одно занятие").performClick()
        field("Дата").performTextReplacement("${YearMonth.now()}-15")
        rule.waitText("Выберите дату в показанном месяце.")
        button("Добавить").assertIsNotEnabled()
        field("Дата").performTextReplacement("$next-15")
        field("Начало").performTextReplacement("12:00")
        field("Конец").performTextReplacement("13:00")
        button("Добавить").performClick()
        rule.waitText("Добавлено занятий: 1")
        assertEquals(listOf("$next-15"), held("12:00").map { it["scheduled_date"] })
        rule.screenshot("personal-training.png")
    }
}
