/*
 * Prepares every Robolectric application start in a fixed order: the StandIn server once per
 * sandbox, its data reset to the seed, the test WorkManager, then App.onCreate, then an emptied
 * cookie jar and IdleKick registered for idle waits.
 */
package online.solnevel.specialist

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import online.solnevel.specialist.net.Api
import stubs.StandIn

/** The address of this sandbox's StandIn, once started. */
private var standInBase: String? = null

/**
 * Robolectric picks "Test" + the application's class name. Library manifests are not merged
 * here, so WorkManager's own initializer doesn't run: the host side installs the test WorkManager
 * before App.onCreate() enqueues NotifWorker. The app is pointed at the stand-in server, started
 * in-process once in each Robolectric sandbox (each loads its own StandIn and Api; unless
 * -Dapi.base names another server), and each start begins from its seed with no
 * session. Waits for idle get IdleKick (Ui.kt).
 */
class TestApp : App() {
    override fun onCreate() {
        // Starts a server only when this sandbox has none and api.base is unset or names the
        // server an earlier sandbox started; any other api.base is left alone and used as given.
        if (standInBase == null && System.getProperty("api.base").let { it == null || it == System.getProperty("standin.base") }) {
            standInBase = StandIn.start()
            // Both properties are set before super.onCreate(); standin.base lets a later sandbox
            // tell a server it started from one given on the command line.
            System.setProperty("api.base", standInBase!!); System.setProperty("standin.base", standInBase!!)
        }
        // Every application start returns the server to its seed, even when the server was already
        // running.
        StandIn.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
        // Emptied after super.onCreate(), so no cookie kept from an earlier test can open a
        // session.
        Api.cookieJar.clear()
        // From here on IdleKick runs whenever a test waits for idle.
        androidx.test.espresso.IdlingRegistry.getInstance().register(IdleKick)
    }
}
