package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.specialist.net.AssignmentRow

// One entry of the plans list: the assignment card followed by a spacer.
@Composable
internal fun LazyItemScope.PlansScreenItem(items: List<AssignmentRow>, toDelete: MutableState<AssignmentRow?>, index: Int) {
    // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
    val row = items[index]
    val pair = TYPE_META[row.assignment_type]
    ElevatedCard(Modifier.fillMaxWidth()) {
        PlansScreenCard(pair, row, toDelete)
    }
    // Adds 10 dp after every card, keeping consecutive list entries apart.
    Spacer(Modifier.height(10.dp))
}
