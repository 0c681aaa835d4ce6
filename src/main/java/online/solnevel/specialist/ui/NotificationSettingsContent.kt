/*
 * Shows a notification settings block: a heading, dimmed text about background checks, and two
 * outlined buttons side by side. The first button builds and posts a test notification through
 * NotificationManagerCompat. The second passes the activity to requestIgnoreBatteryOptimization.
 */
package online.solnevel.specialist.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import online.solnevel.specialist.App
import online.solnevel.specialist.MainActivity
import online.solnevel.specialist.R

/**
 * Declared on ColumnScope, so it can only be called inside a Column; the activity serves as the
 * Context for the test notification.
 */
@Composable
internal fun ColumnScope.NotificationSettingsContent(activity: MainActivity) {
    Column(Modifier.padding(16.dp)) {
        Text("Уведомления", fontWeight = FontWeight.SemiBold)
        Text(
            "Приложение проверяет чат и уведомления в фоне (~каждые 15 минут) и показывает их в шторке. Мгновенная доставка появится после подключения Firebase.",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.outline,
            lineHeight = 16.sp
        )
        Spacer(Modifier.height(10.dp))
        // Top alignment lines the buttons up by their top edges if one label wraps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { showTestNotification(activity) }) { Text("Тестовое уведомление") }
            OutlinedButton(onClick = { requestIgnoreBatteryOptimization(activity) }) { Text("Батарея") }
        }
    }
}

// Posts a local notification on the "ht_main" channel; failures are ignored.
private fun showTestNotification(context: Context) {
    // Any exception from building or posting is caught and dropped, so the button gives no visible
    // sign of failure.
    runCatching {
        val manager = NotificationManagerCompat.from(context)
        val notification = NotificationCompat.Builder(context, App.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Тест уведомлений")
            .setContentText("Уведомления работают ✓")
            .setAutoCancel(true)
            .build()
        // The fixed id 777001 makes repeated taps replace one notification instead of stacking new
        // ones.
        manager.notify(777001, notification)
    }
}
