package com.mivitia.app

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONObject
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Device claim. An invite is fetched from the download host by id as a sealed blob and opened here
 * with the words the operator was given; the words never travel in the link.
 */
object Invite {
    /** The default download host the invite link points at. */
    const val DEFAULT_HOST = "get.acme.example"

    /** Invite download hosts, tried in order after the preferred one. */
    private val hosts = listOf(DEFAULT_HOST, "get.c.acme.example")

    class Fetched(
        val host: String,
        val sealed: JSONObject,
        val kind: String,
        val client: String,
        /** Optional app details sent with the invite; null when the host sent none. */
        val app: JSONObject?,
    )

    /** Resolve an id to its sealed payload and the host that answered it. Tries `preferred` first,
     * then the built-in hosts. */
    fun fetch(id: String, preferred: String?): Fetched {
        val candidates = (listOfNotNull(preferred) + hosts).distinct()
        var lastError: Exception? = null
        for (host in candidates) {
            try {
                Api.http.newCall(Request.Builder().url("https://$host/i/$id")
                    .header("Accept", "application/json").get().build()).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    when {
                        resp.code == 404 -> throw IllegalStateException(
                            "No invite with that code; it may have been used, burned or expired.")
                        !resp.isSuccessful -> throw IllegalStateException("Download host answered ${resp.code}")
                    }
                    val j = JSONObject(text)
                    val sealed = j.getJSONObject("sealed")
                    return Fetched(host, sealed, j.optString("kind"), j.optString("client"), j.optJSONObject("app"))
                }
            } catch (e: IllegalStateException) {
                throw e // an answer from a host is final; other hosts are not tried
            } catch (e: Exception) {
                lastError = e // unreachable or unusable: try the next candidate
            }
        }
        throw IllegalStateException("Could not reach the download host: ${lastError?.message}")
    }

    /** Normalise what the operator typed or scanned: trim, lowercase, split on whitespace, commas,
     * semicolons and hyphens, and join with single spaces. */
    fun normalize(words: String): String =
        words.trim().lowercase().split(Regex("[\\s,;-]+")).filter { it.isNotEmpty() }.joinToString(" ")

    /** Open a sealed invite with the words; returns the inner payload JSON. Argon2id then AES-GCM,
     * KDF parameters from the sealed blob. Throws on a wrong word set or a tampered blob. */
    fun open(sealed: JSONObject, words: String): JSONObject {
        val kdf = sealed.optJSONObject("kdf")  // KDF parameters from the blob, with defaults
        val salt = Base64.decode(sealed.getString("salt"), Base64.DEFAULT)
        val nonce = Base64.decode(sealed.getString("nonce"), Base64.DEFAULT)
        val ct = Base64.decode(sealed.getString("ct"), Base64.DEFAULT)

        val gen = Argon2BytesGenerator()
        gen.init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(kdf?.optInt("time_cost", 3) ?: 3)
            .withMemoryAsKB(kdf?.optInt("memory_kib", 65536) ?: 65536)
            .withParallelism(kdf?.optInt("parallelism", 1) ?: 1)
            .withSalt(salt).build())
        val key = ByteArray(32)
        gen.generateBytes(normalize(words).toByteArray(Charsets.UTF_8), key)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD("pirin-invite".toByteArray(Charsets.UTF_8))
        val plain = try {
            cipher.doFinal(ct) // throws AEADBadTagException on a wrong key or tampered blob
        } catch (e: Exception) {
            throw IllegalArgumentException("Those words do not open this invite. Check them with Acme and try again.")
        }
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    /** The payload carried directly in the link: base64url JSON, possibly without padding. */
    fun fromLink(p: String): JSONObject {
        val padded = p + "=".repeat((4 - p.length % 4) % 4)
        return JSONObject(String(Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
    }

    /** SHA-256 of this app's first signing certificate, as lowercase hex. Empty string if it cannot
     * be read. */
    fun selfSigner(c: Context): String {
        val pkg = c.packageManager.getPackageInfo(c.packageName, PackageManager.PackageInfoFlags.of(
            PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
        val certs = pkg.signingInfo?.apkContentsSigners ?: return ""
        val cert = certs.firstOrNull() ?: return ""
        return sha256Hex(cert.toByteArray())
    }

    fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Tell the download host that this invite was used, with SHA-256 of the enrolment token as
     * proof. Best-effort: any failure is ignored. */
    fun reportUsed(host: String, id: String, enrolToken: String) {
        try {
            val body = JSONObject().apply {
                put("proof", sha256Hex(enrolToken.toByteArray(Charsets.UTF_8)))
            }.toString().toRequestBody("application/json".toMediaType())
            Api.http.newCall(Request.Builder().url("https://$host/i/$id/used")
                .post(body).build()).execute().close()
        } catch (_: Throwable) { /* advisory only */ }
    }
}
