/*
 * Renders one planned control task as a row not flagged overdue and without a client-card button.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ControlTask

@Composable
fun LazyItemScope.PlannedTaskItem(
    index: Int,
    planned: List<ControlTask>,
    scope: CoroutineScope,
    tasks: MutableState<List<ControlTask>?>,
    reload: suspend (MutableState<List<ControlTask>?>) -> Unit
) {
    val control = planned[index]
    ControlTaskRow(
        control,
        isOverdue = false,
        onDone = {
            scope.launch {
                // Marks the task done on the server, ignoring failures, so the next line always
                // refreshes the shared task list.
                runCatching { ApiCrm.doneControl(control.id) }
                reload(tasks)
            }
        },
        null
    )
}
