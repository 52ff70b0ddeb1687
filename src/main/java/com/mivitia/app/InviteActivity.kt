package com.mivitia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * The join flow. The invite brings its own tunnel profile, and the phone brings that tunnel up
 * before it enrolls. Android's consent to run the tunnel is asked here.
 */
class InviteActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var body: TextView
    private lateinit var go: Button
    private lateinit var words: EditText
    private lateinit var loginBox: View

    private var payload: JSONObject? = null
    private var inviteId: String? = null
    /**
     * Set from the https link or from a fetch, and reused for the fetch fallback and reportUsed;
     * null on the other paths until a fetch sets it.
     */
    private var host: String? = null
    /**
     * Sealed invite from the last fetch, kept so that retrying with corrected words skips the
     * network fetch.
     */
    private var sealed: JSONObject? = null
    private var wordsGiven: String? = null

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. The continuation is cleared on both outcomes, so a later result cannot
     * rerun it.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) pendingConsent?.invoke()
        else status.text = "Pirin needs permission to run its tunnel. Tap Continue to try again."
        pendingConsent = null
    }
    private var pendingConsent: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        body = findViewById(R.id.body); status = findViewById(R.id.status)
        words = findViewById(R.id.words); loginBox = findViewById(R.id.loginBox); go = findViewById(R.id.go)

        val data: Uri? = intent?.data
        if (data != null && data.scheme == "pirin" && data.host == "invite") {
            val p = data.getQueryParameter("p") ?: ""
            // A missing p becomes an empty string, and any exception from decoding it leaves
            // payload null.
            payload = runCatching { Invite.fromLink(p) }.getOrNull()
            if (payload == null) { body.text = "This invite link is not readable. Ask for a new one."; go.isEnabled = false; return }
        } else if (data != null && data.scheme == "https") {
            host = data.host
            // Only paths whose first segment is "i" count, so /i/abc gives "abc" and /x/abc gives
            // null.
            inviteId = data.pathSegments.getOrNull(1)?.takeIf { data.pathSegments.firstOrNull() == "i" }
            // The fragment carries the words. A blank fragment counts as absent, so the words
            // field is shown instead.
            wordsGiven = data.fragment?.takeIf { it.isNotBlank() }
            if (inviteId == null) { body.text = "This link is not an invite."; go.isEnabled = false; return }
        } else {
            // The code is trimmed and lowercased so that typed variants match the same invite.
            inviteId = intent.getStringExtra("code")?.trim()?.lowercase()
            wordsGiven = intent.getStringExtra("words")
            if (inviteId.isNullOrBlank()) {
                body.text = "Enter the invite code and the words on the first screen."; go.isEnabled = false; return
            }
        }
        // The words field is needed only when neither a payload nor words came with the link.
        if (payload == null && wordsGiven == null) words.visibility = View.VISIBLE
        describe()

        // Each early return above happens before this point, leaving Continue both disabled and
        // without a listener.
        go.setOnClickListener { step() }
    }

    private fun describe() {
        val p = payload
        if (p != null) {
            body.text = "Invite for ${p.optString("client")}: this phone becomes \"${p.optString("name")}\"." +
                (if (p.optString("kind") == "bootstrap") " You will create your server's first login." else "") +
                "\n\nThe app brings up its own private tunnel to your server; no other VPN app is needed. " +
                "Android asks once to allow that."
        } else {
            body.text = "Invite $inviteId. " + (if (wordsGiven == null) "Type the five words you were given, then continue." else "Continue to open it.")
        }
    }

    /**
     * This is re-entered from the button, after consent returns OK, and after openSealed succeeds,
     * so every check below runs again on each pass.
     */
    private fun step() {
        val p = payload
        if (p == null) { openSealed(); return }

        // Check the app's signer before the tunnel opens.
        if (Invite.selfSigner(this) != p.optString("app_signer") && p.optString("app_signer").isNotEmpty()) {
            status.text = "STOP. This copy of the app is not the one your invite expects (its signing " +
                "key differs). Delete it and download the app again from the address on your welcome sheet."
            // Continue stays disabled for the life of this activity. An empty app_signer skips the
            // check entirely.
            go.isEnabled = false; return
        }

        // For a bootstrap invite, the first pass only reveals the login box, and the next tap
        // proceeds because the box is now visible.
        if (p.optString("kind") == "bootstrap" && loginBox.visibility != View.VISIBLE) {
            loginBox.visibility = View.VISIBLE
            status.text = "Choose the login for your server, then continue."
            go.text = "Create login and join"
            return
        }

        val consentIntent = Vpn.consentIntent(this)
        if (consentIntent != null) {
            // After RESULT_OK, step restarts from the top instead of calling join directly.
            pendingConsent = { step() }
            status.text = "Android asks whether Pirin may run a tunnel."
            consent.launch(consentIntent)   // result continues in the registered callback above
            return
        }
        join(p)
    }

    private fun openSealed() {
        val id = inviteId ?: return
        val w = wordsGiven ?: words.text.toString()
        // Normalized text with fewer than three space-separated parts is rejected before any
        // network call.
        if (Invite.normalize(w).split(" ").size < 3) { words.error = "Type all the words"; return }
        // Continue is disabled so a second tap cannot launch a parallel fetch, and it is
        // re-enabled whatever the outcome.
        go.isEnabled = false; status.text = "Fetching your invite…"
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                runCatching {
                    // When an earlier attempt cached sealed, a Fetched is rebuilt from it and the
                    // fetch is skipped. Only the sealed object and the host carry over.
                    val f = sealed?.let { s -> Invite.Fetched(host ?: "get.invites.example", s, "", "", null) }
                        ?: Invite.fetch(id, host)
                    // These are cached before opening, so a failed open with wrong words still
                    // keeps them for the retry.
                    sealed = f.sealed; host = f.host
                    Invite.open(f.sealed, w)
                }
            }
            go.isEnabled = true
            // On success the flow continues straight into step, so the user does not have to tap
            // again.
            res.onSuccess { i -> payload = i; words.visibility = View.GONE; status.text = ""; describe(); step() }
                .onFailure { e -> status.text = e.message ?: "Could not open the invite." }
        }
    }

    private fun join(p: JSONObject) {
        val bootstrap = p.optString("kind") == "bootstrap"
        // The fields are read on the main thread before switching to IO. The values only matter
        // for bootstrap invites.
        val user = findViewById<EditText>(R.id.username).text.toString().trim()
        val pass = findViewById<EditText>(R.id.password).text.toString()
        if (bootstrap) {
            if (user.isEmpty()) { status.text = "Choose a username."; return }
            // A password of 11 characters is rejected and one of 12 is accepted.
            if (pass.length < 12) { status.text = "The password needs at least 12 characters."; return }
            if (pass != findViewById<EditText>(R.id.password2).text.toString()) { status.text = "The passwords differ."; return }
        }
        go.isEnabled = false
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                runCatching {
                    val enrol = p.getJSONObject("enrol")
                    val apiUrl = enrol.getString("api")

                    // 1. Tunnel first. Everything after this uses the enrolment address.
                    Prefs.setWgConf(this@InviteActivity, Vpn.profileText(p.getJSONObject("wg")))
                    host?.let { Prefs.setGetHost(this@InviteActivity, it) }
                    post("Bringing the tunnel up…")
                    if (!Vpn.up(this@InviteActivity)) error("The tunnel did not come up: ${Vpn.lastError}")
                    var reachable = false
                    // Polls /health up to 30 times, one second apart. An exception or a non-2xx
                    // response counts as not answering.
                    for (attempt in 1..30) {
                        if (runCatching {
                                Api.http.newCall(Request.Builder().url("$apiUrl/health").get().build())
                                    .execute().use { it.isSuccessful }
                            }.getOrDefault(false)) { reachable = true; break }
                        delay(1000)
                    }
                    if (!reachable) error("The tunnel is up but your server does not answer yet. Check the phone has internet, then try again.")

                    // 2. The login, now that the tunnel is up.
                    if (bootstrap) {
                        post("Creating your login…")
                        Api.enrolPost("$apiUrl/invites/bootstrap",
                            JSONObject().put("token", p.getString("bootstrap"))
                                .put("username", user).put("password", pass))
                    }

                    // 3. Keys and enrolment.
                    post("Making keys and enrolling…")
                    // On re-enrolment keys that still work are kept, so a failed enrolment leaves the
                    // phone signing for the one in force; broken ones are dropped, and ensure() creates
                    // fresh ones.
                    if (Prefs.enrolled(this@InviteActivity) && !Keys.usable()) Keys.forget()
                    // The manual key is passed true and the auto key false, and only the manual
                    // key is sent as sign_pubkey.
                    val signKey = Keys.ensure(Keys.MANUAL, true)
                    val autoKey = Keys.ensure(Keys.AUTO, false)
                    val body = JSONObject()
                        .put("token", enrol.getString("token"))
                        .put("sign_pubkey", signKey)
                        .put("auto_pubkey", autoKey)
                        .put("app_version", BuildConfig.VERSION_NAME)
                        .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("bundles", Backup.held(this@InviteActivity).size)
                    val r = Api.enrol(apiUrl, body)
                    // Enrolment is saved only after Api.enrol returns, and any missing field
                    // throws, which surfaces as "Not joined".
                    Prefs.saveEnrolment(this@InviteActivity, apiUrl, r.getString("client_code"), r.getString("device_id"),
                        r.getString("name"), r.getString("ntfy_topic"), r.getString("session"))
                    // Reported only when the invite came with an id, meaning the https or code
                    // paths; a pirin link leaves inviteId null.
                    inviteId?.let { Invite.reportUsed(host ?: "get.invites.example", it, enrol.getString("token")) }
                    r.getString("name")
                }
            }
            res.onSuccess { name ->
                status.text = "Joined as \"$name\". This phone is the signing device."
                App.startService(this@InviteActivity)
                // The task is cleared so that Back cannot return to this invite screen after
                // joining.
                startActivity(Intent(this@InviteActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }.onFailure { e -> status.text = "Not joined: ${e.message}"; go.isEnabled = true }
        }
    }

    /**
     * status may only be touched on the main thread, and the join steps call this from inside the
     * IO block.
     */
    private suspend fun post(text: String) = withContext(Dispatchers.Main) { status.text = text }
}
