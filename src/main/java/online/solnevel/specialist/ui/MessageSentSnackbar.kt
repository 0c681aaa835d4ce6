/*
 * Shows a snackbar saying how many clients received the message, suspending until it is dismissed.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMessageSent(snackbar: SnackbarHostState, count: Int) {
  snackbar.showSnackbar("Сообщение отправлено $count клиентам")
}
