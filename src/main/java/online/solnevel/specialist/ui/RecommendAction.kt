/*
 * Click handler that marks a row as the recommendation target and loads its options in the given
 * coroutine scope.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.RecommendOptions

internal class RecommendAction(
    private val row: ClientRow,
    private val scope: CoroutineScope,
    private val recommendTarget: MutableState<ClientRow?>,
    private val recommendOpts: MutableState<RecommendOptions?>
) : () -> Unit {
    override fun invoke() {
        recommendTarget.value = row
        // Cleared before launching so options from an earlier row are not shown; null means
        // loading until the load sets a value.
        recommendOpts.value = null
        scope.launch { loadRecommendOptions(row, recommendOpts) }
    }
}
