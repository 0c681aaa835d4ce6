/*
 * Draws the icon for attaching a photo, swapped for a small spinner while a photo is being sent.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun GroupChatAttachIcon(sendingPhoto: MutableState<Boolean>) {
    // Reading sendingPhoto here redraws the slot when sending starts or ends; both states use the
    // same tint, and the spinner is fixed at 20 dp.
    if (sendingPhoto.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Green)
    } else {
        Icon(Icons.Filled.AttachFile, contentDescription = "Прикрепить фото", tint = Green)
    }
}
