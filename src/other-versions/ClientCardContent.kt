/*
 * Draws one client as a row: an initials avatar, a column with name, email and, if present, phone,
 * then a strip of tonal icon buttons. Each button's click handler is a separate action object
 * built from the row and the constructor's callbacks or states, so the card keeps no state of its
 * own. The call button and the phone line appear only when the phone is neither null nor blank.
 */
package online.solnevel.specialist.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.RecommendOptions

/**
 * Implements the composable ColumnScope lambda type itself, so an instance can be passed wherever
 * such a content block is expected.
 */
class ClientCardContent(
    private val row: ClientRow,
    private val context: Context,
    private val onAssign: (Int) -> Unit,
    private val onOpenChat: (clientId: Int, clientName: String) -> Unit,
    private val scope: CoroutineScope,
    private val recommendTarget: MutableState<ClientRow?>,
    private val recommendOpts: MutableState<RecommendOptions?>
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            InitialsAvatar(row.full_name)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the width left over after the avatar and buttons,
            // which pushes the buttons to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = row.full_name, fontWeight = FontWeight.Bold)
                Text(text = row.email, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                val phone = row.phone
                if (!phone.isNullOrBlank()) {
                    Text(
                        text = phone,
                        color = green,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // Copying into a local val lets isNullOrBlank smart-cast it to a non-null String; the
            // call button uses the same rule as the phone line above.
            val phone = row.phone
            if (!phone.isNullOrBlank()) {
                FilledTonalIconButton(
                    content = {},
                    onClick = CallClientAction(this, context, row)
                )
                Spacer(Modifier.width(6.dp))
            }
            // Назначить клиента
            FilledTonalIconButton(onClick = AssignClientAction(onAssign, row), content = {})
            Spacer(Modifier.width(6.dp))
            // Открыть чат
            FilledTonalIconButton(onClick = OpenChatClientAction(onOpenChat, row), content = {})
            Spacer(Modifier.width(6.dp))
            // The recommend action gets the coroutine scope and both shared states, so any change
            // it makes to them reaches whoever owns those states.
            FilledTonalIconButton(
                content = {},
                onClick = RecommendClientAction(row, scope, recommendTarget, recommendOpts)
            )
        }
    }
}
