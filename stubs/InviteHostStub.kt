// Stand-in for the invite download host (get.acme.example and get.c.acme.example, HTTPS on 443),
// which can't be had here. The JVM is pointed at this machine by a hosts file and trusts the
// certificate that the build makes (tools/android-resources.sh). It seals each invite itself, the
// mirror of Invite.open: Argon2id over the words (made already in normal form), then AES-GCM.
package com.mivitia.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONObject

class InviteHostStub(private val server: ServerStub) {
    class Invite(val id: String, val words: String, val link: String, val token: String, val sealed: JSONObject,
                 val kind: String, var burned: Boolean = false)

    val invites = ConcurrentHashMap<String, Invite>()
    private val https = HttpsServer.create(InetSocketAddress("get.acme.example", 443), 20)

    init {
        val ks = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("stub.keystore", "target/stub-host.p12")).inputStream().use { load(it, PASS) }
        }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, PASS) }
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) })
        https.createContext("/i/") { ex -> server.answer(ex) {
            val parts = ex.requestURI.path.removePrefix("/i/").split("/")
            val invite = invites[parts[0]]?.takeUnless { it.burned } ?: throw ServerStub.Fail(404, "no such invite")
            if (parts.getOrNull(1) == "used") {
                val proof = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).optString("proof")
                if (proof != ServerStub.sha256(invite.token.toByteArray())) throw ServerStub.Fail(403, "wrong proof")
                invite.burned = true; JSONObject().put("burned", true)
            } else JSONObject().put("sealed", invite.sealed).put("kind", invite.kind)
                .put("client", server.client).put("app", JSONObject().put("version", server.appVersion))
        } }
        https.start()
    }

    fun stop() = https.stop(0)

    /** The payload an invite carries: who it is for, its enrolment and its tunnel profile. */
    fun payload(kind: String, name: String = "phone", appSigner: String? = null): JSONObject {
        val wg = JSONObject().put("private_key", ServerStub.b64(server.bytes(32))).put("address", "10.66.0.2/32")
            .put("peer_pubkey", ServerStub.b64(server.bytes(32))).put("endpoint", server.host).put("port", 51820)
            .put("allowed_ips", "10.66.0.0/24")
        return JSONObject().put("client", server.client).put("name", name).put("kind", kind)
            .put("enrol", JSONObject().put("api", server.api).put("token", server.mintEnrolToken(name)))
            .put("wg", wg).putOpt("app_signer", appSigner).apply {
                if (kind == "bootstrap") put("bootstrap", ServerStub.hex(server.bytes(16)).also { server.bootstrapTokens[it] = false })
            }
    }

    /** A link that carries the payload itself, unsealed. */
    fun payloadLink(kind: String = "plain", appSigner: String? = null): String =
        "pirin://invite?p=" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload(kind, appSigner = appSigner).toString().toByteArray())

    /** A sealed invite held on this host, opened by five words. */
    fun create(kind: String = "plain"): Invite {
        val id = ServerStub.hex(server.bytes(5))
        val words = (1..5).map { WORDS[server.bytes(1)[0].toInt().and(0xff) % WORDS.size] }.joinToString(" ")
        val p = payload(kind)
        val salt = server.bytes(16); val nonce = server.bytes(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(argon2(words, salt), "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD("pirin-invite".toByteArray())
        val sealed = JSONObject().put("salt", ServerStub.b64(salt)).put("nonce", ServerStub.b64(nonce)).put("ct", ServerStub.b64(c.doFinal(p.toString().toByteArray())))
            .put("kdf", JSONObject().put("time_cost", KDF_TIME).put("memory_kib", KDF_MEMORY).put("parallelism", 1))
        return Invite(id, words, "https://get.acme.example/i/$id#${words.replace(' ', '-')}",
            p.getJSONObject("enrol").getString("token"), sealed, kind).also { invites[id] = it }
    }

    private fun argon2(words: String, salt: ByteArray): ByteArray {
        val gen = Argon2BytesGenerator()
        gen.init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(KDF_TIME).withMemoryAsKB(KDF_MEMORY).withParallelism(1).withSalt(salt).build())
        return ByteArray(32).also { gen.generateBytes(words.toByteArray(), it) }
    }

    companion object {
        private val PASS = "changeit".toCharArray()
        private const val KDF_TIME = 2
        private const val KDF_MEMORY = 8192
        private val WORDS = listOf("apple", "river", "stone", "cloud", "maple", "ember", "otter", "prism", "tulip", "cedar", "delta", "frost")
    }
}
