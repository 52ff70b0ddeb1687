/*
 * Tests the auto-sign policy. judge() decides for one approval message whether it may be signed
 * without the user, and sweep() applies that to every pending approval on the server, signing what
 * fits and logging both outcomes. Settings are written through Prefs.setAutoPolicy with the cap
 * and daily limit as text, where an empty string leaves that limit unset. The per-day count is
 * kept in Prefs under Policy.today().
 */
package com.mivitia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyTest : Phone() {
    private fun policy(on: Boolean = true, max: String = "", perDay: String = "", gas: Boolean = true, unshield: Boolean = false, yield: Boolean = false) =
        Prefs.setAutoPolicy(app, on, max, perDay, gas, unshield, yield)

    /**
     * Builds a message with a kind and a payload. usd is added only when given, so an unvalued
     * message simply lacks that key.
     */
    private fun message(kind: String, usd: Double? = null, purpose: String? = null) = JSONObject().put("kind", kind)
        .put("payload", JSONObject().putOpt("purpose", purpose)).apply { usd?.let { put("usd", it) } }

    /**
     * Flattens the verdict to one string: a wait's reason as it is, and a sign's reason prefixed
     * with "sign: ".
     */
    private fun judged(m: JSONObject) = Policy.judge(app, m).let { (it as? Policy.Verdict.Wait)?.why ?: "sign: ${(it as Policy.Verdict.Sign).why}" }

    @Test fun sweepSignsWhatThePolicyCoversAndLeavesTheRest() {
        enrol()
        policy()
        val gas = server.createApproval("Top up gas", "gas for bot 1", "transfer", 1.5, JSONObject().put("purpose", "gas"))
        val swap = server.createApproval("Swap 1 ETH", "swap", "swap", 3000.0)
        // The 1.5 USD gas transfer fits the default policy and is signed. Swap is not an allowed
        // kind, so that approval stays pending, and only one auto-sign is counted today.
        assertEquals(1, Policy.sweep(app))
        assertEquals("approved", server.approvals[gas]!!.status)
        assertEquals("auto", server.approvals[gas]!!.decision!!.getString("mode"))
        assertEquals("pending", server.approvals[swap]!!.status)
        assertEquals(1, Prefs.autoToday(app, Policy.today()))
        val log = Prefs.autoLog(app)
        assertTrue(log[0].endsWith("waited: Swap 1 ETH (swap are not in the policy)"))
        assertTrue(log[1].endsWith("signed: Top up gas (gas top-up, 1.5 USD, 1 today)"))
    }

    @Test fun judgeWaitsOnEachRuleAndSignsInsideThem() {
        policy(on = false)
        assertEquals("auto-sign is off", judged(message("transfer", 1.0, "gas")))
        policy(unshield = true, yield = false)
        assertEquals("sign: railgun-unshield, 5.0 USD, 1 today", judged(message("railgun-unshield", 5.0)))
        assertEquals("yield-deposit are not in the policy", judged(message("yield-deposit", 5.0)))
        policy(gas = false)
        assertEquals("gas top-ups are not in the policy", judged(message("transfer", 1.0, "gas")))
        policy(max = "10", yield = true)
        // With a 10 USD cap, a missing usd or a NaN value cannot be checked against the cap, so
        // the approval waits. 12 is over the cap, and exactly 10 is signed, so the cap is
        // inclusive.
        assertEquals("the server could not value it against the 10.0 USD cap", judged(message("yield-withdraw")))
        assertEquals("the server could not value it against the 10.0 USD cap", judged(message("yield-withdraw").put("usd", "NaN")))
        assertEquals("12.0 USD is over the 10.0 USD cap", judged(message("yield-withdraw", 12.0)))
        assertEquals("sign: yield-withdraw, 10.0 USD, 1 today", judged(message("yield-withdraw", 10.0)))
        policy(perDay = "2")
        // One earlier auto-sign today plus this one makes 2 of 2. After a second bump, the limit
        // is used up.
        Prefs.bumpAutoToday(app, Policy.today())
        assertEquals("sign: gas top-up, unvalued, 2 of 2 today", judged(message("transfer", purpose = "gas")))
        Prefs.bumpAutoToday(app, Policy.today())
        assertEquals("today's limit of 2 is used up", judged(message("transfer", purpose = "gas")))
    }
}
