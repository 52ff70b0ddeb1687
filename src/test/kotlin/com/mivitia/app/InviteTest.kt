/*
 * Walks InviteActivity through joining a server from an invite. The cases are a sealed link with
 * its words after the #, a link whose words must be typed, a typed code with words, a bootstrap
 * invite that also creates the first login, and invites that must be refused. A successful join
 * asks for VPN consent if needed, brings the WireGuard tunnel up, enrols the phone and burns the
 * invite on the host. tapAndWait treats go coming back on, or the activity finishing, as the end
 * of one step.
 */
package com.mivitia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.wireguard.android.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class InviteTest : Phone() {
    private lateinit var a: InviteActivity
    private fun open(intent: Intent) { a = Robolectric.buildActivity(InviteActivity::class.java, intent).setup().get() }
    private fun link(l: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(l)))
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, t: String) = a.findViewById<EditText>(id).setText(t)
    private val go get() = a.findViewById<Button>(R.id.go)
    private fun tapAndWait() { go.performClick(); waitFor("the step to end") { go.isEnabled || a.isFinishing } }

    /** Consent was given before, except where a test asks for it. */
    @org.junit.Before fun consented() = ShadowVpnService.setPrepareResult(null)

    @Test fun joinBySealedLinkWithConsentTunnelAndEnrolment() {
        val invite = server.invites.create()
        link(invite.link)
        // Consent is made necessary only now, after the screen is open, so the tap first asks for
        // it. The prepare result is cleared before RESULT_OK is delivered, which lets the join
        // proceed.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        go.performClick()
        var consent: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor("the consent request") { shadowOf(a).nextStartedActivityForResult?.also { consent = it } != null }
        assertEquals("android.net.vpn.CONSENT", consent!!.intent.action)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(a).receiveResult(consent!!.intent, Activity.RESULT_OK, null)
        waitFor("the join") { a.isFinishing }
        assertTrue(Prefs.enrolled(app))
        assertEquals(Tunnel.State.UP, Vpn.state)
        // The saved WireGuard profile points at the test host's endpoint, and the get host comes
        // from the invite.
        assertTrue(Prefs.wgConf(app)!!.contains("Endpoint = localhost:51820"))
        assertEquals("get.acme.example", Prefs.getHost(app))
        assertTrue(invite.burned)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun wrongWordsAreRefusedAndTheRetryReusesTheFetchedInvite() {
        val invite = server.invites.create()
        // Dropping the fragment removes the words from the link, so the words field is shown for
        // typing.
        link(invite.link.substringBefore('#'))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.words).visibility)
        // Five words that are sure to differ from the invite's.
        type(R.id.words, "apple apple apple apple apple".takeIf { it != invite.words } ?: "river river river river river")
        tapAndWait()
        assertTrue(text(R.id.status).startsWith("Those words do not open this invite"))
        invite.burned = true // gone from the host: only the copy already fetched can open now
        // Upper case with commas between the words still opens the invite, so the words are
        // normalised before use.
        type(R.id.words, invite.words.uppercase().replace(" ", ", "))
        tapAndWait()
        waitFor("the join") { a.isFinishing }
        assertTrue(Prefs.enrolled(app))
    }

    @Test fun aRefusedRejoinKeepsTheKeysOfTheEnrolmentInForce() {
        // A payload link carries the invite inline. After the first join, reusing the link is
        // refused as used and the manual key stays the same.
        val l = server.invites.payloadLink()
        link(l)
        go.performClick()
        waitFor("the join") { a.isFinishing }
        val key = Keys.ensure(Keys.MANUAL, true)
        link(l)
        tapAndWait()
        assertTrue(text(R.id.status).startsWith("Not joined: unknown or used"))
        assertEquals(key, Keys.ensure(Keys.MANUAL, true))
    }

    @Test fun typedCodesAreFetchedFromTheHostsAndUnknownOnesRefused() {
        // A code the host does not know is refused after the lookup.
        open(Intent(app, InviteActivity::class.java).putExtra("code", "0000000000").putExtra("words", "a b c"))
        tapAndWait()
        assertTrue(text(R.id.status).startsWith("No invite with that code"))
        val invite = server.invites.create()
        // The code is given in upper case and still matches. Because the intent supplies the
        // words, the words field is hidden, and afterwards exactly one invite is burned.
        open(Intent(app, InviteActivity::class.java).putExtra("code", invite.id.uppercase()).putExtra("words", invite.words))
        assertEquals(View.GONE, a.findViewById<View>(R.id.words).visibility)
        go.performClick()
        waitFor("the join") { a.isFinishing }
        assertEquals(invite.id, server.invites.invites.values.single { it.burned }.id)
    }

    @Test fun bootstrapInviteChecksTheLoginThenCreatesIt() {
        link(server.invites.payloadLink("bootstrap"))
        assertTrue(text(R.id.body).contains("first login"))
        go.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginBox).visibility)
        // Each row fails one check in turn: an empty username, a 5-character password under the 12
        // minimum, then passwords that differ. These checks answer at once, with no wait.
        for ((user, pass, pass2, says) in listOf(
            listOf("", "long password 1", "long password 1", "Choose a username."),
            listOf("owner", "short", "short", "The password needs at least 12 characters."),
            listOf("owner", "long password 1", "long password 2", "The passwords differ."),
        )) {
            type(R.id.username, user); type(R.id.password, pass); type(R.id.password2, pass2)
            go.performClick()
            assertEquals(says, text(R.id.status))
        }
        type(R.id.password2, "long password 1")
        go.performClick()
        waitFor("the join") { a.isFinishing }
        // The server holds exactly the one login created by the join.
        assertEquals(setOf("owner"), server.logins.keys)
        assertTrue(Prefs.enrolled(app))
    }

    @Test fun anInviteForAnotherSignerStopsAndAnUnreadableOneIsRefused() {
        // An invite for another signer is answered with a STOP warning, and go stays off.
        link(server.invites.payloadLink(appSigner = "00".repeat(32)))
        go.performClick()
        assertTrue(text(R.id.status).startsWith("STOP."))
        assertFalse(go.isEnabled)
        // A p value that is not JSON makes the link unreadable before any step, and nothing is
        // enrolled.
        link("pirin://invite?p=not-json")
        assertEquals("This invite link is not readable. Ask for a new one.", text(R.id.body))
        assertFalse(go.isEnabled)
        assertFalse(Prefs.enrolled(app))
    }
}
