/*
 * Uploads a user-picked file as the license extract, then fetches ApiCrm.license() and passes that
 * result to fillLicenseFields; either outcome sets a status message and clears busy.
 */
package online.solnevel.specialist.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.LicenseInfo

suspend fun pickLicenseExtract(
    ctx: Context,
    uri: Uri,
    values: SnapshotStateMap<String, String>,
    info: MutableState<LicenseInfo?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // When the resolver reports no type, the file is treated as a PDF.
        val mime = ctx.contentResolver.getType(uri) ?: "application/pdf"
        val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // Only types containing "pdf" get the .pdf name, so image/png is sent as vypiska.jpg.
        Api.uploadLicenseExtract(bytes, if (mime.contains("pdf")) "vypiska.pdf" else "vypiska.jpg", mime)
        ApiCrm.license()
    }.onSuccess {
        fillLicenseFields(values, info, it)
        message.value = "Выписка загружена. Администратор сверит её заново."
    }.onFailure { error ->
        message.value = error.message ?: "Не удалось загрузить"
    }
    // This line runs after both outcomes, because runCatching absorbs the upload errors.
    busy.value = false
}
