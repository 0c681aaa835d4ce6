package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.AssignmentRow

private fun plansRows(s: MutableState<List<AssignmentRow>>) = s.value

private fun plansFlag(s: MutableState<Boolean>) = s.value

private fun setPlansFlag(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun selectedRow(s: MutableState<AssignmentRow?>) = s.value

private suspend fun reload(state: MutableState<List<AssignmentRow>>) {
    runCatching { setAssignmentRows(state, Api.assignments()) }
}

/** One-line preview of an assignment payload for the list, by assignment_type. */
private fun assignmentSummary(a: AssignmentRow): String = runCatching {
    when (a.assignment_type) {
        "training_plan" -> {
            val ex = a.data["exercises"]?.jsonArray?.size ?: 0
            val cardio = a.data["cardio"]?.jsonArray?.size ?: 0
            "Упражнений: $ex" + if (cardio > 0) " · кардио" else ""
        }
        "nutrition_plan" -> a.data["text"]?.toString()?.trim(*charArrayOf())?.take(120) ?: ""
        "step_plan" -> runCatching { a.data["daily_goal"]?.jsonPrimitive?.content }.getOrNull()
            ?.let { "$it шагов в день" } ?: ""
        "sport_nutrition" -> {
            val items = a.data["items"]?.jsonArray ?: return@runCatching ""
            items.mapNotNull { runCatching { it.jsonObject["name"]?.jsonPrimitive?.content }.getOrNull() }
                .joinToString(", ")
        }
        "analysis" -> "Анализов: " + (a.data["analyses"]?.jsonArray?.size ?: return@runCatching "")
        else -> a.data["text"]?.toString()?.trim(*charArrayOf())?.take(120) ?: ""
    }
}.getOrDefault("")
