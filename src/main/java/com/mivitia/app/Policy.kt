package com.mivitia.app

import android.content.Context
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Auto-sign policy, phone side.
 *
 * In manual mode you see the purpose line and tap approve. Here the same
 * structured line is evaluated against rules configured in advance, and the
 * phone signs on its own when it falls inside them.
 */
object Policy {

    sealed class Verdict {
        data class Sign(val why: String) : Verdict()
        data class Wait(val why: String) : Verdict()
    }

    /**
     * Decide whether the policy covers a message. Anything the rules cannot
     * check is a Wait, so nothing is signed on the strength of a field that is
     * not there.
     */
    fun judge(c: Context, m: JSONObject): Verdict {
        if (!Prefs.autoSign(c))
            return Verdict.Wait("auto-sign is off")
        val kind = m.optString("kind")
        val p = m.optJSONObject("payload") ?: JSONObject()
        val gas = p.optString("purpose") == "gas"

        // The category decides whether the value cap is even asked.
        val inScope = when {
            gas -> Prefs.autoGas(c)
            kind == "railgun-unshield" -> Prefs.autoUnshield(c)
            kind == "yield-deposit" || kind == "yield-withdraw" -> Prefs.autoYield(c)
            else -> false
        }
        if (!inScope) {
            val what = if (gas) "gas top-ups" else kind
            return Verdict.Wait("$what are not in the policy")
        }

        // Value cap. An unvalued message is waited on rather than waved through:
        // if the server could not price it, the cap could not have been checked,
        // and an unchecked cap is not a cap.
        val cap = Prefs.autoMaxUsd(c)
        // "NaN" parses but compares false with the cap, so it counts as unvalued.
        val usd = m.optString("usd", "").toDoubleOrNull()?.takeUnless { it.isNaN() }
        if (cap != null) {
            if (usd == null)
                return Verdict.Wait("the server could not value it against the $cap USD cap")
            if (usd > cap)
                return Verdict.Wait("$usd USD is over the $cap USD cap")
        }

        // Daily count check.
        val perDay = Prefs.autoPerDay(c)
        val used = Prefs.autoToday(c, today())
        if (perDay != null && used >= perDay)
            return Verdict.Wait("today's limit of $perDay is used up")

        val value = if (usd != null) "$usd USD" else "unvalued"
        return Verdict.Sign("${if (gas) "gas top-up" else kind}, $value, ${used + 1}" +
            (if (perDay != null) " of $perDay" else "") + " today")
    }

    /**
     * Approve one pending message under the policy. Returns the line it acted
     * on, or an empty string when it waited. Waiting leaves the message pending.
     */
    fun apply(c: Context, approvalId: String): String {
        val m = Api.get(c, "/approvals/$approvalId/message?approve=true")
        val summary = m.optString("summary", approvalId)
        return when (val v = judge(c, m)) {
            is Verdict.Wait -> {
                Prefs.addAutoLog(c, "${stamp()} waited: $summary (${v.why})")
                ""
            }
            is Verdict.Sign -> {
                val raw = Base64.decode(m.getString("message"), Base64.DEFAULT)
                val sig = Keys.sign(Keys.AUTO, raw)
                val b64 = Base64.encodeToString(sig, Base64.NO_WRAP)
                Api.post(c, "/approvals/$approvalId/decide", JSONObject()
                    .put("approve", true)
                    .put("signature", b64)
                    .put("device_id", Prefs.deviceId(c))
                    .put("mode", "auto")
                    .putOpt("where", Api.where(c)))
                Prefs.bumpAutoToday(c, today())
                Prefs.addAutoLog(c, "${stamp()} signed: $summary (${v.why})")
                "Signed by this phone's policy: $summary (${v.why})"
            }
        }
    }

    /**
     * Work the pending queue under the policy. No-op when auto-sign is off.
     * Returns how many messages it signed.
     *
     * A message that fails to apply is skipped and stays pending for the next
     * sweep.
     */
    fun sweep(c: Context): Int {
        if (!Prefs.autoSign(c)) return 0
        val items = Api.get(c, "/approvals?status=pending").optJSONArray("items") ?: return 0
        var n = 0
        for (i in 0 until items.length()) {
            val id = items.getJSONObject(i).optString("approval_id")
            if (id.isEmpty()) continue
            if (runCatching { apply(c, id) }.getOrDefault("").isNotEmpty()) n++
        }
        return n
    }

    fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun stamp(): String =
        SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date())
}
