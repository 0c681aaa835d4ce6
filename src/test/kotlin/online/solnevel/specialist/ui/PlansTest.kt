/*
 * Drives the Plans tab and the new-assignment form through Compose UI tests run under Robolectric,
 * with assignment rows put into and read back from StandIn's in-memory server. Each test signs in
 * as DOCTOR, reaches the list through plans(), and waits for text that only appears once the
 * server has answered. It then checks both the nodes on screen and the rows the server now holds.
 * seed() runs before signIn, so the rows exist before the app first asks for them. The third test
 * changes the JVM's default time zone and puts the old one back in finally, since that setting is
 * process-wide and would leak into later tests.
 */
package online.solnevel.specialist.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import online.solnevel.specialist.DOCTOR
import online.solnevel.specialist.appRule
import online.solnevel.specialist.has
import online.solnevel.specialist.screenshot
import online.solnevel.specialist.signIn
import online.solnevel.specialist.waitGone
import online.solnevel.specialist.waitText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIn
import stubs.day
import stubs.now
import stubs.row

/** The Plans tab and a new assignment, signed in as the seeded doctor (id 1), against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class PlansTest {
    @get:Rule val rule = appRule()

    private fun plans() {
        // More than one node can carry the text "Планы", so the first match in the semantics tree
        // is clicked; waiting for "Назначения" then confirms the tab really switched before the
        // test goes on.
        rule.onAllNodesWithText("Планы")[0].performClick()
        rule.waitText("Назначения")
    }

    /** The doctor's own rows: a medication due in 10 days and one of a type the app doesn't know. */
    private fun seed() = StandIn.inspect {
        for ((type, title, text) in listOf(Triple("medication", "Магний", "Магний \"на ночь\"\nпосле еды"), Triple("diet_v2", "Чужой тип", "")))
            assigns += row("id" to nid(), "specialist_id" to 1, "client_id" to 7, "assignment_type" to type, "title" to title,
                "data" to mapOf("text" to text), "repeat_days" to 0, "due_date" to day(10), "created_at" to now(), "completed_at" to null)
    }

    @Test
    fun plansListTheSpecialistsAssignmentsOfKnownTypes() {
        seed()
        rule.signIn(DOCTOR)
        plans()
        rule.waitText("после еды")
        rule.screenshot("plans.png")
        // Each text must match a node whole; the subtitle joins the type's Russian label to the
        // client's full name, and the due date appears exactly as stored.
        for (t in listOf("Магний", "Медикаменты · Морозов Алексей Николаевич", "Срок: ${day(10)}", "Магний \"на ночь\"\nпосле еды"))
            rule.onNodeWithText(t).assertExists() // whole texts: the preview shows the text, not its JSON escapes
        // The type's icon is checked by its content description, which repeats the type label.
        rule.onNodeWithContentDescription("Медикаменты").assertExists()
        // The row of the unknown type must be left out of the list entirely.
        assertFalse(rule.has("Чужой тип"))
    }

    @Test
    fun deleteAsksThenRemovesTheAssignmentHereAndOnTheServer() {
        seed()
        rule.signIn(DOCTOR)
        plans()
        rule.waitText("после еды")
        // Each row has its own delete icon, so the one to click is picked as the icon sharing a
        // parent with the "Магний" title.
        rule.onNode(hasContentDescription("Удалить") and hasAnySibling(hasText("Магний"))).performClick()
        rule.waitText("Удалить назначение?")
        rule.screenshot("delete.png")
        // The confirmation names the assignment by its title and client, so a dialog opened from a
        // different row would fail here.
        rule.onNodeWithText("Магний · Морозов Алексей Николаевич").assertExists()
        // This finds the dialog's button: the row icons carry "Удалить" only as a content
        // description, which onNodeWithText does not match.
        rule.onNodeWithText("Удалить").performClick()
        rule.waitText("Назначение удалено")
        rule.waitGone("Магний")
        assertFalse(StandIn.inspect { assigns.any { it["title"] == "Магний" } })
    }

    /** Picks [d] in the open date picker (its days are read in UTC: the zone here is behind UTC). */
    private fun pick(button: String, d: LocalDate) {
        rule.onNodeWithText(button).performClick()
        // The day is found by its English full-date label (month name, day, four-digit year), so
        // Locale.US is fixed instead of taking the default locale; the found label is clicked and
        // "ОК" confirms the choice.
        rule.waitText(d.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))).performClick()
        rule.onNodeWithText("ОК").performClick()
    }

    @Test
    fun aNewStepPlanIsCheckedSentStoredAndListed() {
        val zone = TimeZone.getDefault()
        // With a zone behind UTC, a picked day read through local midnight instead of UTC midnight
        // would come out one day early, and the stored period_from, period_to and due date would
        // differ from those computed here.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // Clearing the doctor's rows makes the empty state appear and lets single() below find
            // only the assignment made in this test.
            StandIn.inspect { assigns.removeIf { it["specialist_id"] == 1 } }
            rule.signIn(DOCTOR)
            rule.onNodeWithText("Клиенты").performClick()
            // a client row on the Clients tab opens the form with that client chosen
            rule.waitText("Иванов Дмитрий Павлович").performClick()
            rule.waitText("Новое назначение")
            // The form shows the preselected client's name followed by a bullet; the back arrow
            // then returns before Plans is opened.
            rule.waitText("Иванов Дмитрий Павлович •")
            rule.onNodeWithText("←").performClick()
            plans()
            rule.waitText("Назначений пока нет")
            val add = rule.onAllNodesWithText("Назначить") // the empty state's button (the FAB is lower)
            // fetchSemanticsNodes lists the nodes in the collection's order, so the index with the
            // smallest top edge addresses the same node in add.
            add.fetchSemanticsNodes().let { l -> add[l.indices.minBy { l[it].boundsInRoot.top }] }.performClick()
            rule.waitText("Новое назначение")
            val send = rule.onNodeWithText("Отправить")
            // Send stays disabled until a client is chosen, which the next two steps do.
            send.assertIsNotEnabled()
            rule.onNodeWithText("Выбрать клиента…").performClick()
            rule.waitText("Иванов Дмитрий Павлович").performClick()
            send.assertIsEnabled().performClick()
            rule.waitText("Добавьте хотя бы одно упражнение или кардио.")
            rule.onNodeWithText("Питание").performScrollTo().performClick()
            send.performClick()
            rule.waitText("Укажите интервал плана: дату начала и окончания")

            rule.onNodeWithText("Шаги").performScrollTo().performClick()
            rule.onNodeWithText("10000").performTextInput("8000")
            // Clicked as Sunday, Wednesday, Monday, the days are stored as [1,3,7]: ISO day
            // numbers (Monday 1 … Sunday 7) in ascending order, as the JSON check at the end
            // expects.
            for (d in listOf("ВС", "СР", "ПН")) rule.onNodeWithText(d).performClick()
            val today = LocalDate.now()
            // The plan runs from today to the last day of this month; LocalDate.now() follows the
            // New York zone set above, so "today" is that zone's date.
            val end = today.withDayOfMonth(today.lengthOfMonth())
            pick("С —", today)
            pick("ПО —", end)
            rule.onNodeWithText("Неделя").performClick()
            // Together these two choices give repeat_days 7 and a due date seven days after today,
            // both asserted below.
            rule.onNodeWithText("+7 дней").performClick()
            rule.screenshot("new-assignment.png")
            send.performClick() // no title: the server refuses, the form shows why and stays usable
            rule.waitText("Укажите название назначения")
            send.assertIsEnabled()
            rule.onNodeWithText("Название").performTextInput("Шаги на месяц")
            send.performClick()

            rule.waitText("Шаги · Иванов Дмитрий Павлович") // back on Plans, reloaded
            rule.onNodeWithText("Шаги на месяц").assertExists()
            rule.onNodeWithText("8000 шагов в день").assertExists()
            rule.onNodeWithText("Срок: ${today.plusDays(7)}").assertExists()
            val a = StandIn.inspect { assigns.single { it["specialist_id"] == 1 } }
            assertEquals(listOf(5, "step_plan", "Шаги на месяц", 7, today.plusDays(7).toString()),
                listOf(a["client_id"], a["assignment_type"], a["title"], a["repeat_days"], a["due_date"]))
            // JsonObject's toString writes its keys in the order they were received, so this
            // exact-string check also fixes the order in which the form sends them.
            assertEquals("""{"mode":"specific","daily_goal":8000,"weekdays":[1,3,7],"period_from":"$today","period_to":"$end"}""", a["data"].toString())
        } finally {
            // Restored even when an assertion fails, so later tests in the same JVM run in the
            // original zone.
            TimeZone.setDefault(zone)
        }
    }
}
