/*
 * Renders one client of a lazy list as a clickable elevated card with an avatar, name, email, an
 * "open card" hint, an optional phone and a row of icon buttons. The list, callbacks, context,
 * coroutine scope and two caller-owned mutable states are fixed at construction, and the lazy list
 * calls invoke once per visible index. Each click handler is wrapped in a small action object
 * bound to the current client, and the recommend button also receives the scope and both states.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.specialist.net.ClientRow

/**
 * Every index passed to invoke must be valid for items, otherwise the lookup throws
 * IndexOutOfBoundsException.
 */
class ClientsItemContent(
  private val items: List<ClientRow>,
  private val onOpenCard: (Int, String) -> Unit,
  private val context: android.content.Context,
  private val onAssign: (Int) -> Unit,
  private val onOpenChat: (Int, String) -> Unit,
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val recommendTarget: androidx.compose.runtime.MutableState<ClientRow?>,
  private val recommendOpts: androidx.compose.runtime.MutableState<online.solnevel.specialist.net.RecommendOptions?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val c = items[index]
    // Keying remember on the callback and the client rebuilds the action only when either changes,
    // so onClick keeps the same instance across recompositions of an unchanged row.
    val onOpenCardAction = remember(onOpenCard, c) { OpenCardAction(onOpenCard, c) }
    ElevatedCard(
      onClick = onOpenCardAction,
      modifier = Modifier.fillMaxWidth()
    ) {
      Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        InitialsAvatar(c.full_name, avatarPath = c.avatar_path)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all width left after the avatar and buttons, pushing the
        // buttons to the row's end.
        Column(modifier = Modifier.weight(1f)) {
          Text(c.full_name, fontWeight = FontWeight.Bold)
          Text(c.email, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
          Text("Открыть карту", color = green, fontSize = 11.sp)
          if (c.phone.isNotBlank()) {
            Text(c.phone, color = green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
          }
        }
        // The first action is only offered when the client has a phone number
        if (c.phone.isNotBlank()) {
          // Passes the enclosing row scope as this, and the action is remembered against context
          // and client only.
          val onMap = remember(context, c) { OpenMapAction(this, context, c) }
          FilledTonalIconButton(onClick = onMap) {
            Icon(Icons.Outlined.Map, null)
          }
          Spacer(Modifier.width(6.dp))
        }
        val onAssignAction = remember(onAssign, c) { AssignAction(onAssign, c) }
        FilledTonalIconButton(onClick = onAssignAction) {
          Icon(Icons.Outlined.PersonAdd, null)
        }
        Spacer(Modifier.width(6.dp))
        val onOpenChatAction = remember(onOpenChat, c) { OpenChatAction(onOpenChat, c) }
        FilledTonalIconButton(onClick = onOpenChatAction) {
          Icon(Icons.Outlined.ChatBubble, null)
        }
        Spacer(Modifier.width(6.dp))
        val onRecommend = remember(c, scope) { RecommendAction(c, scope, recommendTarget, recommendOpts) }
        FilledTonalIconButton(onClick = onRecommend) {
          Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
        }
      }
    }
    // Placed outside the card, this 10dp gap separates consecutive items and is not part of the
    // clickable area.
    Spacer(Modifier.height(10.dp))
  }
}
