/*
 * Sets up process-wide state when the application starts. It initializes Api with the application
 * context, then registers the high-importance channel named by CHANNEL_ID. It also schedules
 * NotifWorker twice, as a unique 15-minute periodic job and as one immediate run, both only when a
 * network is connected.
 */
package online.solnevel.specialist

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.work.NotifWorker

open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Api.init(this)

        // канал уведомлений
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Уведомления кабинета", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Сообщения чата и уведомления сервиса" }
        )

        // периодический фоновый опрос (минимум 15 мин — ограничение платформы)
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val periodic = PeriodicWorkRequestBuilder<NotifWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints).build()
        // UPDATE keeps the single job named "ht-notif-poll" and applies this request to it, so
        // each app start neither duplicates the schedule nor adds a second periodic job.
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork("ht-notif-poll", ExistingPeriodicWorkPolicy.UPDATE, periodic)
        // одноразовый немедленный опрос при запуске
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequestBuilder<NotifWorker>().setConstraints(constraints).build())
    }

    companion object {
        /**
         * Notifications must be posted with this id to land in the channel that onCreate
         * registers.
         */
        const val CHANNEL_ID = "ht_main"
    }
}
