/*
 * Saves the license form by sending each LICENSE_FIELDS key with its trimmed value plus the
 * license role. It then refills the form from the reply and reports the outcome.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.LicenseInfo

suspend fun submitLicense(
    values: SnapshotStateMap<String, String>,
    info: MutableState<LicenseInfo?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Missing keys are sent as empty strings. license_role is appended untrimmed and overrides
        // any same key from LICENSE_FIELDS.
        ApiCrm.saveLicense(
            LICENSE_FIELDS.associate { (key, _) ->
                key to values[key].orEmpty().trim()
            } + ("license_role" to values["license_role"].orEmpty())
        )
    }.onSuccess {
        fillLicenseFields(values, info, it)
        message.value = "Сохранено. Ожидает подтверждения администратором."
    }.onFailure { error ->
        message.value = error.message ?: "Не удалось сохранить"
    }
    busy.value = false
}
