/*
 * Draws the appointment at a given index of a fixed list as a card, followed by a 10 dp gap.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.solnevel.specialist.net.Appointment

internal class AppointmentCardItem(
    private val items: List<Appointment>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws here.
        val item = items[index]
        AppointmentCard(item, null)
        Spacer(Modifier.height(10.dp))
    }
}
