package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState

import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.MedicalRecord

internal class RecordSendAndReload(
    private val record: MedicalRecord,
    private val errorState: MutableState<String?>,
    private val clientId: Int,
    private val recordsState: MutableState<List<MedicalRecord>>
) {
    suspend fun run() {
        // A failed send only sets the error text, and an exception without a message gets a fixed
        // fallback so the error is never blank.
        val sent = runCatching { ApiCrm.sendRecord(record.id) }

        // Reload the list whether or not sending succeeded; the send error is set after it, so the
        // reload does not clear it.
        reloadRecordsTab(clientId, recordsState, errorState)
        sent.onFailure { e -> errorState.value = e.message ?: "Не удалось отправить" }
    }
}
