package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import online.solnevel.specialist.net.AnalysisItem
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiException
import online.solnevel.specialist.net.Exercise

// Submit step of the new-assignment screen: validates the form, builds the request payload
// and sends it, then reports success or an error message.
fun submit(
    scope: CoroutineScope,
    error: MutableState<String>,
    clientId: MutableState<Int>,
    exercises: SnapshotStateList<ExerciseRow>,
    sports: SnapshotStateList<SportRow>,
    meals: SnapshotStateList<NutMealSel>,
    extraIds: SnapshotStateList<Int>,
    type: MutableState<String>,
    fieldValues: SnapshotStateMap<String, String>,
    extraValues: SnapshotStateMap<String, String>,
    exerciseList: MutableState<List<Exercise>>,
    analysisList: MutableState<List<AnalysisItem>>,
    doneFlags: SnapshotStateMap<Int, Boolean>,
    goal: MutableState<String>,
    duration: MutableState<String>,
    frequency: MutableState<String>,
    intensity: MutableState<String>,
    notes: MutableState<String>,
    plan: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    target: MutableState<String>,
    extra: MutableState<String>,
    busy: MutableState<Boolean>,
    tick: () -> Unit,
    onDone: (Boolean) -> Unit,
    title: MutableState<String>,
    repeatDays: MutableState<Int>,
    dueDate: MutableState<String>
) {
        // Clears any message from a previous attempt.
        error.value = ""
        if (clientId.value == 0) {
            error.value = "Выберите клиента."
            return
        }
        // A null result stops the submit before any request is sent and before busy is set; the
        // error state is passed in with the form.
        val data: JsonObject = buildData(
            exercises, sports, meals, extraIds, type, fieldValues, extraValues, error, exerciseList,
            analysisList, doneFlags, goal, duration, frequency, intensity, notes, plan, startDate, endDate,
            target, extra
        ) ?: return
        // Set before the coroutine starts; the finally block clears it on every outcome.
        busy.value = true
        scope.launch {
            try {
                // These values are read when the coroutine runs, not when submit was called.
                Api.createAssignment(
                    clientId.value, type.value, title.value.trim(), data, repeatDays.value, dueDate.value
                )
                // Reached only if the request returns without throwing, so onDone is only ever
                // called with true here.
                tick()
                onDone(true)
            } catch (e: ApiException) {
                error.value = e.message ?: "Ошибка"
            } catch (e: Exception) {
                // Any non-API exception is reported as a connection failure.
                error.value = "Нет соединения с сервером."
            } finally {
                busy.value = false
            }
        }
    }
