package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.AssignmentRow

internal suspend fun deleteAssignmentAction(
    row: AssignmentRow,
    snackbar: SnackbarHostState,
    setList: (List<AssignmentRow>) -> Unit,
    list: List<AssignmentRow>,
) {
    try {
        Api.deleteAssignment(row.id)
        // Reached only if the delete did not throw; the row leaves the list it was called with.
        setList(list.filter { it.id != row.id })
        snackbar.showSnackbar("Назначение удалено")
    } catch (e: Exception) {
        // Any delete failure lands here; a null message falls back to the generic text.
        snackbar.showSnackbar(e.message ?: "Ошибка")
    }
}
