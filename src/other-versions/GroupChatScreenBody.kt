/*
 * Renders the group chat body in one of three forms: a skeleton while loading, an empty-state
 * prompt when there are no messages, or otherwise a lazy message list. Each message becomes a
 * voice bubble, a tappable photo card or a text bubble, depending on its type and attachment.
 * Tapping a photo writes its URL into openPhoto for the caller to read. The caller supplies
 * listState, so it controls scrolling.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import online.solnevel.specialist.net.GroupMessage

@Composable
private fun GroupChatScreenBody(
    listState: androidx.compose.foundation.lazy.LazyListState,
    loading: Boolean,
    messages: List<GroupMessage>,
    myId: Int?,
    openPhoto: MutableState<String?>,
    pad: androidx.compose.foundation.layout.PaddingValues,
) = if (loading) {
    SkeletonList(modifier = Modifier.padding(pad))
} else if (messages.isEmpty()) {
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize().padding(pad),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        EmptyState(emoji = "👋",
            title = "Пока тихо",
            body = "Напишите первое сообщение — его увидят все участники группы")
    }
} else {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(pad),
        state = listState,
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp,
            vertical = 8.dp)) {
        // Keying by id lets Compose keep each item's state when messages are inserted. LazyColumn
        // throws if two messages share an id.
        itemsIndexed(messages, key = { _, m -> m.id }) { idx, m ->
            val hasMedia = !m.attachmentUrl.isNullOrBlank() &&
                m.messageType in setOf("image", "audio", "video", "file")
            // For the first message, prev is null and the sender is compared with -1, so the name
            // is shown. For example, sender ids 5, 5, 7 show a name at index 0 and index 2.
            val prev = if (idx > 0) messages[idx - 1] else null
            // The sender's name is shown on others' messages only where the sender changes
            val showSender = m.senderId != null && m.senderId != myId && m.senderId != (prev?.senderId
                ?: -1)

            // A "file" message with a URL passes hasMedia but matches neither media branch, so it
            // falls through to the text bubble.
            when {
                hasMedia && m.messageType == "audio" -> Row(modifier =
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp)
                ) {

                    // The non-null assertion relies on hasMedia, which already required a
                    // non-blank attachmentUrl.
                    VoiceBubble(audioUrl = m.attachmentUrl!!,
                        timeText = formatTime(m.createdAt),
                        mine = m.mine)
                }

                hasMedia && m.messageType == "image" -> Row(modifier =
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp)
                ) {

                    OutlinedCard(border =
                        androidx.compose.foundation.BorderStroke(1.dp,
                            androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha =
                                0.5f)),
                        modifier =
                            Modifier.widthIn(max = 320.dp).clickable(onClick = { openPhoto.value =
                                m.attachmentUrl!! })) {

                        // Fit scales the whole image to fit inside 320 by 360 dp without cropping.
                        AsyncImage(model = m.attachmentUrl,
                            contentDescription = "Фото",
                            modifier = Modifier.widthIn(max = 320.dp).heightIn(max = 360.dp),
                            contentScale = androidx.compose.ui.layout.ContentScale.Fit)
                    }
                }

                else -> Row(modifier =
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp)
                ) {

                    MessageBubble(text = m.text,
                        senderName = if (showSender) m.senderName else null,
                        timeText = formatTime(m.createdAt),
                        mine = m.mine)
                }
            }
        }
    }
}
