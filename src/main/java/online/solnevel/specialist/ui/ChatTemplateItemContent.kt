/*
 * Renders chat templates as rows in a lazy list. Each row holds a pickable text and a delete
 * button. A delete runs in the caller's scope, ignores request failures and then refreshes the
 * shared templates state, which recomposes the list.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ChatTemplate

// One row per template: tapping the text picks it, the icon button removes it and reloads the list.
internal fun LazyListScope.chatTemplateItems(
    items: List<ChatTemplate>,
    onPick: (ChatTemplate) -> Unit,
    scope: CoroutineScope,
    templates: MutableState<List<ChatTemplate>>,
) {
    // Rows are addressed by their index into items. No key is passed, so Compose ties row state to
    // position, and each row's content type comes from a per-index lookup.
    items(
        count = items.size,
        contentType = ChatTemplatesContentTypeLookup(ChatTemplatesNoContentType, items),
    ) { index ->
        val template = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text the width left after the icon button, so long templates
            // wrap instead of pushing the button off the row.
            Text(
                text = template.text,
                fontSize = 13.sp,
                modifier = Modifier
                    .weight(1f)
                    .clickable { onPick(template) },
            )
            IconButton(onClick = {
                scope.launch {
                    // A failed delete is swallowed so the reload below still runs.
                    runCatching { Api.deleteChatTemplate(template.id) }
                    reloadChatTemplates(templates)
                }
            }) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
