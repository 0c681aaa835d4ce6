/*
 * Shows a confirm button that moves an appointment to the date and time in shared state. It
 * launches Api.apptUpdate in the given scope, then calls onDone on success or writes the error
 * text to errorState.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.Appointment

class MoveAppointmentDialogButton(
    private val timeOk: Boolean,
    private val scope: CoroutineScope,
    private val appointment: Appointment,
    private val onDone: () -> Unit,
    private val dateState: MutableState<String>,
    private val timeState: MutableState<String>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Needs the caller's timeOk flag and a non-blank date; the time text isn't checked here.
        val enabled = timeOk && dateState.value.isNotBlank()
    TextButton(
        onClick = {
            scope.launch {
                runCatching {
                    Api.apptUpdate(appointment.id, dateState.value, timeState.value)
                }
                    .onSuccess { onDone() }
                    .onFailure { error -> errorState.value = error.message ?: "Не получилось" }
                }
        },
        enabled = enabled,
    ) { moveAppointmentConfirmLabel() }
    }
}
