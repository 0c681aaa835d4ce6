/*
 * Draws the bottom input bar of a group chat as one row: a photo button, a multiline text field
 * and a send button. Text edits go straight into input. The photo button only sets showPhotoSheet,
 * and the send button passes the shared state holders to sendGroupMessage for groupId. Both
 * buttons enable or disable themselves from shared state: the photo button is off while
 * sendingPhoto is true, and the send button is off while the text is blank.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.specialist.net.GroupMessage

private class GroupChatScreenContent(
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val showPhotoSheet: MutableState<Boolean>,
    private val sendingPhoto: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val messages: MutableState<List<GroupMessage>>,
    private val snackbar: SnackbarHostState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(10.dp).navigationBarsPadding().imePadding(),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom,
        ) {
            IconButton(
                onClick = { showPhotoSheet.value = true }, enabled = !sendingPhoto.value,
            ) {
                // While sendingPhoto is true, a small progress indicator replaces the icon, and
                // the disabled button stops the sheet from being opened again.
                if (sendingPhoto.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.Default.AddAPhoto, contentDescription = "Фото")
            }
            OutlinedTextField(
                input.value, onValueChange = { input.value = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Сообщение в группу") }, maxLines = 4, shape = RoundedCornerShape(22.dp),
            )
            Spacer(Modifier.width(8.dp))
            // Whitespace-only text counts as blank, so input of "   " keeps the send button
            // disabled.
            val canSend = input.value.isNotBlank()
            // The lambda is rebuilt only when scope or groupId changes. It passes the MutableState
            // holders themselves rather than their values, so each click works with the state as
            // it is at click time, not at composition.
            val doSend = remember(scope, groupId) { { sendGroupMessage(scope, input, groupId, messages, snackbar) } }
            FilledIconButton(
                onClick = doSend, modifier = Modifier.size(52.dp), enabled = canSend,
            ) { Icon(Icons.Default.Send, contentDescription = "Отправить") }
        }
    }
}
