package online.solnevel.specialist

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import online.solnevel.specialist.net.Api
import stubs.StandIn

/**
 * Robolectric picks "Test" + the application's class name. Library manifests are not merged
 * here, so WorkManager's own initializer doesn't run: the host side installs the test WorkManager
 * before App.onCreate() enqueues NotifWorker. The app is pointed at the stand-in server, started
 * in-process once (unless -Dapi.base names another), and each start begins from its seed with no
 * session.
 */
class TestApp : App() {
    override fun onCreate() {
        if (System.getProperty("api.base") == null) System.setProperty("api.base", StandIn.start())
        StandIn.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
        Api.cookieJar.clear()
    }
}
