package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.MedicalRecord

/** Свежий список документов пациента для вкладки «Записи». */
suspend fun reloadRecordsTab(
    cid: Int,
    recs: MutableState<List<MedicalRecord>>,
    error: MutableState<String?>,
) {
    // Runs in the caller's coroutine and passes all three arguments through unchanged.
    recordsTabViewReload(cid, recs, error)
}
