package online.solnevel.specialist.ui

import androidx.compose.material3.SnackbarHostState

/** Показывает снекбар «Сообщение отправлено N клиентам». */
internal suspend fun showClientsSentSnackbar(snackbar: SnackbarHostState, sentCount: Int) {
    // The count is inserted as given; zero still shows the message.
    snackbar.showSnackbar("Сообщение отправлено $sentCount клиентам")
}
