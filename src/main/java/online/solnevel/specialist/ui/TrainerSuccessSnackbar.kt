/*
 * Shows a fixed snackbar saying the trainer recommendation was sent to the client.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTrainerSuccess(snackbar: SnackbarHostState) {
  snackbar.showSnackbar("Рекомендация тренера отправлена клиенту")
}
