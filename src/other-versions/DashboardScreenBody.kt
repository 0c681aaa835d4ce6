/*
 * Chooses between a placeholder skeleton and the full dashboard from one shared loading flag.
 * Every other state holder and callback is passed straight through to DashboardContent as a
 * MutableState holder, not as a snapshot of its value.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.Appointment
import online.solnevel.specialist.net.ControlTask
import online.solnevel.specialist.net.InactiveClient
import online.solnevel.specialist.net.LicenseStatus
import online.solnevel.specialist.net.RecommendStats
import online.solnevel.specialist.net.User

// Scaffold body of the dashboard: a skeleton while loading, otherwise the faded-in content.
@Composable
internal fun DashboardScreenBody(
    pad: PaddingValues,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    user: User?,
    refreshing: MutableState<Boolean>,
    appts: MutableState<List<Appointment>>,
    unreadChat: MutableState<Int>,
    pendingReq: MutableState<Int>,
    gym: MutableState<List<Api.GymSlot>>,
    recStats: MutableState<RecommendStats?>,
    inactiveClients: MutableState<List<InactiveClient>>,
    control: MutableState<List<ControlTask>>,
    license: MutableState<LicenseStatus?>,
    pending: MutableState<Double>,
    onOpenLicense: () -> Unit,
    onOpenControl: () -> Unit,
    onOpenFinance: () -> Unit,
    onOpenKnowledge: () -> Unit,
    pendingAppts: Int,
    onOpenAppointments: () -> Unit,
    todayAppts: List<Appointment>,
    onOpenChat: () -> Unit,
    agencyDone: MutableState<Boolean>,
) {
    // Reading loading.value during composition ties this body to the flag, so flipping it
    // recomposes here and swaps the branches.
    if (loading.value) {
        // Only the skeleton applies the scaffold padding at this level.
        SkeletonDashboard(Modifier.padding(pad))
    } else {
        // The fade wrapper fills the whole area unpadded; pad is handed to DashboardContent
        // instead.
        FadeInContent(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
            // Arguments are positional, so their order must match DashboardContent's parameters;
            // pad moves to third place, and loading is not forwarded.
            DashboardContent(scope, user, pad,
                refreshing, appts, unreadChat, pendingReq, gym, recStats, inactiveClients,
                control, license, pending, onOpenLicense, onOpenControl, onOpenFinance, onOpenKnowledge,
                pendingAppts, onOpenAppointments, todayAppts, onOpenChat,
                agencyDone)
        }
    }
}
