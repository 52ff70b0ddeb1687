/*
 * Drives the approval screen against the test server. Each test enrols the phone, creates one
 * pending approval, opens ApproveActivity with its id and idles the main looper until the screen
 * has loaded it. From there the tests follow three paths: approve through the biometric prompt to
 * a decision the server records, a cancelled prompt followed by reject, and an approval already
 * decided or an intent with no id at all.
 */
package com.mivitia.app

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.biometric.Sensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApproveTest : Phone() {
    private lateinit var a: ApproveActivity
    private lateinit var id: String
    private fun text(v: Int) = a.findViewById<TextView>(v).text.toString()
    private fun button(v: Int) = a.findViewById<Button>(v)

    /**
     * This runs after the base class has started the server, so enrol() and createApproval have a
     * server to reach. The approval is valued at 10 USD and has a two-line detail.
     */
    @Before fun waiting() {
        enrol()
        id = server.createApproval("Send 10 USDC to Bob", "transfer 10 USDC to 0xb0b\nnonce 7", usd = 10.0)
    }

    private fun open(approvalId: String?) {
        a = Robolectric.buildActivity(ApproveActivity::class.java, Intent(app, ApproveActivity::class.java)
            .putExtra("approval_id", approvalId)).setup().get()
    }

    /**
     * The approve button is enabled only once the approval has been fetched, so waiting on it
     * means summary and detail are already filled.
     */
    private fun loaded() { open(id); waitFor("the approval") { button(R.id.approve).isEnabled } }

    @Test fun approveSignsAfterTheSensorAndTheServerVerifies() {
        // The country is saved padded with spaces. The decision checked below carries it trimmed
        // to DE.
        Prefs.setWhere(app, " DE ", "")
        loaded()
        assertEquals("Send 10 USDC to Bob", text(R.id.summary))
        assertEquals("transfer 10 USDC to 0xb0b\nnonce 7", text(R.id.detail))
        button(R.id.approve).performClick()
        Sensor.touch(a)
        // Signing and the server round trip finish off the UI thread, so the status is awaited
        // rather than read straight away.
        waitFor("the decision") { text(R.id.status).startsWith("Approved and signed.") }
        val decision = server.approvals[id]!!.decision!!
        assertEquals("manual", decision.getString("mode"))
        assertEquals(Prefs.deviceId(app), decision.getString("device_id"))
        assertEquals("DE", decision.getJSONObject("where").getString("country"))
        assertEquals("approved", server.approvals[id]!!.status)
        assertEquals("Done", button(R.id.approve).text.toString())
        button(R.id.approve).performClick()
        assertTrue(a.isFinishing)
    }

    /**
     * A cancelled prompt leaves the approval pending on the server and keeps reject enabled, so
     * the user can still decline it.
     */
    @Test fun aCancelledPromptSignsNothingAndRejectIsSent() {
        loaded()
        button(R.id.approve).performClick()
        Sensor.cancel(a)
        assertEquals("Not signed: Cancelled by the user", text(R.id.status))
        assertTrue(button(R.id.reject).isEnabled)
        assertEquals("pending", server.approvals[id]!!.status)
        button(R.id.reject).performClick()
        waitFor("the rejection") { text(R.id.status) == "Rejected." }
        assertEquals("rejected", server.approvals[id]!!.status)
    }

    @Test fun aDecidedApprovalIsGoneAndNoIdClosesTheScreen() {
        // Marking the approval approved on the server makes the fetch find nothing, and the screen
        // reports it as gone.
        server.approvals[id]!!.status = "approved"
        open(id)
        waitFor("the load") { text(R.id.status).isNotEmpty() }
        assertEquals("This approval no longer exists (decided already, or expired).", text(R.id.status))
        // Without an approval_id extra, the activity finishes during setup.
        open(null)
        assertTrue(a.isFinishing)
    }
}
