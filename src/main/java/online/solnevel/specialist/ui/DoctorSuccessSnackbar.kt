/*
 * Shows a Russian snackbar confirming that the doctor's recommendation reached the client.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so callers launch it separately.
 */
internal suspend fun showDoctorSuccess(snackbar: SnackbarHostState) {
  snackbar.showSnackbar("Рекомендация врача отправлена клиенту")
}
