/*
 * Renders one overdue control task in a lazy list as a row flagged overdue, followed by a text
 * button that opens the client's card. Marking the row done calls ApiCrm and then reloads the
 * shared task state in the coroutine scope the caller supplies, outside composition.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ControlTask

@Composable
fun LazyItemScope.OverdueTaskItem(
    index: Int,
    overdue: List<ControlTask>,
    onOpenClient: (Int, String) -> Unit,
    scope: CoroutineScope,
    tasks: MutableState<List<ControlTask>?>,
    reload: suspend (MutableState<List<ControlTask>?>) -> Unit
) {
    // The index must lie within overdue, or this throws.
    val control = overdue[index]
    Box {
        ControlTaskRow(
            control,
            isOverdue = true,
            onDone = {
                scope.launch {
                    // runCatching swallows any failure here, so the reload still runs and the list
                    // shows whatever the server now holds.
                    runCatching { ApiCrm.doneControl(control.id) }
                    reload(tasks)
                }
            },
            null
        )
    }
    TextButton(
        onClick = {
            onOpenClient(
                control.client_id,
                control.client_name
            )
        },
        contentPadding = PaddingValues(0.dp)
    ) {
        Text("Открыть карту: ${control.client_name}", fontSize = 12.sp)
    }
}
