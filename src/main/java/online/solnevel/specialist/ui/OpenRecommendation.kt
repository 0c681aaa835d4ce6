/*
 * Marks a client as the recommendation target, clears any earlier options, then loads that
 * client's options in a coroutine.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.RecommendOptions

private fun openRecommendation(row: ClientRow, scope: CoroutineScope, recommendTarget: MutableState<ClientRow?>, recommendOpts: MutableState<RecommendOptions?>) {
    recommendTarget.value = row
    // While the request is pending, readers see null rather than options left over from a previous
    // client.
    recommendOpts.value = null
    scope.launch {
        val opts = runCatching { Api.recommendOptions(row.id) }.getOrNull()
        // Fall back to default options when loading fails
        recommendOpts.value = opts ?: RecommendOptions()
    }
}
