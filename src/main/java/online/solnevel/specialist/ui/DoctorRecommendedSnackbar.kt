/*
 * Shows a fixed Russian snackbar saying the doctor's recommendation was sent to the client.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so callers wait here.
 */
internal suspend fun showDoctorRecommendedSnackbar(
    snackbar: SnackbarHostState,
) {
    snackbar.showSnackbar("Рекомендация врача отправлена клиенту")
}
