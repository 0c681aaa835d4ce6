/*
 * Draws an appointment's status as small bold text in the given colour, translating the status
 * code through STATUS_RU and showing the raw code when the map has no entry.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.specialist.net.Appointment

@Composable
private fun AppointmentStatusLabel(appointment: Appointment, statusColor: Color) {
    Text(
        STATUS_RU[appointment.status] ?: appointment.status,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
        color = statusColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
