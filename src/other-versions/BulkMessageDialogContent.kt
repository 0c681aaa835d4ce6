/*
 * Renders the body of a dialog that sends one text to many clients: a header with a close button,
 * select-all and clear-all buttons, a checklist of clients, the message field, an error line and a
 * send button. All state lives in the caller's selection map and MutableStates, so this composable
 * only reads and writes them. Sending launches a coroutine in the given scope that messages each
 * chosen id in turn, then clears the text and calls tick and onSent, or shows an error; busy is
 * set for the whole run.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ClientRow

@Composable
private fun BulkMessageDialogContent(
    clients: List<ClientRow>,
    selected: SnapshotStateMap<Int, Boolean>,
    scope: CoroutineScope,
    tick: () -> Unit,
    onSent: (Int) -> Unit,
    onDismiss: () -> Unit,
    text: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Рассылка сообщения", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, contentDescription = null) }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only ids in the current clients list are written, so map entries for other ids keep
            // their old value and still count toward canSend and the send.
            TextButton(onClick = { clients.forEach { c -> selected[c.id] = true } }) { Text("Выбрать всех") }
            TextButton(onClick = { clients.forEach { c -> selected[c.id] = false } }) { Text("Снять всех") }
        }
        // weight with fill = false lets the list shrink to its rows but never push the message
        // field and button off the dialog when there are many clients.
        LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
            items(clients, key = { it.id }) { c ->
                BulkClientCheckRow(c = c, checked = selected[c.id] == true, onCheckedChange = { checked -> selected[c.id] = checked })
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Сообщение") }, minLines = 3)
        if (error.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(14.dp))
        // Sending needs all three: with busy false, text "  " and one checked client the button
        // stays disabled, and after clear-all every entry is false so any() fails too.
        val canSend = !busy.value && text.value.isNotBlank() && selected.values.any { it }
        // The recipient ids and the text are copied when clicked, so toggling checkboxes or editing
        // the text during a send does not change who receives it or what they get.
        Button(
            onClick = {
                val ids = selected.filterValues { it }.keys.toList()
                val message = text.value.trim()
                busy.value = true
                error.value = ""
                scope.launch {
                    try {
                        // Ids are sent one by one and the first exception stops the loop, so
                        // earlier recipients already have the message while the text stays in the
                        // field; sending again goes to every selected id.
                        for (id in ids) {
                            api.sendSessionMessage(id, message)
                        }
                        text.value = ""
                        tick()
                        onSent(ids.size)
                    } catch (ignored: Throwable) {
                        error.value = "Не получилось отправить рассылку"
                    } finally {
                        // Runs on success and failure alike, so the button becomes enabled again
                        // either way.
                        busy.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSend,
            colors = ButtonDefaults.buttonColors(containerColor = green)
        ) {
            // Counts the live map, so during a send it may differ from the number of ids being
            // sent.
            val n = selected.values.count { it }
            Text(if (busy.value) "Отправляю..." else "Отправить $n", fontWeight = FontWeight.Bold)
        }
    }
}
