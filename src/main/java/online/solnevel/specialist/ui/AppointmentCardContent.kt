/*
 * Renders a single appointment as a Compose column. A header row shows the date, optional time and
 * a coloured status badge. Below it come the client, the service, an optional comment, an
 * online-meeting link or hint, and a reschedule or confirmation note. Action buttons appear only
 * when their callback is non-null and the status permits. The reschedule button only flips the
 * caller-owned moving flag. Confirm and cancel pass the new status string to onStatus.
 */
package online.solnevel.specialist.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.specialist.R
import online.solnevel.specialist.net.AppFeatures
import online.solnevel.specialist.net.Appointment

/**
 * Card content for one appointment: date and status badge, client, service,
 * online link, reschedule/confirmation notes and the action buttons.
 */
@Composable
private fun AppointmentCardContent(
    appointment: Appointment,
    context: Context,
    onMoved: (() -> Unit)?,
    onStatus: ((String) -> Unit)?,
    moving: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CalendarMonth, contentDescription = null, tint = Green)
            Spacer(Modifier.width(8.dp))
            // The time is appended only when it is non-null and non-blank, giving the formatted
            // date plus " · 14:00"; otherwise the line is just the formatted date.
            val dateTime = formatDate(appointment.scheduled_date) +
                    (appointment.scheduled_time?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
            Text(
                dateTime,
                fontWeight = FontWeight.Bold
            )
            // This weighted spacer takes up the leftover width, so the status badge sits at the
            // right edge of the row.
            Spacer(Modifier.weight(1f))
            // "requested" shares the pending label. Any other value, including an unknown status
            // string, falls through to the completed label with the outline colour.
            val (labelId, color) = when (appointment.status) {
                "confirmed" -> R.string.status_confirmed_raw to Green
                "pending", "requested" -> R.string.status_pending to MaterialTheme.colorScheme.tertiary
                "cancelled" -> R.string.status_cancelled to MaterialTheme.colorScheme.error
                else -> R.string.status_completed to MaterialTheme.colorScheme.outline
            }
            // The badge background is the status colour at 14% alpha, with the text in the full
            // colour. A 50 percent corner radius turns the surface into a pill.
            Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.14f)) {
                Text(
                    stringResource(labelId),
                    Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                    color = color,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(appointment.client_name, fontWeight = FontWeight.SemiBold)
        // Falls back to the raw service_type string when SERVICE_RU has no entry for it.
        Text(
            SERVICE_RU[appointment.service_type] ?: appointment.service_type,
            color = MaterialTheme.colorScheme.outline,
            fontSize = 12.sp
        )
        if (!appointment.comment.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            // The non-null assertion depends on the isNullOrBlank check on the enclosing if.
            Text(appointment.comment!!, fontSize = 13.sp)
        }
        // Nothing about the online meeting is shown unless the format is exactly "online" and
        // AppFeatures.video is enabled.
        if (appointment.format == "online" && AppFeatures.video) {
            Spacer(Modifier.height(8.dp))
            if (appointment.video_url.isNotBlank()) {
                // Opens the stored URL with an ACTION_VIEW intent, so whichever installed app
                // handles that URL receives it.
                OutlinedButton(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appointment.video_url))) },
                    shape = RoundedCornerShape(10.dp)
                ) { Text("🎥 Ссылка на онлайн-приём") }
            } else {
                Text(
                    "🎥 Онлайн — добавьте ссылку на встречу в веб-кабинете",
                    color = goldDark,
                    fontSize = 12.sp
                )
            }
        }
        // A pending reschedule request takes precedence. The client-confirmed note is shown only
        // when no reschedule request is present.
        if (!appointment.reschedule_requested_at.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            // With a note "завтра", the text becomes "…перенести: «завтра»"; a blank note leaves
            // just the bare sentence.
            val note = if (appointment.reschedule_note.isNotBlank())
                ": «${appointment.reschedule_note}»" else ""
            Text(
                "🕒 Клиент просит перенести$note",
                color = goldDark,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else if (!appointment.client_confirmed_at.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "✅ Клиент подтвердил, что придёт",
                color = GreenDark,
                fontSize = 13.sp
            )
        }
        // The reschedule button only sets moving to true; the caller holding that state decides
        // what to show. It is offered for pending, confirmed and requested appointments.
        if (onMoved != null && appointment.status in setOf("pending", "confirmed", "requested")) {
            TextButton(
                onClick = { moving.value = true },
                contentPadding = PaddingValues(0.dp)
            ) { Text("Перенести приём", fontSize = 12.sp) }
        }
        // Confirm and cancel are offered only while the appointment is still pending or requested.
        // An already confirmed appointment keeps only the reschedule action.
        if (onStatus != null && (appointment.status == "pending" || appointment.status == "requested")) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { onStatus("confirmed") },
                    shape = RoundedCornerShape(10.dp)
                ) { Text("Подтвердить") }
                OutlinedButton(
                    onClick = { onStatus("cancelled") },
                    shape = RoundedCornerShape(10.dp)
                ) { Text("Отменить") }
            }
        }
    }
}
