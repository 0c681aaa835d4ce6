/*
 * Shows the given appointments in a padded lazy list and pairs each card with move and cancel
 * handlers. Both handlers share the caller's scope, snackbar and appointment-list state.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import online.solnevel.specialist.net.Appointment

@Composable
internal fun AppointmentsListContent(
    shown: List<Appointment>,
    scope: CoroutineScope,
    tick: () -> Unit,
    snackbar: SnackbarHostState,
    apptsDelegate: MutableState<List<Appointment>>,
) {
    LazyColumn(contentPadding = PaddingValues(16.dp)) {
        // Items are keyed by id, so remembered state stays with its appointment when the list
        // changes; duplicate ids make LazyColumn throw.
        items(shown.size, key = { shown[it].id }) { index ->
            val a = shown[index]
            // The handler is rebuilt only when the scope, this appointment or tick changes.
            val onMove = remember(scope, a, tick) {
                AppointmentMoveHandler(scope, a, tick, snackbar, apptsDelegate)
            }
            // The cancel handler does not depend on the appointment, so it is keyed on scope
            // alone.
            val onCancel = remember(scope) { AppointmentCancelHandler(scope, snackbar, apptsDelegate) }
            AppointmentCard(a, onMove, onCancel)
            Spacer(Modifier.height(10.dp))
        }
    }
}
