/*
 * Calls buildAssignmentData with a fixed catalogue of two analyses and two exercises and a fixed
 * period, and compares the JSON it returns as text or, when it returns null, the message it wrote
 * to err. build() gives every form input a default, so each case sets only the inputs its type
 * reads; fails() checks the null-plus-message outcome. The expected strings depend on the key
 * order and number formatting of the returned object, so they must match exactly.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import online.solnevel.specialist.net.AnalysisItem
import online.solnevel.specialist.net.Exercise
import online.solnevel.specialist.net.FoodProduct
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** buildAssignmentData: the `data` of each assignment type, and the message when the form lacks it. */
@RunWith(AndroidJUnit4::class)
class AssignDataTest {
    private val err = mutableStateOf("")
    /**
     * The period fragment expected inside nutrition and step-plan JSON.
     */
    private val p = """"period_from":"2026-01-01","period_to":"2026-01-31""""

    private fun build(type: String, text: String = "", mode: String = "text", meals: List<NutMealSel> = emptyList(),
        checked: Map<Int, Boolean> = emptyMap(), ex: List<ExerciseRow> = emptyList(), machine: String = "", minutes: String = "",
        sport: List<SportRow> = emptyList(), goal: String = "", steps: String = "specific", quota: String = "",
        days: List<Int> = emptyList(), from: String = "2026-01-01"): String? {
        // Emptied before each call, so fails() sees only the message this call writes.
        err.value = ""
        // from is passed both as a plain string and as a state, so from = "" empties the period in
        // both places.
        return buildAssignmentData(type, text, mode, meals, from, "2026-01-31",
            listOf(AnalysisItem(1, "Общий анализ крови"), AnalysisItem(2, "Ферритин")), checked, mutableStateListOf(*ex.toTypedArray()),
            mutableStateMapOf("before" to machine, "after" to ""), mutableStateMapOf("before" to minutes, "after" to ""),
            mutableStateOf(listOf(Exercise(1, "Жим лёжа", video_url = "https://v/1"), Exercise(2, "Планка"))),
            mutableStateListOf(*sport.toTypedArray()), mutableStateOf(goal), mutableStateOf(steps), mutableStateOf(quota),
            mutableStateOf("month"), mutableStateListOf(*days.toTypedArray()), mutableStateOf(from), mutableStateOf("2026-01-31"), err,
        )?.toString()
    }

    private fun fails(message: String, data: String?) {
        assertEquals(null, data)
        assertEquals(message, err.value)
    }

    /**
     * A row with only a name; every other field keeps ExerciseRow's defaults, such as the rest of
     * 60 seconds seen in the expected JSON.
     */
    private fun ex(name: String) = ExerciseRow().also { it.name = name }

    @Test
    fun trainingPlanTakesNamedRowsWithTheirCatalogueIdsAndActiveCardio() {
        val press = ex(" Жим лёжа ").also { it.sets = "4"; it.reps = "8"; it.weight = "60"; it.restSeconds = 90; it.note = "медленно" }
        // The padded name is trimmed and matched to catalogue id 1 with its video; "планка"
        // matches "Планка" regardless of case and gets id 2 without a video; the empty-named row
        // is dropped; only the "before" cardio goes out, its minutes turned into the number 10.
        assertEquals("""{"exercises":[{"name":"Жим лёжа","sets":"4","reps":"8","weight":"60","rest_seconds":90,"note":"медленно","exercise_id":1,"video_url":"https://v/1"},""" +
            """{"name":"планка","sets":"","reps":"","weight":"","rest_seconds":60,"note":"","exercise_id":2}],"cardio":[{"when":"before","machine":"treadmill","minutes":10}]}""",
            build("training_plan", ex = listOf(press, ex(""), ex("планка")), machine = "treadmill", minutes = "10"))
        // A cardio machine without minutes is refused.
        fails("Укажите, сколько минут кардио.", build("training_plan", ex = listOf(press), machine = "treadmill"))
        // A row whose name is blank counts as no exercise.
        fails("Добавьте хотя бы одно упражнение или кардио.", build("training_plan", ex = listOf(ex(" "))))
    }

    @Test
    fun analysesSendTheCheckedItems() {
        // Only items checked true are sent, each with its catalogue name.
        assertEquals("""{"analyses":[{"id":2,"name":"Ферритин"}]}""", build("analysis", checked = mapOf(1 to false, 2 to true)))
        fails("Выберите хотя бы один анализ.", build("analysis", checked = mapOf(1 to false)))
    }

    @Test
    fun nutritionIsTextOrMealsWithProductsAndItsPeriod() {
        // Text mode sends the trimmed text with the period.
        assertEquals("""{"text":"Овсянка",$p}""", build("nutrition_plan", text = " Овсянка "))
        fails("Заполните план питания.", build("nutrition_plan", text = " "))
        val lunch = NutMealSel("lunch").also { m ->
            m.items.add(NutItemSel().also { it.name = "Гречка"; it.product = FoodProduct("Гречка", "", 110.0, 4.2, 1.1, 21.3); it.changeGrams("200") })
        }
        // The totals are the product's figures doubled for 200 g: 110.0 gives 220.0 calories, 4.2
        // gives 8.4, 1.1 gives 2.2 and 21.3 gives 42.6; the empty meal is left out and lunch is
        // labelled "Обед".
        assertEquals("""{"mode":"structured",$p,"meals":[{"type":"lunch","label":"Обед","items":""" +
            """[{"name":"Гречка","grams":200.0,"calories":220.0,"protein":8.4,"fat":2.2,"carbs":42.6}]}]}""",
            build("nutrition_plan", mode = "structured", meals = listOf(NutMealSel(), lunch)))
        // A meal with no products counts as an empty plan.
        fails("Добавьте хотя бы один продукт хотя бы в один приём пищи.", build("nutrition_plan", mode = "structured", meals = listOf(NutMealSel())))
    }

    @Test
    fun sportNutritionSendsNamedRows() {
        val creatine = SportRow("Креатин").also { it.dose = "5 г"; it.timing = "после тренировки" }
        // The blank SportRow is dropped, leaving only the named one.
        assertEquals("""{"items":[{"name":"Креатин","dose":"5 г","timing":"после тренировки"}]}""", build("sport_nutrition", sport = listOf(SportRow(), creatine)))
        fails("Добавьте хотя бы одну позицию спортивного питания.", build("sport_nutrition", sport = listOf(SportRow())))
    }

    @Test
    fun stepPlanIsSpecificWeekdaysOrAQuotaOverAPeriod() {
        // Weekdays given as 5, 1 come out sorted as [1,5], and the goal text "8000" becomes a
        // number.
        assertEquals("""{"mode":"specific","daily_goal":8000,"weekdays":[1,5],$p}""", build("step_plan", goal = "8000", days = listOf(5, 1)))
        // Quota mode sends quota_days and the "month" period that build() always supplies.
        assertEquals("""{"mode":"quota","daily_goal":8000,"quota_days":3,"quota_period":"month",$p}""",
            build("step_plan", goal = "8000", steps = "quota", quota = "3"))
        // The goal is checked first, then the period, then the weekdays or quota; a quota of "0"
        // is refused like a missing one.
        fails("Укажите цель по шагам в день.", build("step_plan", days = listOf(1)))
        fails("Укажите период действия плана.", build("step_plan", goal = "8000", days = listOf(1), from = ""))
        fails("Выберите хотя бы один день недели.", build("step_plan", goal = "8000"))
        fails("Укажите количество дней.", build("step_plan", goal = "8000", steps = "quota", quota = "0"))
    }

    @Test
    fun recommendationAndMedicationAreText() {
        for (t in listOf("recommendation", "medication")) {
            // Both types just send the trimmed text, without a period.
            assertEquals("""{"text":"Витамин D"}""", build(t, text = " Витамин D "))
            fails("Заполните текст назначения.", build(t, text = ""))
        }
    }
}
