/*
 * Sends one trimmed text to all ids in a single call, passing the server's sent count to onSent or
 * storing the failure message in error.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.Api

internal class BulkMessageSender(
    private val ids: List<Int>,
    private val onSent: (Int) -> Unit,
    private val text: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun send() {
        try {
            val result = Api.bulkMessage(ids, text.value.trim())
            onSent(result.sent)
        } catch (e: Exception) {
            error.value = e.message ?: "Не удалось отправить"
        } finally {
            // Cleared in finally so busy resets after both success and failure.
            busy.value = false
        }
    }
}
