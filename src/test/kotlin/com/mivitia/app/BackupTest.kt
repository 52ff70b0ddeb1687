/*
 * Exercises the settings and restore screens end to end against the test server: device and tunnel
 * status, backup storage credentials, the location that signatures carry, taking, inspecting,
 * exporting and restoring an encrypted bundle, and the auto-sign policy editor. Each test starts
 * enrolled. SettingsActivity is rebuilt whenever server or Prefs state changes, because the screen
 * shows that state as it was when it was built. Background results are awaited through says(),
 * which idles the main looper until a view's text starts with the expected prefix.
 */
package com.mivitia.app

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivitia.stubs.DownloadsProviderStub
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BackupTest : Phone() {
    private lateinit var a: android.app.Activity
    private fun text(v: Int) = a.findViewById<TextView>(v).text.toString()
    private fun type(v: Int, t: String) = a.findViewById<EditText>(v).setText(t)
    private fun tap(v: Int) = a.findViewById<View>(v).performClick()
    private fun settings() { a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }
    /**
     * Matching by prefix lets a status be checked even when it ends in a time or count the test
     * does not fix.
     */
    private fun says(v: Int, starts: String) = waitFor("\"$starts\"") { text(v).startsWith(starts) }

    @Before fun enrolled() = enrol()

    @Test fun settingsShowTheDeviceTunnelAndStorageFromTheServer() {
        settings()
        // With no WireGuard profile saved, the tunnel button is hidden. Saving a profile from the
        // invite payload and rebuilding the screen shows the tunnel as down.
        assertEquals(View.GONE, a.findViewById<View>(R.id.tunnelUp).visibility)
        Prefs.setWgConf(app, Vpn.profileText(server.invites.payload("plain").getJSONObject("wg")))
        Vpn.down(app)
        settings()
        assertEquals("Tunnel: down, run by this app.", text(R.id.tunnel))
        assertTrue(text(R.id.device).startsWith("Enrolled as \"phone\" on acme (${server.api}).\nSigning keys: present"))
        says(R.id.stUrl, "URL: https://storage.acme.example/backups")
        assertEquals("Username: acme-phone", text(R.id.stUser))
        // The password field does not show the secret in clear. Tapping it puts the real value on
        // the clipboard.
        assertFalse(text(R.id.stPass).contains("storage-secret-1"))
        tap(R.id.stPass)
        assertEquals("storage-secret-1", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // The first tap meets a pending VPN consent, so a consent activity is started and the
        // tunnel stays down. Once the prepare result is cleared, the second tap brings the tunnel
        // up.
        tap(R.id.tunnelUp)
        assertNotNull(shadowOf(a).nextStartedActivity)
        assertEquals("Tunnel: down, run by this app.", text(R.id.tunnel))
        ShadowVpnService.setPrepareResult(null)
        tap(R.id.tunnelUp)
        says(R.id.tunnel, "Tunnel: up, run by this app.")

        // The country is given padded and the IP left empty. The saved message carries only the
        // trimmed country.
        type(R.id.country, " PT "); type(R.id.ip, "")
        tap(R.id.saveWhere)
        assertEquals("Saved. Signatures now carry: PT.", text(R.id.status))
        // An empty storage URL on the server makes the rebuilt screen report that no storage is
        // set up.
        server.storage.put("url", "")
        settings()
        says(R.id.stUrl, "No backup storage set up for this server yet.")
    }

    @Test fun backupIsTakenCheckedSavedSharedAndRestored() {
        settings()
        // "too short" has 9 characters, under the 12-character minimum, so the check fails before
        // any server call.
        type(R.id.passphrase, "too short")
        tap(R.id.backup)
        assertEquals("The backup passphrase needs at least 12 characters.", text(R.id.status))
        type(R.id.passphrase, "backup passphrase 1")
        tap(R.id.backup)
        // The passphrase is long enough, but the server's signer is locked, so no bundle is made.
        says(R.id.status, "No backup: the signer is locked (unlock the signer first)")
        server.unlocked = true
        // One 2020 bundle and four 2021 bundles are seeded first. After the new bundle is taken,
        // five are held and the 2020 file, the oldest name, is the one dropped.
        File(Backup.dir(app), "acme-bundle-20200101-000000-3keys.mr2bundle").writeText("{}")
        for (i in 1..4) File(Backup.dir(app), "acme-bundle-2021010$i-000000-3keys.mr2bundle").writeText("{}")
        tap(R.id.backup)
        says(R.id.status, "Bundle taken: 3 keys")
        val held = Backup.held(app)
        assertEquals(5, held.size)
        assertFalse(held.any { it.name.startsWith("acme-bundle-2020") })
        assertTrue(server.records.any { it.contains(" backup {\"keys\":3") })
        // Only the first bundle in the held list is kept. It is used for the inspect, save and
        // share steps, and it is the single entry in the restore spinner later.
        held.drop(1).forEach { it.delete() }

        tap(R.id.inspect)
        says(R.id.held, "${held[0].name}\n    opens: 3 keys, made ")
        assertTrue(text(R.id.held).endsWith(", client acme, 2 wallets, 1 bots"))
        tap(R.id.saveDl)
        assertArrayEquals(held[0].readBytes(), DownloadsProviderStub.file(held[0].name).readBytes())
        tap(R.id.share)
        // Share goes through a chooser, so the stream URI is read from the Intent wrapped in
        // EXTRA_INTENT.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://com.mivitia.app.files/backups/${held[0].name}", shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString())
        tap(R.id.card)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        says(R.id.status, "Recorded: the recovery card is written.")
        assertTrue(server.records.any { it.contains(" recovery-card ") })

        tap(R.id.restore)
        val toRestore = shadowOf(a).nextStartedActivity
        assertEquals(RestoreActivity::class.java.name, toRestore.component!!.className)
        // The intent that settings started is replayed into a new RestoreActivity, which lists the
        // one remaining bundle.
        a = Robolectric.buildActivity(RestoreActivity::class.java, toRestore).setup().get()
        assertEquals(1, a.findViewById<Spinner>(R.id.bundle).count)
        tap(R.id.verify)
        assertEquals("Enter the backup passphrase to open the bundle.", text(R.id.status))
        type(R.id.backupPass, "another passphrase")
        tap(R.id.verify)
        says(R.id.status, "Could not open it: the backup passphrase does not open this bundle")
        type(R.id.backupPass, "backup passphrase 1")
        tap(R.id.verify)
        says(R.id.status, "Bundle opens: 3 keys, made ")
        // The second passphrase differs only in the case of its last letter, and that is enough
        // for the check to call them different.
        type(R.id.newPass, "new signer pass"); type(R.id.newPass2, "new signer pasS")
        tap(R.id.go)
        assertEquals("The two new passphrases differ.", text(R.id.status))
        type(R.id.newPass2, "new signer pass")
        // The signer is locked before restore so that the next assertion shows the restore
        // unlocked it.
        server.unlocked = false
        tap(R.id.go)
        says(R.id.status, "Restored: 3 keys, from a bundle made ")
        assertTrue(server.unlocked)
        Api.post(app, "/signer/unlock", org.json.JSONObject().put("passphrase", "new signer pass"))
    }

    @Test fun policyEditorChecksItsFieldsSavesAndSweeps() {
        settings()
        tap(R.id.autoOn)
        // With the policy key forgotten, saving is refused with a request to enrol again. enrol()
        // then recreates the keys for the rest of the test.
        Keys.forget()
        tap(R.id.autoSave)
        assertEquals("No policy key on this phone: enrol again.", text(R.id.status))
        enrol()
        // A cap of 0 is marked as a field error, and so is the non-numeric per-day value x further
        // down.
        tap(R.id.autoMaxOn); type(R.id.autoMax, "0")
        tap(R.id.autoSave)
        assertNotNull(a.findViewById<EditText>(R.id.autoMax).error)
        type(R.id.autoMax, "25"); tap(R.id.autoPerDayOn); type(R.id.autoPerDay, "x")
        tap(R.id.autoSave)
        assertNotNull(a.findViewById<EditText>(R.id.autoPerDay).error)
        type(R.id.autoPerDay, "3")
        // Saving the policy also sweeps pending approvals. This 2 USD gas top-up is under the 25
        // USD cap, so it is signed, and the status reports one waiting approval signed.
        val id = server.createApproval("Top up gas", "gas", usd = 2.0, payload = org.json.JSONObject().put("purpose", "gas"))
        tap(R.id.autoSave)
        says(R.id.status, "Policy saved: up to 25.0 USD per approval, 3 a day. Signed 1 waiting approval(s).")
        assertEquals(25.0, Prefs.autoMaxUsd(app)!!, 0.0)
        assertEquals("approved", server.approvals[id]!!.status)
        assertTrue(text(R.id.autoLog).contains("signed: Top up gas"))
        tap(R.id.unlock)
        assertEquals(UnlockActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun restoreWithNoBundleIsOff() {
        // Built with no bundle files present, the restore screen disables go and says so.
        a = Robolectric.buildActivity(RestoreActivity::class.java).setup().get()
        assertFalse(a.findViewById<Button>(R.id.go).isEnabled)
        assertTrue(text(R.id.status).startsWith("No bundle on this phone."))
    }
}
