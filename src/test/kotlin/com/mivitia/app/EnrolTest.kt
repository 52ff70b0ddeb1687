/*
 * Opens EnrolActivity from enrolment deep links built by the test server and checks the outcome. A
 * valid link enrols the phone, creates both signing keys, starts PushService and opens
 * MainActivity with the task cleared. A link already used is refused by the server and leaves the
 * existing manual key in place. A link missing a parameter leaves the enrol button disabled.
 */
package com.mivitia.app

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnrolTest : Phone() {
    private fun open(link: String) = Robolectric.buildActivity(EnrolActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test fun enrolFromThePanelLink() {
        val a = open(server.enrolLink("Ana's phone"))
        assertTrue(a.findViewById<TextView>(R.id.body).text.contains("Client: acme"))
        a.findViewById<Button>(R.id.go).performClick()
        waitFor("enrolment") { a.isFinishing }
        assertTrue(Prefs.enrolled(app))
        assertEquals("Ana's phone", Prefs.deviceName(app))
        assertTrue(Keys.exists(Keys.MANUAL) && Keys.exists(Keys.AUTO))
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val main = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test fun aUsedCodeIsRefusedAndTheButtonComesBack() {
        val link = server.enrolLink()
        val first = open(link)
        first.findViewById<Button>(R.id.go).performClick()
        waitFor("enrolment") { first.isFinishing }
        // The manual key is read before and after the second attempt to show that the refused
        // re-enrolment did not replace it.
        val key = Keys.ensure(Keys.MANUAL, true)
        val again = open(link)
        assertTrue(again.findViewById<TextView>(R.id.body).text.contains("already enrolled"))
        val go = again.findViewById<Button>(R.id.go)
        go.performClick()
        // Go is disabled while the request runs and is enabled again once the refusal arrives.
        waitFor("the refusal") { go.isEnabled }
        assertTrue(again.findViewById<TextView>(R.id.status).text.startsWith("Could not enrol: unknown or used"))
        assertEquals(key, Keys.ensure(Keys.MANUAL, true))
    }

    @Test fun aLinkMissingAValueLeavesTheButtonOff() {
        // The t parameter is absent, so the screen keeps go disabled.
        val a = open("pirin://enrol?a=${Uri.encode(server.api)}&c=acme")
        assertFalse(a.findViewById<Button>(R.id.go).isEnabled)
    }
}
