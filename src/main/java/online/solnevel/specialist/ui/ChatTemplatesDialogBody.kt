/*
 * Renders the body of a chat-templates dialog: a header with a close button, then a spinner, an
 * empty-state hint or a scrollable template list, and finally an input row for adding a template.
 * The caller owns loading, templates and newText as MutableState; this composable reads them to
 * choose what to show and writes newText on each keystroke. Picking a template passes only its
 * text to onPick. Adding launches addChatTemplateAndReload in the caller's scope, passing the
 * templates state.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ChatTemplate

@Composable
internal fun ChatTemplatesDialogBody(
    onPick: (String) -> Unit,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    loading: MutableState<Boolean>,
    templates: MutableState<List<ChatTemplate>>,
    newText: MutableState<String>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Шаблоны ответов", fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) {
                Icon(Icons.Outlined.Close, contentDescription = "Закрыть")
            }
        }
        Spacer(Modifier.height(10.dp))
        // Loading takes precedence, so neither the empty hint nor the list appears while it is
        // true.
        if (loading.value) {
            Box(modifier = Modifier.fillMaxWidth().padding(20.dp),
                contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            if (templates.value.isEmpty()) {
                Text(text = "Шаблонов пока нет — добавьте первый ниже.",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.outline)
            } else {
                val items: List<ChatTemplate> = templates.value
                // Weight lets the list fill the leftover height, keeping the input row below it on
                // screen.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Each item's pick forwards only the template's text to onPick.
                    chatTemplateItems(items, { onPick(it.text) }, scope, templates)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            OutlinedTextField(value = newText.value, onValueChange = { newText.value = it },
                modifier = Modifier.weight(1f),
                maxLines = 3, placeholder =
                    {
                        Text(text = "Текст нового шаблона")
                    })
            Spacer(Modifier.width(8.dp))
            // The trimmed text is captured before the field is cleared, so the coroutine uses that
            // value. Clearing also makes the field blank, which disables the button until new text
            // is typed. For example, "  hi " is saved as "hi", while "   " leaves the button
            // disabled.
            IconButton(onClick = {
                val text = newText.value.trim()
                newText.value = ""
                scope.launch { addChatTemplateAndReload(text, templates) }
            }, enabled = !newText.value.isBlank()) {
                Icon(Icons.Outlined.Add, contentDescription = "Добавить")
            }
        }
    }
}
