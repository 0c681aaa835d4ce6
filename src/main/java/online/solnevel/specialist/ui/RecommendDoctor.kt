/*
 * Requests a doctor recommendation for one client, reports the promo code or the error in a
 * snackbar, then clears the busy flag and target.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ClientRow

internal suspend fun recommendDoctor(
    client: ClientRow,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    recommendBusy: MutableState<Boolean>,
    recommendTarget: MutableState<ClientRow?>,
) {
    // Snackbars are launched in scope, so the reset below runs without waiting for them; a blank
    // promo code shows as a dash.
    runCatching { Api.recommendSpecialist(client.id, "doctor") }
        .onSuccess { r -> scope.launch { snackbar.showSnackbar("Врач: промокод ${r.promo_code.ifBlank { "—" }}") } }
        .onFailure { e -> scope.launch { showSpecialistError(snackbar, e) } }
    recommendBusy.value = false
    recommendTarget.value = null
}
