/*
 * Builds and sends JSON requests over one shared OkHttp client and returns each reply as a
 * JSONObject. Session calls go through req, which prefixes the stored server base and adds the
 * session cookie. They then go through run, which turns a non-2xx reply into ApiError. Enrolment
 * calls skip req and post straight to a given URL with no cookie.
 */
package com.mivitia.app

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** JSON calls to the enrolled server. */
object Api {
    private val json = "application/json".toMediaType()
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    private fun req(c: Context, path: String): Request.Builder {
        // Fails before any network call when no base URL is stored, using code 0 because there is
        // no HTTP status.
        val api = Prefs.api(c) ?: throw ApiError(0, "not enrolled")
        // Plain string concatenation, so base "B" and path "/x" give "B/x"; no slash is inserted
        // between them.
        val b = Request.Builder().url(api + path)
        Prefs.session(c)?.let { b.header("Cookie", "mr2_session=$it") }
        return b
    }

    /**
     * execute blocks the calling thread for up to the client's timeouts, and use closes the
     * response afterwards.
     */
    private fun run(r: Request): JSONObject = http.newCall(r).execute().use { resp ->
        val raw = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // If the error body is not JSON or lacks a non-blank detail, the message falls back to
            // the status, e.g. "HTTP 502".
            val d = runCatching { JSONObject(raw).optString("detail") }
                .getOrNull().takeUnless { it.isNullOrBlank() } ?: "HTTP ${resp.code}"
            throw ApiError(resp.code, d)
        }
        // Some routes return a bare JSON array; normalise to {"items":[...]}.
        if (raw.startsWith("[")) JSONObject().put("items", JSONArray(raw)) else JSONObject(raw)
    }

    fun get(c: Context, path: String): JSONObject = run(req(c, path).get().build())

    fun post(c: Context, path: String, body: JSONObject = JSONObject()): JSONObject =
        run(req(c, path).post(body.toString().toRequestBody(json)).build())

    /** Stored IP and country, or null if neither is known. */
    fun where(c: Context): JSONObject? {
        val country = Prefs.country(c)
        val ip = Prefs.ip(c)
        // Empty strings mean unset; either value alone is enough to build the object.
        if (country.isEmpty() && ip.isEmpty()) return null
        return JSONObject().apply {
            if (country.isNotEmpty()) put("country", country)
            if (ip.isNotEmpty()) put("ip", ip)
        }
    }

    /** POST to a full URL, without the session cookie. */
    fun enrolPost(url: String, body: JSONObject): JSONObject =
        run(Request.Builder().url(url).post(body.toString().toRequestBody(json)).build())

    /**
     * Same as enrolPost, but "/devices/enrol" is appended to the given base here.
     */
    fun enrol(api: String, body: JSONObject): JSONObject =
        run(Request.Builder().url("$api/devices/enrol")
            .post(body.toString().toRequestBody(json)).build())
}
