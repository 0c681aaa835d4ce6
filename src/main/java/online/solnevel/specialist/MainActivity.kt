/*
 * Hosts the Compose UI of the specialist cabinet together with its biometric helpers. The activity
 * holds pendingOpen, which the composables read: a deep-link target taken from the "open" extra of
 * the launch intent and of every new intent. AppRoot checks the session through Api.me and
 * switches among the Stage values. MainScaffold then polls unread counts, routes push targets
 * through its NavHost, and hides the bottom bar on thread and new-assignment routes.
 * OfferBiometricDialog and tryBiometricLogin wrap BioStore ciphers in BiometricPrompt, either to
 * save login credentials or to recover them.
 */
package online.solnevel.specialist

import android.content.Intent
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import javax.crypto.Cipher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.specialist.auth.BioStore
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.User
import online.solnevel.specialist.ui.HTTheme
import online.solnevel.specialist.ui.LoadingScreen
import online.solnevel.specialist.ui.LoginScreen

/**
 * Extends FragmentActivity because the androidx BiometricPrompt constructor used in
 * biometricPrompt takes a FragmentActivity.
 */
class MainActivity : FragmentActivity() {
    // значение extra "open" из последнего интента ("" — нет)
    var pendingOpen by mutableStateOf("")
    // email и пароль последнего входа по паролю (только в памяти): профиль включает по ним отпечаток
    var lastCreds: Pair<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        // A missing extra becomes "", which MainScaffold treats as nothing to open.
        pendingOpen = intent.getStringExtra("open") ?: ""
        setContent { HTTheme { AppRoot(this) } }
    }

    /**
     * Only pendingOpen is updated here; the activity's stored intent is not replaced, so
     * navigation is driven by the state change alone.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingOpen = intent.getStringExtra("open") ?: ""
    }

    /** Доступна ли сильная биометрия. */
    fun canUseBiometrics(): Boolean =
        BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** Системный промпт с CryptoObject: при успехе отдаёт разблокированный шифр. */
    fun biometricPrompt(title: String, cipher: Cipher, onSuccess: (Cipher) -> Unit, onFail: (String) -> Unit) {
        // Callbacks run on the main executor, so onSuccess and onFail may touch UI state directly.
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A success without a cipher in the result is reported through onFail. Single
                    // unrecognised touches are not handled, so the prompt stays open for them;
                    // onFail fires only on an error, which includes pressing the "Отмена" button.
                    result.cryptoObject?.cipher?.let(onSuccess) ?: onFail("Ошибка криптообъекта")
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFail(errString.toString())
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        // Wrapping the cipher in a CryptoObject ties it to this authentication; the cipher handed
        // to onSuccess is the one the authentication unlocked.
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}

// App root: session check, then either the login screen or the bottom-nav shell.
@Composable
fun AppRoot(activity: MainActivity) {
    // Starts at Loading, so LoadingScreen shows until the session check below assigns Login or
    // Main.
    var stage by remember { mutableStateOf<Stage>(Stage.Loading) }
    val scope = rememberCoroutineScope()

    // Session check — if the server still reports a signed-in specialist, skip login.
    LaunchedEffect(Unit) {
        stage = try {
            val me = Api.me()
            // A session counts only when it is authenticated and its role is exactly "specialist".
            // An authenticated user with any other role, or a thrown exception such as a network
            // failure, falls back to Login.
            if (me.authenticated && me.user?.role == "specialist") Stage.Main(me.user) else Stage.Login
        } catch (_: Exception) {
            Stage.Login
        }
    }

    when (val s = stage) {
        is Stage.Loading -> LoadingScreen()
        is Stage.Login -> LoginScreen(activity) { user -> stage = Stage.Main(user) }
        is Stage.Main -> MainScaffold(activity, s.user) {
            // A failed Api.logout is ignored, so the local state still resets. Clearing lastCreds
            // drops the in-memory password before the login screen returns.
            scope.launch {
                try { Api.logout() } catch (_: Exception) {}
                activity.lastCreds = null
                stage = Stage.Login
            }
        }
    }
}

// Bottom-navigation shell with routed screens + push-open deep linking.
@Composable
fun MainScaffold(activity: MainActivity, user: User, onLogout: () -> Unit) {
    val nav: NavHostController = rememberNavController()
    // Both counters live inside MainScaffold, so they start from 0 each time the Main stage is
    // entered.
    var unread by remember { mutableStateOf(0) }
    var notifUnread by remember { mutableStateOf(0) }

    // Android 13+ requires the runtime POST_NOTIFICATIONS grant before any
    // notification is shown. Ask when the main shell opens.
    val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { /* result ignored — silent if denied */ }
    // Keyed on Unit, this asks for the permission once per entry into MainScaffold, so it asks
    // again after a logout and a new login.
    LaunchedEffect(Unit) {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            permLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Poll unread counts for both chat and in-app notifications every 20s.
    LaunchedEffect(Unit) {
        // The loop runs until MainScaffold leaves composition, which cancels the effect.
        // runCatching swallows failures and keeps the last counts. If unreadCount succeeds but
        // notifications throws, only unread is updated in that round.
        while (true) {
            runCatching {
                unread = Api.unreadCount()
                notifUnread = Api.notifications().count { !it.is_read }
            }
            delay(20_000)
        }
    }

    // Push-notification deep link → jump into the tapped thread / bell screen.
    val pendingOpen = activity.pendingOpen
    // Keyed on the value read during composition, so each new non-blank target restarts the
    // effect. Resetting pendingOpen to "" restarts it once more, and that run does nothing.
    LaunchedEffect(pendingOpen) {
        val open = activity.pendingOpen
        if (open.isNotBlank()) {
            activity.pendingOpen = ""
            // Dropped from the launch intent too, so a recreated activity doesn't open it again.
            activity.intent.removeExtra("open")
            // Example: "thread:42:A:B" splits with limit 3 into ["thread", "42", "A:B"], which
            // keeps colons inside the name and navigates to thread/42?name=A%3AB. "thread:x" has
            // no numeric id, so it opens the chat list instead.
            if (open.startsWith("thread:")) {
                // "thread:<clientId>:<clientName>"
                val parts = open.split(":", limit = 3)
                val cid = parts.getOrNull(1)?.toIntOrNull()
                val name = parts.getOrNull(2) ?: ""
                if (cid != null) nav.navigate("thread/$cid?name=${android.net.Uri.encode(name)}")
                else nav.navigate("chat") { popUpTo("dashboard"); launchSingleTop = true }
            } else if (open == "chat") {
                // popUpTo("dashboard") drops everything above the dashboard, and launchSingleTop
                // avoids stacking a second chat entry when chat is already on top.
                nav.navigate("chat") { popUpTo("dashboard"); launchSingleTop = true }
            } else if (open == "appointments") {
                nav.navigate("appointments") { popUpTo("dashboard"); launchSingleTop = true }
            } else {
                // Any other non-blank value, including unknown ones, opens the notifications
                // screen.
                nav.navigate("notifications")
            }
        }
    }

    val tabs = listOf(
        Tab("dashboard", "Дашборд") { Icon(Icons.Filled.Home, contentDescription = null) },
        Tab("clients", "Клиенты") { Icon(Icons.Filled.Person, contentDescription = null) },
        Tab("appointments", "Записи") { Icon(Icons.Filled.DateRange, contentDescription = null) },
        Tab("chat", "Чат") {
            // The badge reads unread, so each 20-second poll redraws it; it appears only when the
            // count is above 0.
            BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                Icon(Icons.Filled.Email, contentDescription = null)
            }
        },
        Tab("plans", "Планы") { Icon(Icons.Filled.List, contentDescription = null) }
    )
    val entry by nav.currentBackStackEntryAsState()
    // This is the route pattern, for example "thread/{id}?name={name}", which is what the
    // startsWith checks below match.
    val current = entry?.destination?.route
    // Refresh key shared by the plans and new-assignment screens.
    var plansRefresh by remember { mutableStateOf(0) }

    // The bar is hidden only on thread and new-assignment routes; a null route before the first
    // destination still shows it.
    Scaffold(
        bottomBar = {
            if (current?.startsWith("thread/") != true && current?.startsWith("new-assignment") != true)
                NavigationBar { navigationBarItems(tabs, current, nav) }
        }
    ) { padding ->
        NavHost(nav, startDestination = "dashboard", modifier = Modifier.padding(padding)) {
            composable("dashboard") { DashboardDestination(nav, user, notifUnread) }
            composable("clients") { ClientsDestination(nav) }
            composable("appointments") { AppointmentsDestination() }
            composable("chat") { ChatDestination(nav) }
            // This pattern must match the string built by the deep-link code above,
            // "thread/<id>?name=<encoded name>".
            composable("thread/{id}?name={name}") { ThreadDestination(nav) }
            composable("notifications") {
                // The badge is zeroed locally on opening; the next poll, at most 20 seconds later,
                // recomputes it from the server.
                NotificationsDestination { notifUnread = 0 }
            }
            composable("profile") {
                ProfileDestination(activity, user, onLogout)
            }
            // Incremented by the new-assignment callback, so PlansDestination receives a changed
            // value after an assignment is added.
            composable("plans") { PlansDestination(nav, plansRefresh) }
            composable("new-assignment?clientId={clientId}") {
                NewAssignmentDestination(nav) { plansRefresh++ }
            }
        }
    }
}

// Offer to enable fingerprint login by saving the credentials with a
// biometric-unlocked cipher.
@Composable
fun OfferBiometricDialog(activity: MainActivity, email: String, password: String, onDone: () -> Unit) {
    // Every exit calls onDone: dismissal, "Позже", a prompt success, a prompt failure, and an
    // exception while building the cipher.
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Включить вход по отпечатку?") },
        text = { Text("Сохранить данные входа в защищённом хранилище устройства — в следующий раз можно будет входить одним отпечатком.") },
        confirmButton = {
            TextButton(onClick = {
                // Trigger the real biometric prompt; on success persist creds.
                try {
                    // The dialog stays shown while the system prompt is up. BioStore.save runs
                    // only with the cipher the prompt unlocked.
                    activity.biometricPrompt(
                        "Подтвердите отпечаток",
                        BioStore.encryptCipher(),
                        onSuccess = { cipher ->
                            BioStore.save(activity, cipher, email, password)
                            onDone()
                        },
                        onFail = { onDone() }
                    )
                } catch (_: Exception) {
                    onDone()
                }
            }) { Text("Включить") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Позже") } }
    )
}

// Shared biometric-login routine: shows the prompt, and on success decrypts the
// stored creds and hands them to onCreds. onFail gets an error message ("" =
// nothing to show).
fun tryBiometricLogin(
    activity: MainActivity,
    onCreds: (String, String) -> Unit,
    onFail: (String) -> Unit
) {
    // An empty message means there is nothing to show: fingerprint login is not enabled, or strong
    // biometrics are unavailable.
    if (!BioStore.isEnabled(activity) || !activity.canUseBiometrics()) {
        onFail(""); return
    }
    val cipher = try {
        BioStore.decryptCipher(activity)
    } catch (_: KeyPermanentlyInvalidatedException) {
        BioStore.clear(activity)
        onFail("Отпечатки на устройстве изменились — войдите по паролю и включите вход по отпечатку заново."); return
    } catch (e: Exception) {
        onFail(""); return
    }
    // onFail is passed straight through, so prompt errors, including a cancel, reach the caller as
    // non-empty messages.
    activity.biometricPrompt(
        title = "Вход по отпечатку",
        cipher = cipher,
        onSuccess = { unlocked ->
            val cred = BioStore.read(activity, unlocked)
            if (cred != null) onCreds(cred.first, cred.second)
            else onFail("Не удалось расшифровать данные входа.")
        },
        onFail = onFail
    )
}
