/*
 * Wraps the dashboard content in a Material 3 pull-to-refresh container, padded by the caller's
 * insets. The spinner follows refreshing.value, and a pull starts refreshDashboard as a coroutine
 * in the supplied scope, handing it the same state holders that the content reads. Whatever
 * refreshDashboard writes into those holders reaches the screen through recomposition of
 * DashboardPullToRefreshContent. appts goes only to the refresh call, while the list shows
 * todayAppts and pendingAppts, plain values fixed at construction. New appointment data therefore
 * appears only when the caller rebuilds this object with them.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.Appointment
import online.solnevel.specialist.net.ControlTask
import online.solnevel.specialist.net.InactiveClient
import online.solnevel.specialist.net.LicenseStatus
import online.solnevel.specialist.net.RecommendStats
import online.solnevel.specialist.net.User

internal class DashboardRefreshContent(
    private val scope: CoroutineScope,
    private val user: User,
    private val pad: PaddingValues,
    private val refreshing: MutableState<Boolean>,
    private val appts: MutableState<List<Appointment>>,
    private val unreadChat: MutableState<Int>,
    private val pendingReq: MutableState<Int>,
    private val gym: MutableState<List<Api.GymSlot>>,
    private val recStats: MutableState<RecommendStats?>,
    private val inactiveClients: MutableState<List<InactiveClient>>,
    private val control: MutableState<List<ControlTask>>,
    private val license: MutableState<LicenseStatus?>,
    private val pending: MutableState<Double>,
    private val onOpenLicense: () -> Unit,
    private val onOpenControl: () -> Unit,
    private val onOpenFinance: () -> Unit,
    private val onOpenKnowledge: () -> Unit,
    private val pendingAppts: Int,
    private val onOpenAppointments: () -> Unit,
    private val todayAppts: List<Appointment>,
    private val onOpenChat: () -> Unit,
    private val agencyDone: MutableState<Boolean>,
) {
    /**
     * The opt-in is required because PullToRefreshBox is marked experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The indicator stays visible as long as refreshing.value is true, so the refresh path
        // must clear it for the spinner to stop.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    // onRefresh runs on the main thread, so the work is launched rather than run
                    // inline. The lambda returns at once, and the coroutine lives as long as scope
                    // does.
                    refreshDashboard(
                        refreshing = refreshing,
                        user = user,
                        appts = appts,
                        unreadChat = unreadChat,
                        pendingReq = pendingReq,
                        gym = gym,
                        recStats = recStats,
                        inactiveClients = inactiveClients,
                        control = control,
                        license = license,
                        pending = pending,
                    )
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
        ) {
            // A new content object is built on each recomposition and given this box's scope,
            // along with the same holders the refresh writes to.
            DashboardPullToRefreshContent(
                user = user,
                onOpenLicense = onOpenLicense,
                onOpenControl = onOpenControl,
                onOpenFinance = onOpenFinance,
                onOpenKnowledge = onOpenKnowledge,
                pendingAppts = pendingAppts,
                onOpenAppointments = onOpenAppointments,
                todayAppts = todayAppts,
                onOpenChat = onOpenChat,
                agencyDone = agencyDone,
                license = license,
                control = control,
                pending = pending,
                unreadChat = unreadChat,
                pendingReq = pendingReq,
                recStats = recStats,
                inactiveClients = inactiveClients,
                gym = gym,
            ).invoke(this)
        }
    }
}
