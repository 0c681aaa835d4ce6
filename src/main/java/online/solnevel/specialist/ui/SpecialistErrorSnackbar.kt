/*
 * Shows the throwable's message in a snackbar, or fixed fallback text when the message is null.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSpecialistError(snackbar: SnackbarHostState, e: Throwable) {
  snackbar.showSnackbar(e.message ?: "Не удалось отправить")
}
