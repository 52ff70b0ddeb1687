// Stand-in for the app's own server, which can't be had here: a small working replacement with
// only the routes the app calls (API on port 8080 of the API host) and its ntfy push stream (port
// 80 of the same host), plus the invite download host (InviteHostStub). Enrol tokens, device keys,
// signatures, sealed backup bundles and the signer passphrase are handled for real.
package com.mivitia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class ServerStub(
    val host: String = "localhost",
    val client: String = "acme",
    private var signerPassphrase: String = "signer passphrase 1",
    val storage: JSONObject = JSONObject().put("url", "https://storage.acme.example/backups")
        .put("username", "acme-phone").put("password", "storage-secret-1"),
    var appVersion: String = "0.6.0",
    var appCode: Int = 21,
    var appFile: ByteArray = "the app's next build".toByteArray(),
) {
    val api = "http://$host:8080"
    val invites = InviteHostStub(this)

    class Device(val id: String, val name: String, val topic: String, val session: String,
                 val signKey: java.security.PublicKey, val autoKey: java.security.PublicKey)
    class Approval(val id: String, val summary: String, val message: ByteArray, val kind: String,
                   val payload: JSONObject, val usd: Double?, var status: String = "pending",
                   var decision: JSONObject? = null)
    class Push(val id: String, val time: Long, val json: JSONObject)

    private val random = SecureRandom()
    private val enrolTokens = ConcurrentHashMap<String, Pair<String, Long>>() // token → name, expiry
    val bootstrapTokens = ConcurrentHashMap<String, Boolean>()                // token → used
    val logins = ConcurrentHashMap<String, String>()                           // username → hash
    val devices = ConcurrentHashMap<String, Device>()
    val approvals = ConcurrentHashMap<String, Approval>()
    val records = CopyOnWriteArrayList<String>()                               // "<device or topic> <what> <detail>"
    var unlocked = false
    private var keys = (1..3).map { hex(bytes(32)) }
    private var rows = JSONObject().put("accounts", 2).put("bots", 1)
    private val pushes = ConcurrentHashMap<String, CopyOnWriteArrayList<Push>>()
    private val listeners = CopyOnWriteArrayList<Pair<String, LinkedBlockingQueue<Push>>>()
    private var seq = 0

    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "server-stub").apply { isDaemon = true } }
    private val apiServer = HttpServer.create(InetSocketAddress(host, 8080), 50)
    private val ntfyServer = HttpServer.create(InetSocketAddress(host, 80), 50)

    init {
        apiServer.createContext("/") { ex -> answer(ex) { apiRoute(ex) } }
        ntfyServer.createContext("/") { ex -> stream(ex) }
        for (s in listOf(apiServer, ntfyServer)) { s.executor = pool; s.start() }
    }

    /** Ends every open push stream, as a dropped connection would. */
    fun dropStreams() = listeners.forEach { it.second.offer(STOP) }

    fun stop() {
        dropStreams()
        apiServer.stop(0); ntfyServer.stop(0); invites.stop(); pool.shutdownNow()
    }

    // --- for a person or a test driving the server ------------------------------------------

    /** A one-time enrolment link for the panel's Devices page, live for 30 minutes. */
    fun enrolLink(name: String = "phone"): String =
        "pirin://enrol?a=${enc(api)}&t=${mintEnrolToken(name)}&c=$client"

    fun mintEnrolToken(name: String): String =
        hex(bytes(16)).also { enrolTokens[it] = name to System.currentTimeMillis() + 30 * 60_000 }

    /** A new approval waiting for a signature, pushed to every enrolled device. */
    fun createApproval(summary: String, text: String, kind: String = "transfer", usd: Double? = null,
                       payload: JSONObject = JSONObject()): String {
        val id = "ap${synchronized(this) { ++seq }}"
        approvals[id] = Approval(id, summary, text.toByteArray(), kind, payload, usd)
        publish("Approval waiting", summary, "$api/#/approvals?approval=$id", emptyList(), 5)
        return id
    }

    fun lockSigner() { unlocked = false; publish("The signer is locked", "Unlock it to let bots run.", "$api/#/signer", listOf("lock"), 5) }
    fun serverBackup() = publish("Server backup made", "A fresh backup bundle is ready.", "$api/#/backups", listOf("floppy_disk"), 3)
    fun announceUpdate() = publish("Update $appVersion", "A new app build is on your server.", "$api/#/devices", listOf("package"), 3)

    fun publish(title: String, message: String, click: String, tags: List<String>, priority: Int) {
        for (d in devices.values) {
            val id = hex(bytes(6))
            val p = Push(id, System.currentTimeMillis(), JSONObject().put("id", id).put("event", "message")
                .put("time", System.currentTimeMillis() / 1000).put("topic", d.topic).put("title", title)
                .put("message", message).put("click", click).put("tags", JSONArray(tags)).put("priority", priority))
            pushes.getOrPut(d.topic) { CopyOnWriteArrayList() }.add(p)
            listeners.filter { it.first == d.topic }.forEach { it.second.offer(p) }
        }
    }

    // --- the API --------------------------------------------------------------------------

    class Fail(val code: Int, val detail: String) : Exception(detail)

    /** Writes what a route returns, or its failure as a status with {"detail": …}. */
    fun answer(ex: HttpExchange, route: () -> Any) {
        val (code, body) = try { 200 to route() } catch (f: Fail) { f.code to JSONObject().put("detail", f.detail) }
            catch (e: Exception) { 400 to JSONObject().put("detail", "bad request: ${e.message}") }
        val bytes = when (body) { is ByteArray -> body; else -> body.toString().toByteArray() }
        ex.responseHeaders.add("Content-Type", when (body) {
            is ByteArray -> "application/vnd.android.package-archive"; is String -> "text/html"; else -> "application/json" })
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun apiRoute(ex: HttpExchange): Any {
        val path = ex.requestURI.path
        val get = ex.requestMethod == "GET"
        val body = if (get) JSONObject() else ex.requestBody.readBytes().toString(Charsets.UTF_8)
            .let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when {
            get && path == "/health" -> return JSONObject().put("ok", true)
            path == "/devices/enrol" -> return enrol(body)
            path == "/invites/bootstrap" -> return bootstrap(body)
        }
        val device = session(ex)
        val approval = Regex("/approvals/([^/]+)/(message|decide)").matchEntire(path)
        val deviceEvent = Regex("/devices/([^/]+)/(hello|backup|recovery-card)").matchEntire(path)
        return when {
            get && path == "/" -> "<html><body><h1>$client</h1><p>Console of your server.</p></body></html>"
            get && path == "/approvals" -> JSONArray(approvals.values.filter { it.status == "pending" }.sortedBy { it.id }
                .map { JSONObject().put("approval_id", it.id).put("summary", it.summary).put("kind", it.kind) })
            approval != null -> {
                val a = approvals[approval.groupValues[1]]?.takeIf { it.status == "pending" }
                    ?: throw Fail(404, "no such approval")
                if (approval.groupValues[2] == "message") JSONObject().put("summary", a.summary)
                    .put("message", b64(a.message)).put("kind", a.kind)
                    .put("payload", a.payload).apply { a.usd?.let { put("usd", it) } }
                else decide(a, body)
            }
            get && path == "/signer/status" -> JSONObject().put("unlocked", unlocked)
            path == "/signer/unlock" -> {
                if (body.optString("passphrase") != signerPassphrase) throw Fail(401, "wrong passphrase")
                unlocked = true; JSONObject().put("unlocked", true)
            }
            path == "/backup/bundle" -> {
                if (!unlocked) throw Fail(423, "the signer is locked")
                val pass = body.optString("backup_passphrase")
                if (pass.length < 12) throw Fail(400, "the backup passphrase needs at least 12 characters")
                JSONObject().put("keys", keys.size).put("client_code", client).put("bundle", seal(pass))
            }
            path == "/backup/verify" -> open(body).let { JSONObject().put("keys", it.getJSONArray("keys").length())
                .put("made_at", it.getString("made_at")).put("client_code", it.getString("client_code")).put("rows", it.getJSONObject("rows")) }
            path == "/restore" -> {
                val b = open(body)
                val pass = body.optString("passphrase")
                if (pass.length < 12) throw Fail(400, "the new passphrase needs at least 12 characters")
                keys = (0 until b.getJSONArray("keys").length()).map { b.getJSONArray("keys").getString(it) }
                rows = b.getJSONObject("rows"); signerPassphrase = pass; unlocked = true
                JSONObject().put("keys", keys.size).put("made_at", b.getString("made_at")).put("rows", rows)
            }
            deviceEvent != null -> {
                if (deviceEvent.groupValues[1] != device.id) throw Fail(403, "not this device")
                records.add("${device.id} ${deviceEvent.groupValues[2]} $body"); JSONObject().put("ok", true)
            }
            get && path == "/devices/backup-storage" -> storage
            get && path == "/devices/app" -> JSONObject().put("available", true).put("version", appVersion)
                .put("code", appCode).put("sha256", sha256(appFile))
            get && path == "/devices/app.apk" -> appFile
            else -> throw Fail(404, "no route $path")
        }
    }

    private fun session(ex: HttpExchange): Device {
        val s = ex.requestHeaders.getFirst("Cookie")?.substringAfter("mr2_session=", "")?.substringBefore(";")
        return devices.values.firstOrNull { it.session == s } ?: throw Fail(401, "not signed in")
    }

    private fun enrol(b: JSONObject): JSONObject {
        val token = b.optString("token")
        val (name, expiry) = enrolTokens.remove(token) ?: throw Fail(403, "unknown or used enrolment code")
        if (expiry < System.currentTimeMillis()) throw Fail(403, "the enrolment code has expired")
        val d = Device("dev${devices.size + 1}", name, hex(bytes(8)), hex(bytes(24)),
            publicKey(b.getString("sign_pubkey")), publicKey(b.getString("auto_pubkey")))
        devices[d.id] = d
        records.add("${d.id} enrol $b")
        return JSONObject().put("client_code", client).put("device_id", d.id).put("name", d.name)
            .put("ntfy_topic", d.topic).put("session", d.session)
    }

    private fun bootstrap(b: JSONObject): JSONObject {
        if (bootstrapTokens.replace(b.optString("token"), false, true) != true) throw Fail(403, "unknown or used bootstrap token")
        if (logins.isNotEmpty()) throw Fail(409, "the first login exists already")
        val user = b.optString("username")
        if (user.isBlank() || b.optString("password").length < 12) throw Fail(400, "username and a 12-character password needed")
        logins[user] = sha256(b.getString("password").toByteArray())
        return JSONObject().put("username", user)
    }

    private fun decide(a: Approval, b: JSONObject): JSONObject {
        if (b.optBoolean("approve")) {
            val d = devices[b.optString("device_id")] ?: throw Fail(403, "unknown device")
            val key = when (b.optString("mode")) { "manual" -> d.signKey; "auto" -> d.autoKey; else -> throw Fail(400, "unknown mode") }
            val ok = runCatching {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key); update(a.message); verify(Base64.getDecoder().decode(b.getString("signature")))
                }
            }.getOrDefault(false)
            if (!ok) throw Fail(403, "the signature does not verify")
        }
        a.status = if (b.optBoolean("approve")) "approved" else "rejected"
        a.decision = b
        return JSONObject().put("status", a.status)
    }

    private fun publicKey(b64: String) = runCatching {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))
    }.getOrElse { throw Fail(400, "not an EC public key") }

    // --- backup bundles: the key material sealed under the backup passphrase ---------------

    private fun bundleKey(pass: String, salt: ByteArray) = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(pass.toCharArray(), salt, 20_000, 256)).encoded, "AES")

    private fun seal(pass: String): String {
        val plain = JSONObject().put("client_code", client).put("made_at", Instant.now().toString())
            .put("keys", JSONArray(keys)).put("rows", rows)
        val salt = bytes(16); val nonce = bytes(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, bundleKey(pass, salt), GCMParameterSpec(128, nonce))
        return JSONObject().put("v", 1).put("salt", b64(salt)).put("nonce", b64(nonce))
            .put("ct", b64(c.doFinal(plain.toString().toByteArray()))).toString()
    }

    private fun open(body: JSONObject): JSONObject {
        val s = runCatching { JSONObject(body.getString("bundle")) }.getOrElse { throw Fail(400, "not a bundle") }
        val d = Base64.getDecoder()
        return runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, bundleKey(body.optString("backup_passphrase"), d.decode(s.getString("salt"))),
                GCMParameterSpec(128, d.decode(s.getString("nonce"))))
            JSONObject(String(c.doFinal(d.decode(s.getString("ct")))))
        }.getOrElse { throw Fail(400, "the backup passphrase does not open this bundle") }
    }

    // --- the ntfy stream ---------------------------------------------------------------------

    private fun stream(ex: HttpExchange) {
        val topic = ex.requestURI.path.removePrefix("/").substringBefore("/json")
        // With no since, this stub sends the whole backlog, where ntfy sends only new messages.
        // Since is read only as a message id or a count of minutes such as 10m, so other durations
        // or a Unix time also give the whole backlog, though ntfy filters by them.
        val since = ex.requestURI.query?.substringAfter("since=")?.substringBefore("&") ?: "all"
        // Only a topic of an enrolled device is streamed, and any other gets 404, whereas ntfy
        // creates a topic on its first subscription.
        if (devices.values.none { it.topic == topic }) { ex.sendResponseHeaders(404, -1); ex.close(); return }
        records.add("$topic stream $since")
        val queue = LinkedBlockingQueue<Push>()
        val me = topic to queue
        listeners.add(me)
        try {
            ex.responseHeaders.add("Content-Type", "application/x-ndjson")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            fun send(j: JSONObject) { out.write((j.toString() + "\n").toByteArray()); out.flush() }
            send(JSONObject().put("id", hex(bytes(6))).put("event", "open").put("topic", topic))
            val held = pushes[topic].orEmpty()
            val after = held.indexOfFirst { it.id == since }
            val backlog = when {
                after >= 0 -> held.drop(after + 1)
                since.endsWith("m") -> held.filter { it.time >= System.currentTimeMillis() - (since.dropLast(1).toLongOrNull() ?: 0) * 60_000 }
                else -> held
            }
            backlog.forEach { queue.remove(it); send(it.json) }
            while (true) {
                val p = queue.poll(25, TimeUnit.SECONDS)
                if (p === STOP) break
                send(p?.json ?: JSONObject().put("id", hex(bytes(6))).put("event", "keepalive").put("topic", topic))
            }
        } catch (_: Exception) {
        } finally { listeners.remove(me); ex.close() }
    }

    fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    companion object {
        private val STOP = Push("", 0, JSONObject())
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        fun sha256(b: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(b))
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /** Runs the stub servers on their own and prints what a person needs to drive them. */
        @JvmStatic fun main(args: Array<String>) {
            val s = ServerStub()
            s.printLinks()
            println("Type: approval <summary> | lock | backup | update | quit")
            while (true) {
                val line = readLine()?.trim() ?: break
                when (line.substringBefore(' ')) {
                    "approval" -> println(s.createApproval(line.substringAfter(' ', "A transfer"), "Send 10 USDC to 0xabc"))
                    "lock" -> s.lockSigner()
                    "backup" -> s.serverBackup()
                    "update" -> s.announceUpdate()
                    "quit" -> break
                }
            }
            s.stop()
        }
    }

    fun printLinks() {
        println("API: $api  (signer passphrase: \"$signerPassphrase\")")
        println("Enrolment link: ${enrolLink()}")
        for (kind in listOf("bootstrap", "plain")) invites.create(kind).let {
            println("Invite ($kind): code ${it.id}, words \"${it.words}\", link ${it.link}")
        }
        println("Payload link: ${invites.payloadLink()}")
    }
}
