package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.LicenseStatus
import online.solnevel.specialist.net.User

@Composable
fun ClientCardScreen(
    user: User,
    clientId: Int,
    clientName: String,
    onBack: () -> Unit,
    onOpenChat: () -> Unit
) {
    val isDoctor = user.specialist_type == "doctor"
    // Лицензия врача: от неё зависят вкладки препаратов и приёмов.
    // Если запрос не удался, практика считается разрешённой.
    var licenseState by remember { mutableStateOf<LicenseStatus?>(null) }
    LaunchedEffect(isDoctor) {
        if (isDoctor) {
            licenseState = runCatching { ApiCrm.license().status }.getOrNull()
                ?: LicenseStatus(true)
        }
    }
    val canPractice = licenseState?.can_practice == true

    val allTabs = buildList {
        add(CardTab("card", "Карточка"))
        add(CardTab("intake", "Анкета"))
        add(CardTab("labs", "Анализы"))
        add(CardTab("records", "Приёмы"))
        add(CardTab("drugs", "Препараты"))
        add(CardTab("control", "Контроль"))
        if (isDoctor) add(CardTab("imaging", "Исследования"))
        add(CardTab("workouts", "Тренировки"))
        add(CardTab("cycle", "Цикл"))
        add(CardTab("macros", "КБЖУ"))
    }

    val tabIndex = rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            ScreenTopBar(clientName.ifBlank { "Клиент" }, onBack) {
                IconButton(onClick = onOpenChat) {
                    Icon(Icons.Default.Email, contentDescription = null)
                }
            }
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            ScrollableTabRow(
                selectedTabIndex = tabIndex.intValue,
                containerColor = MaterialTheme.colorScheme.background,
                edgePadding = Spacing.lg
            ) {
                allTabs.forEachIndexed { idx, t ->
                    Tab(
                        selected = tabIndex.intValue == idx,
                        onClick = { tabIndex.intValue = idx },
                        text = { Text(t.label, fontWeight = FontWeight.Medium) }
                    )
                }
            }
            Box(Modifier.weight(1f)) {
                when (allTabs[tabIndex.intValue].code) {
                    "card" -> CardTabView(clientId, isDoctor)
                    "intake" -> IntakeTabView(clientId, isDoctor)
                    "macros" -> MacrosTabView(clientId)
                    "labs" -> LabsTabView(clientId, isDoctor)
                    "workouts" -> WorkoutsTabView(clientId)
                    "cycle" -> CycleTabView(clientId)
                    "drugs" -> DrugsTabView(clientId, isDoctor, canPractice, licenseState)
                    "control" -> ControlTabView(clientId)
                    "records" -> RecordsTabView(clientId, user, isDoctor, canPractice, licenseState)
                    "imaging" -> ImagingTabView(clientId)
                }
            }
        }
    }
}
