package online.solnevel.specialist

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import online.solnevel.specialist.net.ApiCrm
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
import org.robolectric.shadows.ShadowDialog
import stubs.StandIn
import stubs.day

/** The client card, opened from the control calendar: one test per tab, then the rules they rest on. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class ClientCardTest {
    @get:Rule val rule = appRule()
    private fun <T> srv(f: stubs.State.() -> T) = StandIn.inspect(f)

    /** Planned tasks made overdue, then: sign in → "Все задачи" → "Открыть карту: [client]" → [tab]. */
    private fun open(client: String, tab: String? = null, email: String = DOCTOR) {
        srv { controls.filter { it["status"] == "planned" }.forEach { it["due_date"] = day(-1) } }
        rule.signIn(email)
        click("Все задачи")
        click("Открыть карту: $client")
        if (tab != null) click(tab)
    }

    private fun click(text: String, i: Int = 0, exact: Boolean = false) {
        see(text, !exact)
        rule.onAllNodesWithText(text, !exact)[i].apply { runCatching { if (!isDisplayed()) performScrollTo() } }.performClick()
    }

    private fun type(label: String, text: String, i: Int = 0) =
        rule.onAllNodesWithText(label)[i].apply { performTextClearance() }.performTextInput(text)

    private fun pick(r: Role, i: Int) =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, r))[i].performScrollTo().performClick()

    /** Waits for [text], laying shown dialogs out meanwhile: Robolectric doesn't (see Ui.kt). */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun see(text: String, substring: Boolean = true) = rule.waitUntil(15_000) {
        fun lay(v: View) { if (v is ViewRootForTest) v.measureAndLayoutForTest() else if (v is ViewGroup) (0 until v.childCount).forEach { lay(v.getChildAt(it)) } }
        ShadowDialog.getShownDialogs().forEach { lay(it.window!!.decorView) }
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shot(name: String) = rule.screenshot("card-$name.png")

    @Test
    fun cardTabShowsThePatientAndTeamTheIdsDateIsCheckedAndTheChatIconOpensTheThread() {
        open("Иванов")
        see("мужской"); see("Волкова Анна Сергеевна"); see("врач")
        assertFalse(rule.has("Смирнова Елена Викторовна")) // the team is the client's doctors and trainers
        see("ИДС не подписано")
        type("Дата подписания в клинике", day(2))
        click("Отметить подписание")
        see("не может быть в будущем")
        type("Дата подписания в клинике", day(-3))
        click("Отметить подписание")
        see("ИДС подписано в клинике ${formatDate(day(-3))}")
        shot("ids")
        assertEquals(listOf("granted", day(-3)), srv { ids[5]!!.let { listOf(it["state"], it["signed_on"]) } })
        // the top bar's chat icon (no label)
        rule.onAllNodes(SemanticsMatcher("unlabelled button") {
            SemanticsActions.OnClick in it.config && SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
        })[0].performClick()
        see("Нужно ли что-то взять с собой на приём?")
    }

    @Test
    fun intakeTabShowsTheAnswersWithTheMedicalSectionToADoctor() {
        open("Иванов", "Анкета")
        see("Здоровье · медицинское")
        see("Заполнено ответов: 3 из 8"); see("без лактозы")
        shot("intake")
    }

    @Test
    fun labsTabShowsPanelsOpensDynamicsAndAddsAPanelWhichClosesTheAnalysisTask() {
        open("Иванов", "Анализы")
        see("Гемотест"); see("выше нормы")
        click("Глюкоза"); see("Референсы у лабораторий разные")
        click("Закрыть")
        click("+ Сдача анализов")
        click("+ Показатель")
        type("Маркер", "Глюк")
        click("Глюкоза, ммоль/л")
        type("ммоль/л", "5.1")
        click("Сохранить (1)")
        see("Сдача сохранена, показателей: 1")
        see("норма")
        shot("labs")
        assertEquals(2, srv { panels.count { it["client_id"] == 5 } })
        assertEquals("done", srv { controls.first { it["client_id"] == 5 }["status"] })
    }

    @Test
    fun recordsTabSendsTheSummaryOnceEditsAndCreatesRecords() {
        open("Иванов", "Приёмы")
        see("Лицензия подтверждена")
        assertTrue(rule.onAllNodesWithContentDescription("Только врач").fetchSemanticsNodes().isNotEmpty()) // doctor-only: the lock
        click("Отправить резюме")
        see("резюме отправлено ${formatDate(day(0))}")
        assertFalse(rule.has("Отправить резюме"))
        assertNotNull(srv { records.first { it["client_id"] == 5 }["sent_to_client_at"] })
        click("Изменить")
        see("Запись №")
        type("Дата (ДД.ММ.ГГГГ или ГГГГ-ММ-ДД)", formatDate(day(-2)))
        type("Диагноз", "Предиабет, контроль")
        rule.onAllNodesWithText("Кому выдаётся запись")[0].performScrollTo()
        pick(Role.RadioButton, 3) // «Клиентская»
        click("Сохранить", exact = true)
        see("Предиабет, контроль"); see("Клиентская запись")
        srv { records.first { it["client_id"] == 5 } }.let {
            assertEquals("Предиабет, контроль", it["diagnosis"]); assertNotNull(it["_knowledge_at"])
            assertEquals(day(-2), it["date"])
        }
        click("Новая запись")
        type("Жалобы/анамнез", "Головная боль")
        click("Создать запись")
        rule.waitGone("Жалобы/анамнез"); see("Головная боль")
        shot("records")
        assertEquals("Головная боль", srv { records.last()["complaints"] })
    }

    @Test
    fun drugsTabPrescribesAStrongDrugOnlyWithTheConfirmation() {
        open("Иванов", "Препараты")
        see("Метформин")
        click("Зафиксировать назначение")
        type("Препарат *", "Трама")
        click("Трамадол · Сильнодействующие")
        type("Дозировка (добавить дозу *)", "50 мг"); type("Кратность (добавить режим *)", "2 раза в день")
        type("Где назначено (КДЦ / клиника / отделение)", "КДЦ №1")
        click("Зафиксировать", exact = true)
        see("Подтвердите, что рецепт выписан вами")
        see("допускается только после очного")
        shot("drugs-409")
        assertFalse(srv { presc.any { it["drug_name"] == "Трамадол" } })
        pick(Role.Checkbox, 1)
        click("Зафиксировать", exact = true)
        see("Рецепт выписан на очном приёме"); see("50 мг · 2 раза в день")
        assertNotNull(srv { presc.first { it["drug_name"] == "Трамадол" }["strong_confirmed_at"] })
    }

    @Test
    fun controlTabAddsMarksDoneAndDeletesATask() {
        open("Иванов", "Контроль")
        see("Контроль глюкозы натощак")
        click("Поставить задачу")
        click("Замеры")
        type("Задача", "Взвеситься")
        click("Поставить", exact = true)
        see("Поставить задачу"); see("Взвеситься")
        assertEquals("measure", srv { controls.first { it["title"] == "Взвеситься" }["task_type"] })
        click("Выполнено", 1, exact = true)
        see("выполнено", false)
        assertEquals("done", srv { controls.first { it["title"] == "Взвеситься" }["status"] })
        rule.onAllNodesWithContentDescription("Удалить")[1].performClick()
        rule.waitGone("Взвеситься")
        assertFalse(srv { controls.any { it["title"] == "Взвеситься" } })
    }

    @Test
    fun imagingTabShowsStudiesWithTheirFilesAndThePreviousConclusion() {
        open("Кузнецова", "Исследования")
        see("Прошлое заключение (${formatDate(day(-200))}): Без патологии")
        shot("imaging")
        click("Заключение", exact = true)
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.endsWith("/uploads/imaging/thyroid-us.txt"))
    }

    @Test
    fun workoutsTabEditsADaysSetsAndMovesItToAnotherDate() {
        open("Кузнецова", "Тренировки")
        click("Выпады с гантелями · объём 1720 кг")
        type("Дата", day(-1))
        type("Вес, кг", "45")
        click("Сохранить", exact = true)
        see("объём 1800 кг"); see(formatDate(day(-1)))
        shot("workouts")
        val dates = srv { workouts.filter { it["client_id"] == 4 }.map { it["date"] } }
        assertTrue(day(-1) in dates && day(-3) !in dates)
    }

    @Test
    fun cycleTabShowsTheStatusOrNoData() {
        open("Кузнецова", "Цикл")
        see("День 11 из 28"); see("Фолликулярная")
        see("Следующий цикл ожидается ${formatDate(day(18))}")
        rule.onAllNodesWithContentDescription("Назад")[0].performClick()
        click("Открыть карту: Иванов")
        click("Цикл")
        see("Нет данных о цикле.")
    }

    @Test
    fun macrosTabShowsTheServersCountForTheChoiceOrItsMessage() {
        open("Кузнецова", "КБЖУ")
        click("Набор массы")
        val m = runBlocking { ApiCrm.macros(4, ApiCrm.macroOptions().activity[0].code, "gain") }
        see("${m.target_kcal} ккал в день"); see("${m.activity_label} · Набор массы")
        see("${m.protein_g} г")
        shot("macros")
        srv { user(5)!!.remove("_weight") }
        rule.onAllNodesWithContentDescription("Назад")[0].performClick()
        click("Открыть карту: Иванов")
        click("КБЖУ")
        see("веса, роста или даты рождения")
    }

    @Test
    fun aTrainerSeesNoMedicalSectionsImagingOrDoctorActions() {
        open("Кузнецова", "Анкета", TRAINER)
        see("Медицинские разделы анкеты видит только врач.")
        assertFalse(rule.has("Здоровье") || rule.has("Исследования"))
        click("Приёмы")
        see("Записи приёмов ведёт врач"); see("Железодефицитное состояние")
        assertFalse(rule.has("Новая запись") || rule.has("Отправить резюме") || rule.has("Изменить"))
        click("Препараты")
        see("Ферретаб комп.")
        assertFalse(rule.has("Зафиксировать назначение"))
    }

    @Test
    fun withoutAConfirmedLicenceRecordsAndPrescriptionsAreClosed() {
        srv { licence(1)["_checked"] = null }
        open("Иванов", "Приёмы")
        see("Без действующей лицензии — записи без заключения")
        see("правка — с действующей лицензией")
        assertFalse(rule.has("Изменить"))
        shot("records-gate")
        click("Препараты")
        see("Доступны только консультации"); see("Метформин")
        assertFalse(rule.has("Зафиксировать назначение"))
    }

    @Test
    fun aStrongDrugOnABasisOtherThanAVisitIsRefusedWithTheServersDetail() {
        open("Иванов", "Препараты")
        click("Зафиксировать назначение")
        see("Ранее в другой клинике"); pick(Role.RadioButton, 1)
        type("Реквизиты документа", "Выписка №12")
        type("Препарат *", "Феназепам")
        click("Зафиксировать", exact = true)
        see("Сильнодействующий препарат назначается только после очного приёма")
        assertFalse(srv { presc.any { it["drug_name"] == "Феназепам" } })
    }
}
