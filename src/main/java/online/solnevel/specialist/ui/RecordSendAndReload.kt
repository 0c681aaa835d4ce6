package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState

import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.MedicalRecord

internal class RecordSendAndReload(
    private val record: MedicalRecord,
    private val errorState: MutableState<String>,
    private val clientId: Int,
    private val recordsState: MutableState<List<MedicalRecord>>
) {
    suspend fun run() {
        // A failed send only sets the error text, and an exception without a message gets a fixed
        // fallback so the error is never blank.
        runCatching { ApiCrm.sendRecord(record.id) }
            .onFailure { e ->
                errorState.value = e.message ?: "Не удалось отправить"
            }

        // Reload the list whether or not sending succeeded
        reloadRecords(clientId, recordsState, errorState)
    }
}
