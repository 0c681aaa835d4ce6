/*
 * Shows the exception's message in a snackbar, or fixed text when the message is null.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun trainerRecommendFailedSnackbar(snackbar: SnackbarHostState, e: Throwable) {
    snackbar.showSnackbar(e.message ?: "Не удалось отправить")
}
