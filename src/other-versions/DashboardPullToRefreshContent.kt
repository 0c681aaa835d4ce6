/*
 * Lays out the dashboard as one vertically scrolling lazy column with 16 dp padding. Optional
 * cards come first: the agency agreement while the user has no acceptance timestamp and agencyDone
 * is false, and a license warning when a status is present that forbids practice. Shortcuts and
 * the today section follow, then one item for each appointment in todayAppts. Values are read from
 * the MutableState holders during composition, so a change to any of them recomposes the items
 * that read it. todayAppts and pendingAppts are plain values fixed when the object is built.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxScope

import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.Appointment
import online.solnevel.specialist.net.ControlTask
import online.solnevel.specialist.net.InactiveClient
import online.solnevel.specialist.net.LicenseStatus
import online.solnevel.specialist.net.RecommendStats
import online.solnevel.specialist.net.User

internal class DashboardPullToRefreshContent(
    private val user: User,
    private val onOpenLicense: () -> Unit,
    private val onOpenControl: () -> Unit,
    private val onOpenFinance: () -> Unit,
    private val onOpenKnowledge: () -> Unit,
    private val pendingAppts: Int,
    private val onOpenAppointments: () -> Unit,
    private val todayAppts: List<Appointment>,
    private val onOpenChat: () -> Unit,
    private val agencyDone: MutableState<Boolean>,
    private val license: MutableState<LicenseStatus?>,
    private val control: MutableState<List<ControlTask>>,
    private val pending: MutableState<Double>,
    private val unreadChat: MutableState<Int>,
    private val pendingReq: MutableState<Int>,
    private val recStats: MutableState<RecommendStats?>,
    private val inactiveClients: MutableState<List<InactiveClient>>,
    private val gym: MutableState<List<Api.GymSlot>>,
) {
    @Composable
    operator fun invoke(pullScope: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
        ) {
            // Agency agreement prompt until it has been accepted
            if (user.agency_accepted_at.isBlank() && !agencyDone.value) {
                item {
                    // The card receives the holder itself rather than its value, so it can read or
                    // change the flag that hides this prompt.
                    AgencyAgreementCard(agencyDone)
                }
            }
            // Copied into a local because a MutableState value can't be smart-cast after the null
            // check.
            val status = license.value
            if (status != null && !status.can_practice) {
                item {
                    LicenseWarningCard(status, onOpenLicense)
                }
            }
            item {
                DashboardShortcuts(onOpenControl, control.value, onOpenFinance, pending.value, onOpenKnowledge)
            }
            item {
                DashboardTodaySection(
                    todayAppts,
                    pendingAppts,
                    onOpenAppointments,
                    onOpenChat,
                    unreadChat.value,
                    pendingReq.value,
                    recStats.value,
                    inactiveClients.value,
                    gym.value,
                )
            }
            // Items are addressed by position: with three appointments this adds indices 0, 1 and
            // 2 after the fixed items.
            items(todayAppts.size) { index ->
                AppointmentItemLambda(todayAppts).invoke(this, index)
            }
        }
    }
}
