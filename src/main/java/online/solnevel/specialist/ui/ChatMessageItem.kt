package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.solnevel.specialist.net.ChatMessage

// Renders one message of the chat thread list, marking it as own when the sender is the current user.
class ChatMessageItem(
    private val items: List<ChatMessage>,
    private val myId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or the lookup throws.
        val message = items[index]
        // Reading myId.value here makes the item recompose when the current user id changes.
        MessageBubble(message, message.sender_id == myId.value)
        Spacer(Modifier.height(6.dp))
    }
}
