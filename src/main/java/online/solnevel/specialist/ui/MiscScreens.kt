/*
 * Holds the notifications screen, the profile screen and a helper that asks the system to exempt
 * the app from battery optimization. NotificationsScreen polls Api in an endless loop. Each pass
 * fetches the list, marks everything read and reports back through onSeen. ProfileScreen shows the
 * user's details, a fingerprint-login switch, the notification settings card and a logout button.
 * The switch only opens dialogs; the stored biometric state in BioStore changes inside those
 * dialogs, and the switch is then re-synced from it.
 */
package online.solnevel.specialist.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import online.solnevel.specialist.MainActivity
import online.solnevel.specialist.OfferBiometricDialog
import online.solnevel.specialist.auth.BioStore
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.NotificationRow
import online.solnevel.specialist.net.User

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(onSeen: () -> Unit) {
    // Holds the last successful fetch; a failed pass keeps the previous list on screen.
    var items by remember { mutableStateOf(emptyList<NotificationRow>()) }
    var loading by remember { mutableStateOf(true) }
    // Reload every 20 seconds and mark everything as read.
    LaunchedEffect(Unit) {
        while (true) {
            // Rows are marked read on the server after they are fetched, so the rows shown still
            // carry their old is_read values. Unread badges therefore stay until the next pass.
            // Any failure is swallowed silently.
            try { items = Api.notifications(); Api.markAllNotificationsRead() } catch (_: Throwable) {}
            // Cleared even when the fetch fails, so a failed first load shows the empty-list text
            // rather than a spinner forever.
            loading = false
            // Called on every pass, whether or not the fetch or the mark-read succeeded.
            onSeen()
            // The loop ends only when the LaunchedEffect is cancelled, which happens when this
            // screen leaves composition.
            delay(20000)
        }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Уведомления") }) }) { pad ->
        when {
            // Loading is checked first, so the empty text can only appear once a pass has
            // finished.
            loading -> Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) { CircularProgressIndicator() }
            items.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) { Text("Уведомлений нет", color = MaterialTheme.colorScheme.outline) }
            else -> LazyColumn(Modifier.padding(pad), contentPadding = PaddingValues(16.dp)) {
                // Keys must be unique per row; keying by id keeps each item's identity across the
                // periodic reloads.
                items(items, key = { it.id }) { n ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (!n.is_read) Badge(Modifier.padding(end = 6.dp))
                            Text(n.title, fontWeight = if (n.is_read) FontWeight.Normal else FontWeight.SemiBold)
                        }
                        if (n.body.isNotBlank()) Text(n.body, fontSize = 14.sp)
                        Text(formatDateTime(n.created_at), fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(activity: MainActivity, user: User, onLogout: () -> Unit) {
    // Read from BioStore once per composition lifetime. After that it changes only through the
    // disable confirmation or the re-read when the offer dialog closes.
    var bioEnabled by remember { mutableStateOf(BioStore.isEnabled(activity)) }
    var bioMsg by remember { mutableStateOf("") }
    var askDisable by remember { mutableStateOf(false) }
    var offer by remember { mutableStateOf(false) }
    Scaffold(topBar = { TopAppBar(title = { Text("Профиль") }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(user.full_name, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                    Text(user.email)
                    if (user.phone.isNotBlank()) Text(user.phone)
                    Text(SPECIALIST_TYPE_RU[user.specialist_type] ?: user.specialist_type, color = MaterialTheme.colorScheme.outline)
                }
            }
            Spacer(Modifier.height(16.dp))
            ElevatedCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Вход по отпечатку", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // The switch never flips on its own, because checked follows bioEnabled. It
                    // stays usable while on, so it can always be turned off. While off, it is
                    // usable only if the activity reports that biometrics are available.
                    Switch(
                        checked = bioEnabled,
                        enabled = bioEnabled || activity.canUseBiometrics(),
                        onCheckedChange = { on ->
                            bioMsg = ""
                            // Enabling needs the password, known only after a password sign-in in this run.
                            if (!on) askDisable = true
                            else if (activity.lastCreds != null) offer = true
                            else bioMsg = "Войдите по паролю — после входа приложение предложит включить вход по отпечатку."
                        },
                    )
                }
            }
            // Shows the hint set by the switch when enabling is not possible yet; each new toggle
            // clears it first.
            if (bioMsg.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(bioMsg, color = MaterialTheme.colorScheme.outline, fontSize = 13.sp) }
            Spacer(Modifier.height(16.dp))
            ElevatedCard(Modifier.fillMaxWidth()) {
                NotificationSettingsContent(activity)
            }
            // The weighted spacer takes the remaining height, pushing the logout button to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                Text("Выйти")
            }
        }
    }
    if (askDisable) {
        // Only the confirm button clears the stored biometric login and turns the switch off.
        // Dismissing or cancelling leaves both untouched.
        AlertDialog(
            onDismissRequest = { askDisable = false },
            confirmButton = { TextButton(onClick = { BioStore.clear(activity); bioEnabled = false; askDisable = false }) { Text("Отключить") } },
            dismissButton = { TextButton(onClick = { askDisable = false }) { Text("Отмена") } },
            title = { Text("Отключить биометрию?") },
            text = { Text("Вход по биометрии будет отключён.") },
        )
    }
    // The offer dialog needs the saved email and password. If lastCreds is null, nothing is shown
    // even when offer is true. On close, bioEnabled is re-read from BioStore, so the switch
    // reflects whether enabling actually succeeded.
    activity.lastCreds?.let { (email, password) ->
        if (offer) OfferBiometricDialog(activity, email, password) { offer = false; bioEnabled = BioStore.isEnabled(activity) }
    }
}

/**
 * Maps the known specialist types to Russian labels; any other value is shown raw through the
 * fallback on the profile card, so "doctor" shows as "Врач" while an unlisted type appears
 * unchanged.
 */
private val SPECIALIST_TYPE_RU = mapOf("doctor" to "Врач", "trainer" to "Тренер", "nutritionist" to "Нутрициолог")

/**
 * Suppresses the lint warning about the direct battery-optimization exemption request made below.
 */
@SuppressLint("BatteryLife")
internal fun requestIgnoreBatteryOptimization(activity: MainActivity) {
    try {
        val pm = activity.getSystemService(PowerManager::class.java)
        // Returns early when the app is already exempt, so the system prompt appears only when it
        // is needed.
        if (pm.isIgnoringBatteryOptimizations(activity.packageName)) return
        // Any exception, such as no activity handling this intent, is caught and ignored, so the
        // call does nothing instead of crashing.
        activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}")))
    } catch (_: Throwable) {}
}
