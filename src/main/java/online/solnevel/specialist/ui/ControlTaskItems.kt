/*
 * Renders one control task of a lazy list as a row whose two actions call the CRM API in scope,
 * then reload tasks for cid.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ControlTask

internal class ControlTaskItems(
    private val list: List<ControlTask>,
    private val scope: CoroutineScope,
    private val cid: Int,
    private val tasks: MutableState<List<ControlTask>>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index is read by position in list, so it must be within bounds.
        val t = list[index]
        ControlTaskRow(
            t,
            false,
            remember(scope, t, cid) { { scope.launch { runCatching { ApiCrm.doneControl(t.id) }; reload(cid, tasks) } } },
            remember(scope, t, cid) { { scope.launch { runCatching { ApiCrm.deleteControl(t.id) }; reload(cid, tasks) } } }
        )
    }
}
