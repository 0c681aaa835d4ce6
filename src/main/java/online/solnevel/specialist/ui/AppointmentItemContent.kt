/*
 * Shows one appointment of a lazy list as a card plus 10 dp of spacing, and gives the card a
 * callback that sends a status action for it. The callback posts the action, refetches the full
 * list into the shared state so every row redraws, then reports the result in a snackbar.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.Appointment

@Composable
internal fun LazyItemScope.AppointmentItemContent(
    index: Int,
    items: List<Appointment>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    apptsState: MutableState<List<Appointment>>,
) {
    val appointment = items[index]
    // Keyed on scope and appointment, so the lambda is rebuilt whenever the row receives a
    // different appointment object.
    val setStatus: (String) -> Unit = remember(scope, appointment) {
        { newStatus: String ->
            scope.launch {
                try {
                    Api.apptAction(appointment.id, newStatus)
                    reloadAppointments(apptsState)
                    // Any action other than confirm is announced as cancelled.
                    snackbar.showSnackbar(
                        if (newStatus == "confirm") "Запись подтверждена"
                        else "Запись отменена"
                    )
                } catch (e: Exception) {
                    // Reached if either the action or the reload throws; a null message falls back
                    // to a generic text.
                    snackbar.showSnackbar(e.message ?: "Ошибка")
                }
            }
        }
    }
    AppointmentCard(appointment, setStatus)
    Spacer(Modifier.height(10.dp))
}

private suspend fun reloadAppointments(appts: MutableState<List<Appointment>>) {
    appts.value = Api.appointments()
}
