package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.solnevel.specialist.net.Appointment

// Item content for the dashboard's appointment list: a card followed by a spacer.
private fun dashboardItemContent(
    items: List<Appointment>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val appointment = items[index]
    AppointmentCard(appointment, null)
    Spacer(Modifier.height(10.dp))
}
