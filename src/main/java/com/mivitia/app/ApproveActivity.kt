/*
 * Shows one pending approval and sends the user's decision on it to the server. On create, the
 * approval id comes from the launching intent, and the message is fetched on the IO dispatcher;
 * both buttons stay disabled until that fetch succeeds. Approving builds a Keystore signer,
 * unlocks it through the biometric prompt, signs the stored message bytes and posts the result
 * through decide. Rejecting posts to decide straight away without a signature. The message field
 * links the load to sign, and approvalId is used by both network calls.
 */
package com.mivitia.app

import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.security.Signature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opened with an approval id. Loads the message to sign, shows the summary plus the
 * exact message text, and signs it with a Keystore Signature only after the
 * biometric / device-credential prompt succeeds. The signature goes to /decide.
 */
class ApproveActivity : AppCompatActivity() {

    /**
     * Set only in onCreate from the "approval_id" extra, and used in the paths of both the fetch
     * and the decide requests.
     */
    lateinit var approvalId: String
    /**
     * Stays null until the fetch succeeds; sign returns early while it is null.
     */
    private var message: ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approve)

        // Without the extra, the activity finishes and returns before any view is looked up or
        // listener is set, so approvalId is never read unset.
        approvalId = intent.getStringExtra("approval_id") ?: run { finish(); return }
        val summaryView = findViewById<TextView>(R.id.summary)
        val detailView = findViewById<TextView>(R.id.detail)
        val statusView = findViewById<TextView>(R.id.status)
        val approveButton = findViewById<Button>(R.id.approve)
        val rejectButton = findViewById<Button>(R.id.reject)
        // Both buttons stay off until the message is loaded, so neither path can run with nothing
        // to sign.
        approveButton.isEnabled = false
        rejectButton.isEnabled = false

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any network or JSON exception into a failed Result, which the
                // code back on the main thread then handles.
                runCatching { Api.get(this@ApproveActivity, "/approvals/$approvalId/message?approve=true") }
            }
            result.onSuccess { json ->
                summaryView.text = json.getString("summary")
                // The decoded bytes are kept as they are; the same bytes shown as UTF-8 text below
                // are the ones later passed to the signature.
                message = Base64.decode(json.getString("message"), Base64.DEFAULT)
                detailView.text = String(message!!, Charsets.UTF_8)
                approveButton.isEnabled = true
                rejectButton.isEnabled = true
            }.onFailure { e ->
                // A 404 means the approval was already decided or has expired.
                statusView.text =
                    if (e is ApiError && e.code == 404)
                        "This approval no longer exists (decided already, or expired)."
                    else "Could not load the approval: ${e.message}"
            }
        }

        // The buttons stay enabled while the prompt is open, so a cancelled or failed prompt can
        // be tried again.
        approveButton.setOnClickListener { sign(statusView, approveButton, rejectButton) }
        // Both buttons are disabled before the request, so a second tap cannot send another
        // decision.
        rejectButton.setOnClickListener {
            approveButton.isEnabled = false
            rejectButton.isEnabled = false
            decide(JSONObject().put("approve", false), statusView)
        }
    }

    private fun sign(statusView: TextView, approve: Button, reject: Button) {
        val msg = message ?: return
        val signature: Signature = runCatching { Keys.signer(Keys.MANUAL) }
            .getOrElse { e ->
                // Without a usable signing key nothing can be signed: report it and stop.
                statusView.text = "This phone's signing key is not usable (${e.message}). " +
                    "Enrol the phone again from the panel."
                return
            }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // If the result holds no crypto object, nothing is sent, no status is shown
                    // and the buttons stay enabled.
                    val s = result.cryptoObject?.signature ?: return
                    s.update(msg)
                    val sig = Base64.encodeToString(s.sign(), Base64.NO_WRAP)
                    // The buttons are disabled only once a signature exists.
                    approve.isEnabled = false
                    reject.isEnabled = false
                    decide(
                        JSONObject().put("approve", true).put("signature", sig)
                            .put("device_id", Prefs.deviceId(this@ApproveActivity))
                            .put("mode", "manual").putOpt("where", Api.where(this@ApproveActivity)),
                        statusView,
                    )
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Cancellation also arrives here; only the status changes, so Approve can be
                    // tapped again.
                    statusView.text = "Not signed: $errString"
                }
            },
        )
        // Strong biometrics, with the device credential allowed as a fallback.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Sign this approval")
            .setSubtitle(findViewById<TextView>(R.id.summary).text)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
        // CryptoObject(signature): the signature is usable only after this prompt succeeds.
        prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
    }

    /**
     * Both the reject path and the approve path call this; the status text depends on the body's
     * "approve" flag.
     */
    fun decide(body: JSONObject, statusView: TextView) {
        statusView.text =
            if (body.getBoolean("approve")) "Sending the signed approval…" else "Rejecting…"
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { Api.post(this@ApproveActivity, "/approvals/$approvalId/decide", body) }
            }
            result.onSuccess { json ->
                statusView.text =
                    if (json.optString("status") == "approved")
                        "Approved and signed. The server is carrying it out; you will get a push when it is done."
                    else "Rejected."
                // The Approve button becomes a Done button that closes the screen; Reject stays
                // disabled.
                findViewById<Button>(R.id.approve).apply {
                    text = "Done"
                    setOnClickListener { finish() }
                    isEnabled = true
                }
            }.onFailure { e ->
                statusView.text = "The server did not take it: ${e.message}"
            }
        }
    }
}
