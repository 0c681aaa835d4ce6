/*
 * Shows a snackbar saying the doctor's recommendation was sent to the client.
 */
package online.solnevel.specialist.ui

private suspend fun RecommendSentSnackbar.show() {
    snackbar.showSnackbar("Рекомендация врача отправлена клиенту")
}
