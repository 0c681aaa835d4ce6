/*
 * Shows a failed request's message in the given snackbar, using a fixed fallback text when the
 * throwable has no message; the call suspends until the snackbar is dismissed.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showRequestErrorSnackbar(
    snackbar: SnackbarHostState,
    e: Throwable,
) {
    snackbar.showSnackbar(e.message ?: "Не удалось отправить")
}
