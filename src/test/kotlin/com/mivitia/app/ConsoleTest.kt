/*
 * Checks the console screen, a WebView over the server's web app opened with the device session
 * cookie, together with the app's link routing, downloads and self-update. MainActivity is kept
 * through an ActivityController, so tests can deliver new intents and pause and resume it. A path
 * extra becomes the fragment after /#. The update tests set the package manager's install
 * permission and server.appCode, then follow the offered dialog to a hash-checked file handed to
 * the package installer.
 */
package com.mivitia.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.mivitia.stubs.DownloadsProviderStub
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConsoleTest : Phone() {
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()
    /**
     * The first child of android.R.id.content is the activity's root view: a WebView once
     * enrolled, and something else on the welcome screen.
     */
    private val content get() = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    private val web get() = content as WebView

    @Before fun enrolled() = enrol()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) { c = Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
    private fun toast(starts: String) = waitFor("a toast \"$starts\"") { ShadowToast.getTextOfLatestToast()?.startsWith(starts) == true }
    /**
     * Calls the WebView client's override hook directly with a main-frame GET request. A result of
     * true means the app handled the URL itself instead of loading it in the WebView.
     */
    private fun routes(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test fun consoleOpensWithTheSessionAndRoutesLinks() {
        server.appCode = 20
        launch(Intent(app, MainActivity::class.java).putExtra("path", "/approvals"))
        assertEquals("${server.api}/#/approvals", shadowOf(web).lastLoadedUrl)
        assertEquals("mr2_session=${Prefs.session(app)}", CookieManager.getInstance().getCookie(server.api))
        // An approve link opens ApproveActivity with the id taken from the query, and an enrol
        // link opens EnrolActivity.
        assertTrue(routes("pirin://approve?id=ap7"))
        shadowOf(a).nextStartedActivity.let {
            assertEquals(ApproveActivity::class.java.name, it.component!!.className); assertEquals("ap7", it.getStringExtra("approval_id"))
        }
        assertTrue(routes("pirin://enrol?a=x&t=y&c=z"))
        assertEquals(EnrolActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // A URL under the server's console stays in the WebView and starts nothing. A host that
        // only begins with the server's address, and any other site, go out to an external viewer.
        assertFalse(routes("${server.api}/#/bots"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(routes("${server.api}.example/help"))
        assertEquals("${server.api}.example/help", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(routes("https://docs.example/help"))
        shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://docs.example/help", it.dataString) }

        c.newIntent(Intent(app, MainActivity::class.java).putExtra("path", "/bots"))
        assertEquals("${server.api}/#/bots", shadowOf(web).lastLoadedUrl)
        // Menu indices 1 and 3 open settings and run an update check. With appCode 20, the check
        // reports the current version.
        shadowOf(a).clickMenuItem(1)
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        shadowOf(a).clickMenuItem(3)
        toast("You have the latest version (0.5.0).")
        shadowOf(web).pushEntryToHistory("${server.api}/#/approvals")
        shadowOf(web).pushEntryToHistory("${server.api}/#/bots")
        // With history entries pushed, back navigates the WebView instead of closing the activity.
        a.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test fun theWelcomeScreenTurnsIntoTheConsoleOnceEnrolled() {
        val session = Prefs.session(app)!!
        // Clearing the session shows the welcome screen. Saving an enrolment and cycling pause and
        // resume swaps in the console without a relaunch.
        Prefs.clearSession(app)
        launch()
        assertEquals(null, content as? WebView)
        Prefs.saveEnrolment(app, server.api, "acme", Prefs.deviceId(app)!!, "phone", Prefs.topic(app)!!, session)
        c.pause().resume()
        waitFor("the console") { content is WebView }
    }

    @Test fun downloadsAreFetchedWithTheSessionAndSavedToDownloads() {
        server.appCode = 20
        launch()
        val download = shadowOf(web).downloadListener
        // The file name comes from Content-Disposition when present, otherwise from the URL's last
        // segment. An unknown path fails with 404, and a URL on another origin fails with 401.
        download.onDownloadStart("${server.api}/devices/app.apk", "", "attachment; filename=\"next.apk\"", "", 0)
        toast("Saved to Downloads: next.apk")
        assertArrayEquals(server.appFile, DownloadsProviderStub.file("next.apk").readBytes())
        download.onDownloadStart("${server.api}/devices/app.apk", "", null, "application/octet-stream", 0)
        toast("Saved to Downloads: app.apk")
        download.onDownloadStart("${server.api}/devices/nothing.pdf", "", null, "application/pdf", 0)
        toast("Download failed: HTTP 404")
        download.onDownloadStart("http://127.0.0.1:8080/devices/app.apk", "", null, "", 0)
        toast("Download failed: HTTP 401")
    }

    private fun offered(): AlertDialog {
        // The update check runs in the background, so the dialog is awaited rather than read
        // straight away.
        waitFor("the update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test fun updateIsDownloadedCheckedAndHandedToTheInstaller() {
        // Without permission to install packages, accepting the update shows a toast and opens the
        // system unknown-sources screen for this package instead of downloading.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch(Intent(app, MainActivity::class.java).putExtra("update", true))
        offered().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Allow Pirin to install apps")
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:com.mivitia.app", ask.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("update", true))
        offered().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the installer") { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals("content://com.mivitia.app.files/updates/pirin-0.6.0.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's file provider with read permission
        // granted. The cached file holds exactly the server's bytes.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(server.appFile, File(app.cacheDir, "updates/pirin-0.6.0.apk").readBytes())
    }

    @Test fun aChangedFileIsRefusedAndNoDowngradeIsOffered() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch(Intent(app, MainActivity::class.java).putExtra("update", true))
        val dialog = offered()
        // Changing the file after the dialog is shown makes the download differ from the hash
        // offered with it. The update is refused and the cached file is removed.
        server.appFile = "a different build".toByteArray()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Update failed: the download did not match the server's hash")
        assertFalse(File(app.cacheDir, "updates/pirin-0.6.0.apk").exists())

        dialog.dismiss()
        // With appCode 20, the check reports the current version and leaves the earlier dialog
        // closed.
        server.appCode = 20
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("update", true))
        toast("You have the latest version (0.5.0).")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
