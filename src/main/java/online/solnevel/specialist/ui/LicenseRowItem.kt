package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.specialist.net.LicenseStatus

// List item warning that only consultations are available; falls back to a default text when the status message is blank.
internal class LicenseRowItem(
    private val status: LicenseStatus,
    private val onOpenLicense: () -> Unit,
) {
    @Composable
    operator fun invoke(listItem: LazyItemScope) {
        // ifBlank treats empty and whitespace-only messages alike and shows the default text for
        // both. The badge and tint do not depend on the status.
        HubRow(
            icon = "🪪", title = "Только консультации",
            sub = status.message.ifBlank { "Лицензия не подтверждена: диагноз и назначения закрыты." },
            onClick = onOpenLicense, badge = "лицензия",
            badgeTint = Danger,
        )
        Spacer(Modifier.height(12.dp))
    }
}
