/*
 * Checks PushService, which keeps a stream to the server open after enrolment and turns each
 * published message into a notification. Each test enrols, starts the service and waits for the
 * hello record carrying the app version. The notification's content decides where it leads: an
 * approval opens ApproveActivity at high priority, a lock opens UnlockActivity, an update sets the
 * update extra, and console links become a path extra. Other tests cover reconnecting from the
 * last id, stopping on destroy, the daily backup and signing by policy.
 */
package com.mivitia.app

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PushTest : Phone() {
    private lateinit var service: ServiceController<PushService>
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun listening() {
        enrol()
        service = Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)
        // Waiting for the hello record means the service is listening before the test publishes
        // anything.
        waitFor("the hello") { server.records.any { it.endsWith("hello {\"app_version\":\"0.5.0\"}") } }
    }

    @After fun stopService() { service.destroy() }

    private fun notified(title: String): Notification {
        waitFor("a notification \"$title\"") { shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        // The last notification with the title is taken, since several can share one title.
        return shadowOf(nm).allNotifications.last { it.extras.getString(Notification.EXTRA_TITLE) == title }
    }

    private fun opens(n: Notification) = shadowOf(n.contentIntent).savedIntent

    @Test fun pushesBecomeNotificationsRoutedByContent() {
        assertEquals("Connected to your server", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        val id = server.createApproval("Send 10 USDC to Bob", "transfer")
        val approval = notified("Approval waiting")
        assertEquals(ApproveActivity::class.java.name, opens(approval).component!!.className)
        assertEquals(id, opens(approval).getStringExtra("approval_id"))
        assertEquals("Open to sign", approval.actions.single().title)
        assertEquals(NotificationCompat.PRIORITY_HIGH, approval.priority)

        server.lockSigner()
        val lock = notified("The signer is locked")
        assertEquals(UnlockActivity::class.java.name, opens(lock).component!!.className)
        assertEquals("Unlock from this phone", lock.actions.single().title)
        server.announceUpdate()
        assertTrue(opens(notified("Update 0.6.0")).getBooleanExtra("update", false))
        server.publish("Bot stopped", "grid-1 stopped", "${server.api}/#/bots/grid-1", emptyList(), 3)
        val other = notified("Bot stopped")
        // The server address and /# are stripped from the link, leaving the console path.
        assertEquals("/bots/grid-1", opens(other).getStringExtra("path"))
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, other.priority)
    }

    @Test fun aDroppedStreamReconnectsFromTheLastId() {
        server.publish("First", "one", "${server.api}/#/", emptyList(), 3)
        notified("First")
        val last = Prefs.lastPushId(app)!!
        // After the drop, the service reconnects asking for messages after the last stored id, so
        // First is notified only once.
        server.dropStreams()
        server.publish("Second", "two", "${server.api}/#/", emptyList(), 3)
        notified("Second")
        assertTrue(server.records.any { it == "${Prefs.topic(app)} stream $last" })
        assertEquals(1, shadowOf(nm).allNotifications.count { it.extras.getString(Notification.EXTRA_TITLE) == "First" })
    }

    @Test fun aDestroyedServiceStopsListening() {
        service.destroy()
        server.publish("After stop", "none", "${server.api}/#/", emptyList(), 3)
        // There is no condition to wait for after destroy, so the test sleeps a fixed second, then
        // checks that nothing arrived.
        Thread.sleep(1000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(nm).allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE) == "After stop" })
    }

    @Test fun theDailyLoopTakesADueBackupAtStart() {
        service.destroy()
        server.unlocked = true
        Prefs.setBackupPassphrase(app, "backup passphrase 1")
        // Restarted with the signer unlocked and a backup passphrase set, the service takes a
        // backup when it starts.
        service = Robolectric.buildService(PushService::class.java).create().startCommand(0, 2)
        // The file is written before the time of the backup is stored, so wait for the time.
        waitFor("the backup time") { System.currentTimeMillis() - Prefs.lastBackupAt(app) < 60_000 }
        assertEquals(1, Backup.held(app).size)
    }

    @Test fun aServerBackupPushTakesABackupAndAutoSignReplacesTheRequest() {
        server.unlocked = true
        Prefs.setBackupPassphrase(app, "backup passphrase 1")
        // A server-requested backup push makes the phone take a bundle and record it on the
        // server.
        server.serverBackup()
        waitFor("the bundle") { Backup.held(app).size == 1 && server.records.any { it.contains(" backup ") } }

        Prefs.setAutoPolicy(app, true, "", "", gas = true, unshield = false, yield = false)
        // With auto-sign on for gas, the new approval is signed by policy and the user gets a
        // "Signed by policy" notification in its place.
        val id = server.createApproval("Top up gas", "gas", usd = 2.0, payload = JSONObject().put("purpose", "gas"))
        val signed = notified("Signed by policy")
        assertTrue(signed.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Signed by this phone's policy: Top up gas"))
        assertEquals("approved", server.approvals[id]!!.status)
        assertEquals("auto", server.approvals[id]!!.decision!!.getString("mode"))
    }
}
