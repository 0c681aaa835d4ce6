/*
 * Fetches recommendation options for a client row and publishes them into Compose state.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.RecommendOptions

internal suspend fun loadRecommendOptions(
    row: ClientRow,
    state: MutableState<RecommendOptions?>,
) {
    val options = runCatching { Api.recommendOptions(row.id) }.getOrNull()
    // A failed call or null result yields default options, so the state is non-null once loading
    // finishes.
    state.value = options ?: RecommendOptions()
}
