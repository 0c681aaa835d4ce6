package online.solnevel.specialist

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import online.solnevel.specialist.net.User
import online.solnevel.specialist.ui.AppointmentsScreen
import online.solnevel.specialist.ui.ChatListScreen
import online.solnevel.specialist.ui.ChatThreadScreen
import online.solnevel.specialist.ui.ClientCardScreen
import online.solnevel.specialist.ui.ClientsScreen
import online.solnevel.specialist.ui.ControlOverviewScreen
import online.solnevel.specialist.ui.DashboardScreen
import online.solnevel.specialist.ui.LicenseScreen
import online.solnevel.specialist.ui.NewAssignmentScreen
import online.solnevel.specialist.ui.NotificationsScreen
import online.solnevel.specialist.ui.PersonalTrainingScreen
import online.solnevel.specialist.ui.PlansScreen
import online.solnevel.specialist.ui.ProfileScreen

// Glue between MainScaffold's routes and the screens. Screens reached from a screen's callback
// (licence, control, client card, personal training) are shown inside the same destination through
// remembered state; their onBack (and the system back) returns.

/** Вкладки нижней панели: с дашборда, без повторов в стеке. */
private fun NavHostController.openTab(route: String) = navigate(route) { popUpTo("dashboard"); launchSingleTop = true }

/** Маршрут переписки; имя кодируется, навигация раскодирует его сама. */
private fun threadRoute(id: Int, name: String) = "thread/$id?name=${Uri.encode(name)}"

@Composable
internal fun RowScope.navigationBarItems(tabs: List<Tab>, current: String?, nav: NavHostController) {
    tabs.forEach { t ->
        NavigationBarItem(
            selected = current == t.route,
            onClick = { nav.openTab(t.route) },
            icon = t.icon,
            label = { Text(t.label) },
        )
    }
}

@Composable
internal fun DashboardDestination(nav: NavHostController, user: User, notifUnread: Int) {
    var page by rememberSaveable { mutableStateOf("") }
    var clientId by rememberSaveable { mutableStateOf<Int?>(null) }
    var clientName by rememberSaveable { mutableStateOf("") }
    BackHandler(page != "" || clientId != null) { if (clientId != null) clientId = null else page = "" }
    // The dashboard's saved state (the accepted agency card) outlives the pages shown in its place.
    val saved = rememberSaveableStateHolder()
    val cid = clientId
    when {
        cid != null -> ClientCardScreen(user, cid, clientName, onBack = { clientId = null },
            onOpenChat = { nav.navigate(threadRoute(cid, clientName)) })
        page == "license" -> LicenseScreen(onBack = { page = "" })
        page == "control" -> ControlOverviewScreen(onBack = { page = "" },
            onOpenClient = { id, name -> clientName = name; clientId = id })
        page == "gym" -> PersonalTrainingScreen(onBack = { page = "" })
        else -> saved.SaveableStateProvider("dashboard") { DashboardScreen(
            user, notifUnread,
            onOpenNotifications = { nav.navigate("notifications") },
            onOpenAppointments = { nav.openTab("appointments") },
            onOpenChat = { nav.openTab("chat") },
            onOpenProfile = { nav.navigate("profile") },
            onOpenGym = { page = "gym" },
            onOpenClients = { nav.openTab("clients") },
            onOpenControl = { page = "control" },
            onOpenLicense = { page = "license" },
        ) }
    }
}

@Composable
internal fun ClientsDestination(nav: NavHostController) = ClientsScreen(
    onOpenChat = { id, name -> nav.navigate(threadRoute(id, name)) },
    onAssign = { nav.navigate("new-assignment?clientId=$it") },
)

@Composable
internal fun AppointmentsDestination() {
    var training by rememberSaveable { mutableStateOf(false) }
    BackHandler(training) { training = false }
    if (training) PersonalTrainingScreen(onBack = { training = false })
    else AppointmentsScreen(onOpenTraining = { training = true })
}

@Composable
internal fun ChatDestination(nav: NavHostController) = ChatListScreen(onOpen = { id, name -> nav.navigate(threadRoute(id, name)) })

@Composable
internal fun ThreadDestination(nav: NavHostController) {
    // The entry is taken once, when this destination first composes: later the current entry may
    // already be the next screen.
    val args = remember { nav.currentBackStackEntry?.arguments }
    ChatThreadScreen(
        args?.getString("id")?.toIntOrNull() ?: 0,
        args?.getString("name").orEmpty(),
        onBack = { nav.popBackStack() },
    )
}

@Composable
internal fun NotificationsDestination(onSeen: () -> Unit) = NotificationsScreen(onSeen)

@Composable
internal fun ProfileDestination(activity: MainActivity, user: User, onLogout: () -> Unit) = ProfileScreen(activity, user, onLogout)

@Composable
internal fun PlansDestination(nav: NavHostController, plansRefresh: Int) =
    PlansScreen(onNew = { nav.navigate("new-assignment") }, reloadKey = plansRefresh)

@Composable
internal fun NewAssignmentDestination(nav: NavHostController, onSaved: () -> Unit) {
    val clientId = remember { nav.currentBackStackEntry?.arguments?.getString("clientId")?.toIntOrNull() ?: 0 }
    NewAssignmentScreen(clientId, onDone = { if (it) onSaved(); nav.popBackStack() })
}
