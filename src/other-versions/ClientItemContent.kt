/*
 * Renders the list entry at a given index as a full-width elevated card whose body is a
 * ClientCardContent for that client, followed by a 10 dp gap. The same callbacks, coroutine scope
 * and shared states are passed unchanged to every card.
 */
package online.solnevel.specialist.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.RecommendOptions

class ClientItemContent(
    private val items: List<ClientRow>,
    private val context: Context,
    private val onAssign: (Int) -> Unit,
    private val onOpenChat: (clientId: Int, clientName: String) -> Unit,
    private val scope: CoroutineScope,
    private val recommendTarget: MutableState<ClientRow?>,
    private val recommendOpts: MutableState<RecommendOptions?>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an index past its end throws IndexOutOfBoundsException.
        val row = items[index]
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            content = ClientCardContent(
                row,
                context,
                onAssign,
                onOpenChat,
                scope,
                recommendTarget,
                recommendOpts
            )
        )
        // The spacer follows every card, including the last, so the list also ends with a 10 dp
        // gap.
        Spacer(Modifier.height(10.dp))
    }
}
