package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ControlTask

internal suspend fun createControlAndReload(
    cid: Int, due: MutableState<String>, type: MutableState<String>, title: MutableState<String>,
    comment: MutableState<String>, adding: MutableState<Boolean>, tasks: MutableState<List<ControlTask>>, error: MutableState<String>
) {
    // Only title and comment are trimmed. On failure the form stays open and shows the exception
    // message, or "Ошибка" when it has none. The list reloads before the form closes: closing
    // cancels the form's scope this runs in.
    runCatching { ApiCrm.createControl(cid, due.value, type.value, title.value.trim(), comment.value.trim()) }
        .onSuccess { reload(cid, tasks); adding.value = false }
        .onFailure { error.value = it.message ?: "Ошибка" }
}
