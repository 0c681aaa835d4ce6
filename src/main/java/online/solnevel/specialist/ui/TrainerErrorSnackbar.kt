/*
 * Reports a failure in a snackbar, using the throwable's message or fixed text if null.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTrainerError(snackbar: SnackbarHostState, e: Throwable) {
  snackbar.showSnackbar(e.message ?: "Не удалось отправить")
}
