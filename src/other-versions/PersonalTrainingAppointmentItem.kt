/*
 * Renders one lazy-list row for the appointment at the given index. The row shows a weekday label
 * taken from the appointment's scheduled date, followed by an AppointmentCard. Deleting the card
 * increments the attempts counter that the caller passed in.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import java.time.LocalDate
import online.solnevel.specialist.net.Appointment

// День недели + карточка занятия.
private class PersonalTrainingAppointmentItem(
    private val items: List<Appointment>,
    private val attempts: MutableIntState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val appt = items[index]
        // If scheduled_date does not parse, the label falls back to an empty string, so the row
        // shows no weekday instead of throwing. A parsed weekday gets its first letter titlecased
        // with russian.
        val weekday = runCatching { LocalDate.parse(appt.scheduled_date).format(weekdayLabel) }
            .getOrDefault("").replaceFirstChar { it.titlecase(russian) }
        val dateLabel = weekday
        Text(dateLabel)
        // The type is set to "training" on a copy, so the appointment in items is not modified.
        AppointmentCard(appt.copy(type = "training"), null, onDeleted = { attempts.intValue += 1 })
    }
}
