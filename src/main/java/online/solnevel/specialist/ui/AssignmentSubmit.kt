/*
 * Turns the new-assignment form state into a JSON payload and sends it to the server. submit first
 * checks that a client is chosen, then calls buildAssignmentData. That function branches on the
 * assignment type and validates only the fields the type uses. It either returns a JSON object or
 * writes a message into the shared error state and returns null. Only a non-null payload reaches
 * Api.createAssignment, which runs in a coroutine while the busy flag is set.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import online.solnevel.specialist.net.AnalysisItem
import online.solnevel.specialist.net.Exercise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiException

/**
 * Validates the form for the selected assignment type and builds its payload.
 * On invalid input sets [errorMessage] and returns null.
 */
internal fun buildAssignmentData(
    assignmentType: String,
    nutritionText: String,
    nutritionMode: String,
    nutMeals: List<NutMealSel>,
    periodFrom: String,
    periodTo: String,
    analyses: List<AnalysisItem>,
    analysisChecked: Map<Int, Boolean>,
    exerciseRows: SnapshotStateList<ExerciseRow>,
    cardioMachines: SnapshotStateMap<String, String>,
    cardioMinutes: SnapshotStateMap<String, String>,
    exercises: MutableState<List<Exercise>>,
    sportRows: SnapshotStateList<SportRow>,
    stepsGoalText: MutableState<String>,
    stepsMode: MutableState<String>,
    quotaDaysText: MutableState<String>,
    quotaPeriod: MutableState<String>,
    weekdays: SnapshotStateList<Int>,
    stepsPeriodFrom: MutableState<String>,
    stepsPeriodTo: MutableState<String>,
    errorMessage: MutableState<String>
): JsonObject? {
    // Every branch returns, so the result is whatever the matching branch builds; an unknown type
    // falls to the else branch, which sends only free text.
    when (assignmentType) {
        "nutrition_plan" -> {
            // Any nutrition mode other than "structured" is treated as free text.
            if (nutritionMode == "structured") {
                // Meals with no items are dropped from the payload, and validation fails only when
                // every meal is empty.
                val meals = nutMeals.filter { it.items.isNotEmpty() }
                if (meals.isEmpty()) {
                    errorMessage.value = "Добавьте хотя бы один продукт хотя бы в один приём пищи."
                    return null
                }
                // period_from and period_to are sent as given, without the blank check the step
                // plan applies.
                return buildJsonObject {
                    put("mode", "structured")
                    put("period_from", periodFrom)
                    put("period_to", periodTo)
                    putJsonArray("meals") {
                        meals.forEach { meal ->
                            add(buildJsonObject {
                                put("type", meal.type)
                                put("label", meal.label)
                                putJsonArray("items") {
                                    meal.items.forEach { item ->
                                        add(buildJsonObject {
                                            put("name", item.name.trim())
                                            // Numeric fields that fail to parse become 0.0 instead
                                            // of failing validation, e.g. grams "abc" is sent as
                                            // 0.0; an item's name is trimmed but not checked for
                                            // blankness.
                                            put("grams", item.grams.toDoubleOrNull() ?: 0.0)
                                            put("calories", item.calories.toDoubleOrNull() ?: 0.0)
                                            put("protein", item.protein.toDoubleOrNull() ?: 0.0)
                                            put("fat", item.fat.toDoubleOrNull() ?: 0.0)
                                            put("carbs", item.carbs.toDoubleOrNull() ?: 0.0)
                                        })
                                    }
                                }
                            })
                        }
                    }
                }
            } else {
                if (nutritionText.isBlank()) {
                    errorMessage.value = "Заполните план питания."
                    return null
                }
                return buildJsonObject {
                    // The blank check above guarantees the trimmed text is non-empty.
                    put("text", nutritionText.trim())
                    put("period_from", periodFrom)
                    put("period_to", periodTo)
                }
            }
        }
        "analysis" -> {
            // An analysis counts as selected only when its id maps to true, and ids missing from
            // the map count as unselected. Output order follows the analyses list, not the order
            // in which boxes were checked.
            val selected = analyses.filter { analysisChecked[it.id] == true }
            if (selected.isEmpty()) {
                errorMessage.value = "Выберите хотя бы один анализ."
                return null
            }
            return buildJsonObject { put("analyses", buildJsonArray {
                selected.forEach { add(buildJsonObject { put("id", it.id); put("name", it.name) }) }
            }) }
        }
        "training_plan" -> {
            // Rows with a blank name are ignored entirely, even if sets or reps are filled in.
            val exercisesActive = exerciseRows.filter { it.name.isNotBlank() }
            // Only the "before" and "after" slots exist; a slot is active only when a machine is
            // chosen, and its minutes are ignored otherwise.
            val activeCardio = listOf("before", "after").filter { cardioMachines[it].orEmpty().isNotEmpty() }
            activeCardio.forEach { w ->
                val min = cardioMinutes[w]?.toIntOrNull() ?: 0
                // Minutes that are missing, non-numeric or not positive reject the whole form,
                // e.g. "before" with a machine set and minutes "0" returns null.
                if (min <= 0) {
                    errorMessage.value = "Укажите, сколько минут кардио."
                    return null
                }
            }
            // Either list alone is enough, so a cardio-only or exercise-only plan passes.
            if (exercisesActive.isEmpty() && activeCardio.isEmpty()) {
                errorMessage.value = "Добавьте хотя бы одно упражнение или кардио."
                return null
            }
            return buildJsonObject {
                putJsonArray("exercises") {
                    exercisesActive.forEach { row ->
                        val found = exercises.value.firstOrNull { it.name.trim().equals(row.name.trim(), ignoreCase = true) }
                        // The row is matched to the catalogue by trimmed, case-insensitive name
                        // and the first match wins; with no match the exercise is sent without
                        // exercise_id or video_url.
                        add(buildJsonObject {
                            // sets, reps and weight are sent as trimmed strings with no numeric
                            // check, and rest_seconds is passed through unchanged.
                            put("name", row.name.trim()); put("sets", row.sets.trim()); put("reps", row.reps.trim())
                            put("weight", row.weight.trim()); put("rest_seconds", row.restSeconds); put("note", row.note.trim())
                            if (found != null) {
                                put("exercise_id", found.id)
                                if (found.video_url.isNotBlank()) put("video_url", found.video_url)
                            }
                        })
                    }
                }
                putJsonArray("cardio") {
                    activeCardio.forEach { w ->
                        add(buildJsonObject {
                            put("when", w)
                            put("machine", cardioMachines[w].orEmpty())
                            // Minutes were already checked for active slots, so the 0 fallback is
                            // not reached here.
                            put("minutes", cardioMinutes[w]?.toIntOrNull() ?: 0)
                        })
                    }
                }
            }
        }
        "sport_nutrition" -> {
            // Rows are kept by name alone; dose and timing may be empty.
            val items = sportRows.filter { it.name.isNotBlank() }
            if (items.isEmpty()) {
                errorMessage.value = "Добавьте хотя бы одну позицию спортивного питания."
                return null
            }
            return buildJsonObject {
                putJsonArray("items") {
                    items.forEach { add(buildJsonObject { put("name", it.name.trim()); put("dose", it.dose.trim()); put("timing", it.timing.trim()) }) }
                }
            }
        }
        "step_plan" -> {
            // The goal must parse as a positive integer, e.g. "8000" passes while "8 000" or "0"
            // fail.
            val goal = stepsGoalText.value.toIntOrNull()
            if (goal == null || goal <= 0) {
                errorMessage.value = "Укажите цель по шагам в день."
                return null
            }
            // Both period bounds must be non-blank; their format is not checked here.
            if (stepsPeriodFrom.value.isBlank() || stepsPeriodTo.value.isBlank()) {
                errorMessage.value = "Укажите период действия плана."
                return null
            }
            // Any mode other than "quota" is sent as "specific".
            if (stepsMode.value == "quota") {
                val days = quotaDaysText.value.toIntOrNull()
                if (days == null || days <= 0) {
                    errorMessage.value = "Укажите количество дней."
                    return null
                }
                return buildJsonObject {
                    put("mode", "quota"); put("daily_goal", goal); put("quota_days", days)
                    // quotaPeriod is sent without validation.
                    put("quota_period", quotaPeriod.value)
                    put("period_from", stepsPeriodFrom.value)
                    put("period_to", stepsPeriodTo.value)
                }
            } else {
                if (weekdays.isEmpty()) {
                    errorMessage.value = "Выберите хотя бы один день недели."
                    return null
                }
                return buildJsonObject {
                    put("mode", "specific"); put("daily_goal", goal)
                    // Weekdays are sorted before sending, so the order in which days were picked
                    // does not matter.
                    putJsonArray("weekdays") { weekdays.sorted().forEach { add(it) } }
                    put("period_from", stepsPeriodFrom.value)
                    put("period_to", stepsPeriodTo.value)
                }
            }
        }
        else -> {
            // Other types reuse the nutrition text field as the assignment text.
            if (nutritionText.isBlank()) {
                errorMessage.value = "Заполните текст назначения."
                return null
            }
            return buildJsonObject { put("text", nutritionText.trim()) }
        }
    }
}

// Submit step of the new-assignment screen: validates the form, builds the request payload
// and sends it, then reports success or an error message.
internal fun submit(
    scope: CoroutineScope,
    error: MutableState<String>,
    clientId: MutableState<Int>,
    exerciseRows: SnapshotStateList<ExerciseRow>,
    sports: SnapshotStateList<SportRow>,
    meals: SnapshotStateList<NutMealSel>,
    weekdays: SnapshotStateList<Int>,
    type: MutableState<String>,
    cardioMachines: SnapshotStateMap<String, String>,
    cardioMinutes: SnapshotStateMap<String, String>,
    exerciseCatalog: MutableState<List<Exercise>>,
    analysisList: MutableState<List<AnalysisItem>>,
    analysisChecked: SnapshotStateMap<Int, Boolean>,
    stepsGoal: MutableState<String>,
    nutMode: MutableState<String>,
    stepsMode: MutableState<String>,
    quotaDays: MutableState<String>,
    quotaPeriod: MutableState<String>,
    nutritionText: MutableState<String>,
    nutFrom: MutableState<String>,
    nutTo: MutableState<String>,
    stepsFrom: MutableState<String>,
    stepsTo: MutableState<String>,
    busy: MutableState<Boolean>,
    tick: () -> Unit,
    onDone: (Boolean) -> Unit,
    title: MutableState<String>,
    repeatDays: MutableState<Int>,
    dueDate: MutableState<String>
) {
        // The message is cleared at the start of each attempt and set again by whichever check or
        // request fails.
        error.value = ""
        // A client id of 0 is rejected before any payload is built.
        if (clientId.value == 0) {
            error.value = "Выберите клиента."
            return
        }
        // On invalid input buildAssignmentData has already written the message into error, so this
        // returns without sending a request.
        val data: JsonObject = buildAssignmentData(
            type.value, nutritionText.value, nutMode.value, meals, nutFrom.value, nutTo.value, analysisList.value,
            analysisChecked, exerciseRows, cardioMachines, cardioMinutes, exerciseCatalog, sports, stepsGoal, stepsMode, quotaDays,
            quotaPeriod, weekdays, stepsFrom, stepsTo, error
        ) ?: return
        // busy is set before launching and reset in finally, so it clears after success and after
        // both kinds of failure.
        busy.value = true
        scope.launch {
            try {
                // clientId, type, title and the other states are read when the coroutine runs, not
                // when submit was called; title is trimmed, while repeatDays and dueDate pass
                // unchecked.
                Api.createAssignment(
                    clientId.value, type.value, title.value.trim(), data, repeatDays.value, dueDate.value
                )
                // tick and onDone(true) run only after the request returns without throwing.
                tick()
                onDone(true)
            } catch (e: ApiException) {
                // ApiException is caught first so that its own message is shown; any other
                // exception is reported as a lost connection.
                error.value = e.message ?: "Ошибка"
            } catch (e: Exception) {
                error.value = "Нет соединения с сервером."
            } finally {
                busy.value = false
            }
        }
    }
