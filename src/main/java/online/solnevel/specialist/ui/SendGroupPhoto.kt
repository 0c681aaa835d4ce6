/*
 * Uploads a picked photo to a group, appends the returned message to the shared list, reports
 * failures in the snackbar, and always clears the sending flag.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.GroupMessage

private suspend fun sendGroupPhoto(
    groupId: Int,
    photo: PickedPhoto,
    messages: MutableState<List<GroupMessage>>,
    snackbar: androidx.compose.material3.SnackbarHostState,
    sendingPhoto: MutableState<Boolean>,
) {
    runCatching {
        val m = Api.sendGroupPhoto(groupId = groupId,
            bytes = photo.bytes,
            fileName = photo.fileName)

        // The id check keeps a message that is already in the list from being added twice.
        if (messages.value.none { it.id == m.id }) messages.value = messages.value + m
    }.onFailure { snackbar.showSnackbar(it.message ?: "Не удалось отправить фото") }
    sendingPhoto.value = false
}
