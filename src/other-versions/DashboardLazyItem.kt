package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.Appointment
import online.solnevel.specialist.net.InactiveClient
import online.solnevel.specialist.net.RecommendStats

/**
 * Header item of the dashboard list: stat cards, attention lists and the
 * heading of today's appointments.
 */
@Composable
internal fun LazyItemScope.DashboardLazyItem(
    todayAppts: List<Appointment>,
    pendingAppts: Int,
    onOpenAppointments: () -> Unit,
    onOpenChat: () -> Unit,
    unreadChatState: MutableState<Int>,
    pendingReqState: MutableState<Int>,
    recStatsState: MutableState<RecommendStats?>,
    inactiveClientsState: MutableState<List<InactiveClient>>,
    gymState: MutableState<List<Api.GymSlot>>
) {
    // Both rows use weight(1f) on each card, so the two cards in a row always split the width
    // equally.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The card is highlighted only while at least one appointment awaits confirmation.
        StatCard(
            title = "Ждут подтверждения",
            value = pendingAppts.toString(),
            icon = Icons.Filled.CalendarMonth,
            alert = pendingAppts > 0,
            modifier = Modifier.weight(1f),
            onClick = onOpenAppointments,
        )
        StatCard(
            title = "Сегодня записей",
            value = todayAppts.size.toString(),
            icon = Icons.Filled.CalendarMonth,
            alert = false,
            modifier = Modifier.weight(1f),
            onClick = onOpenAppointments,
        )
    }
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Reading .value here subscribes this item to the state, so it recomposes when the unread
        // or request count changes.
        StatCard(
            title = "Непрочитанных в чате",
            value = unreadChatState.value.toString(),
            icon = Icons.AutoMirrored.Filled.Chat,
            alert = unreadChatState.value > 0,
            modifier = Modifier.weight(1f),
            onClick = onOpenChat,
        )
        StatCard(
            title = "Заявки на запись",
            value = pendingReqState.value.toString(),
            icon = Icons.Filled.Notifications,
            alert = pendingReqState.value > 0,
            modifier = Modifier.weight(1f),
            onClick = onOpenAppointments,
        )
    }
    // A null stats value counts as zero sent, so the card is hidden until something has been sent.
    if ((recStatsState.value?.sent ?: 0) > 0) {
        Spacer(Modifier.height(12.dp))
        ElevatedCard(Modifier.fillMaxWidth()) {
            DashboardRecStatsContent(recStatsState = recStatsState)
        }
    }

    // The list is read once so that the emptiness check and take(8) see the same list.
    val inactive = inactiveClientsState.value
    if (inactive.isNotEmpty()) {
        Spacer(Modifier.height(20.dp))
        Text(
            "Давно не заходили",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(8.dp))
        // At most 8 cards are shown. With 11 inactive clients, the last 3 are not listed.
        inactive.take(8).forEach { client ->
            ElevatedCard(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.08f),
                ),
            ) {
                InactiveClientCardContent(client)
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    // Only has_plan == 0 counts as missing a plan. Any other value is treated as having one.
    val noPlan = gymState.value.filter { it.has_plan == 0 }
    if (noPlan.isNotEmpty()) {
        Spacer(Modifier.height(20.dp))
        Text(
            "Нужен план тренировки",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(8.dp))
        noPlan.take(8).forEach { slot ->
            ElevatedCard(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.08f),
                ),
            ) {
                GymSlotCardContent(slot)
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    // This item draws only the heading for today. When the list is empty, a placeholder line is
    // shown instead.
    Spacer(Modifier.height(20.dp))
    Text("Сегодня", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    if (todayAppts.isEmpty()) {
        Text("Записей на сегодня нет", color = MaterialTheme.colorScheme.outline)
    }
}
