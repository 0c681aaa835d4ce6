package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.AssignmentRow

internal suspend fun deleteAssignmentAction(
    row: AssignmentRow,
    snackbar: SnackbarHostState,
    list: MutableState<List<AssignmentRow>>,
) {
    try {
        Api.deleteAssignment(row.id)
        // Reached only if the delete did not throw.
        plansScreenReload(list)
        snackbar.showSnackbar("Назначение удалено")
    } catch (e: Exception) {
        // Any delete or reload failure lands here; a null message falls back to the generic text.
        snackbar.showSnackbar(e.message ?: "Ошибка")
    }
}
