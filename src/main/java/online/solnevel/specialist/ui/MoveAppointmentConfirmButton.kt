/*
 * Renders a save button that sends the appointment's new date, time and, for trainings, end time
 * through Api.apptUpdate in a coroutine. On success it calls onDone, and on failure it writes the
 * message into error. The caller owns all four states.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.Appointment

/** Кнопка подтверждения переноса. */
@Composable
internal fun MoveAppointmentConfirmButton(
    timeOk: Boolean,
    scope: CoroutineScope,
    appointment: Appointment,
    onDone: () -> Unit,
    date: MutableState<String>,
    time: MutableState<String>,
    end: MutableState<String>,
    error: MutableState<String>,
) {
    // A blank time does not disable the button, because time is sent as null when it is blank.
    val enabled = timeOk && date.value.isNotBlank()
    // The lambda reads the state values when it is clicked, so typing does not rebuild it.
    val onClick: () -> Unit = remember(scope, appointment, onDone) {
        {
            scope.launch {
                runCatching {
                    Api.apptUpdate(
                        appointment.id,
                        date.value,
                        time.value.takeIf { it.isNotBlank() },
                        // Время окончания передаётся только для тренировок
                        if (appointment.service_type == "training") {
                            // A blank end time is sent as null rather than as an empty string.
                            end.value.takeIf { it.isNotBlank() }
                        } else {
                            null
                        },
                    )
                }.onSuccess { onDone() }
                    .onFailure {
                        // An exception without a message falls back to a fixed text.
                        error.value = it.message ?: "Не получилось"
                    }
            }
        }
    }
    TextButton(
        onClick = onClick,
        enabled = enabled,
    ) { moveAppointmentConfirmLabel() }
}

@Composable
internal fun moveAppointmentConfirmLabel() = Text("Сохранить")
