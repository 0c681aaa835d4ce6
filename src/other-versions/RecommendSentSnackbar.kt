package online.solnevel.specialist.ui

/**
 * `showSnackbar` suspends until the snackbar is dismissed or times out.
 */
private suspend operator fun RecommendSentSnackbar.show() {
    snackbar.showSnackbar("Рекомендация врача отправлена клиенту")
}
