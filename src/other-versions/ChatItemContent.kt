/*
 * Renders one item of a lazy chat list for the message at the given index. It first draws a day
 * separator when the day changes, then the message bubble, marked as mine when the sender matches
 * myId, then a fixed 6 dp gap.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.specialist.net.GroupMessage

/** Контент одного item'а списка сообщений: разделитель даты (если сменился день) + пузырь. */
private class ChatItemContent(
    private val items: List<GroupMessage>,
    private val messages: MutableState<List<GroupMessage>>,
    private val myId: MutableState<Int>,
    private val openPhoto: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The separator is drawn only when this message's day key differs from the previous
        // message's key, so a run of same-day messages gets a single label.
        val prevKey = if (index == 0) "" else messages.value[index - 1].created_at.chatDayKey()
        val curKey = m.created_at.chatDayKey()
        if (curKey != prevKey) ChatDaySeparator(m.created_at.chatDayLabel())
        val isMine = m.sender_id == myId.value
        // This is remembered without keys, so the bubble gets the same setter instance on every
        // recomposition of this item.
        val onPhotoClick = remember { OpenPhotoSetter(openPhoto) }
        GroupBubble(m, isMine = isMine, onPhotoClick = onPhotoClick)
        Spacer(Modifier.height(6.dp))
    }
}
