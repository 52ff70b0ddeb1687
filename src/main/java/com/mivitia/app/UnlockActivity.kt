/*
 * Unlocks a remote signer by posting a passphrase to "/signer/unlock", using either the typed text
 * or a copy kept encrypted in Prefs. The Go button picks the path: typed text with Remember
 * checked goes through seal, which encrypts with an authenticated device cipher and stores
 * "iv:ciphertext" before unlocking; typed text alone unlocks directly; an empty field with a
 * stored copy goes through open, which decrypts after authentication. Both seal and open go
 * through prompt, which continues only with the cipher returned by a successful BiometricPrompt.
 * refresh reads "/signer/status" and redraws the state line after each unlock attempt and after
 * forget.
 */
package com.mivitia.app

import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import javax.crypto.Cipher

/**
 * Unlocks the signer from the phone, by a typed passphrase, or with one
 * tap when the passphrase is kept sealed by a device key that needs the
 * phone's PIN or biometric.
 */
class UnlockActivity : AppCompatActivity() {

    /**
     * Holds the signer's locked or unlocked state as refresh last read it, while status holds the
     * outcome of the latest action.
     */
    private lateinit var state: TextView
    private lateinit var status: TextView
    private lateinit var pass: EditText
    private lateinit var remember: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unlock)
        title = "Unlock the signer"

        state = findViewById(R.id.state)
        status = findViewById(R.id.status)
        pass = findViewById(R.id.passphrase)
        remember = findViewById(R.id.remember)
        val go = findViewById<Button>(R.id.go)
        val forget = findViewById<Button>(R.id.forget)

        // Runs at startup so the hint and state line match any stored sealed copy right away.
        refresh()

        go.setOnClickListener {
            // Read on every click, so a forget between taps is seen.
            val sealed = Prefs.sealedPassphrase(this)
            val typed = pass.text.toString()
            // Order matters: typed text always beats the stored copy, so a one-off passphrase
            // leaves the sealed copy alone. With an empty field, the Remember box is ignored.
            when {
                // Type it and keep it sealed behind the phone's
                // PIN-or-biometric, so future unlocks are one tap.
                typed.isNotEmpty() && remember.isChecked -> seal(typed)
                // Use what is typed now, once.
                typed.isNotEmpty() -> unlock(typed)
                // One tap: unseal and unlock.
                sealed != null -> open(sealed)
                else -> status.text = "Type the signer passphrase, or set it up to keep it on this phone."
            }
        }
        forget.setOnClickListener {
            // Only clears the stored copy; this handler sends nothing to the server.
            Prefs.setSealedPassphrase(this, null)
            status.text = "Forgotten. Unlocks ask for the passphrase again."
            refresh()
        }
    }

    private fun refresh() {
        // Computed before the launch, so the state text reflects Prefs at the moment of the call.
        val sealed = Prefs.sealedPassphrase(this) != null
        pass.hint = if (sealed) "Signer passphrase (leave empty to use the one kept here)"
                    else "Signer passphrase"
        lifecycleScope.launch {
            // Network work runs on IO, and any exception becomes a failure that is shown on the
            // state line.
            val r = withContext(Dispatchers.IO) { runCatching { Api.get(this@UnlockActivity, "/signer/status") } }
            r.fold(
                onSuccess = {
                    val unlocked = it.optBoolean("unlocked")
                    state.text = (if (unlocked) "The signer is unlocked." else "The signer is locked; bots wait until it is unlocked.") +
                        (if (sealed) " A sealed passphrase is kept on this phone." else "")
                },
                onFailure = { state.text = "Could not read the signer: ${it.message}" },
            )
        }
    }

    /** Encrypt the passphrase with the device key once authenticated, then unlock. */
    private fun seal(passphrase: String) {
        // If no device cipher is available, nothing is stored and no prompt appears.
        val cipher = runCatching { Keys.unlockCipher(encrypt = true) }.getOrElse {
            status.text = "No unlock key on this phone: ${it.message}"
            return
        }
        // Encrypts with the cipher from the authentication result, not the one passed in.
        prompt(cipher, "Seal the passphrase on this phone") { authed ->
            val ct = authed.doFinal(passphrase.toByteArray(Charsets.UTF_8))
            // Base64 with NO_WRAP has no newlines or colons, so open can split the value at the
            // first colon, for example "AAAA:BBBB" gives iv "AAAA" and ciphertext "BBBB".
            Prefs.setSealedPassphrase(
                this,
                Base64.encodeToString(authed.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP),
            )
            // Clears the field so the next tap with it empty takes the sealed path.
            pass.setText("")
            // The passphrase is stored before the server checks it.
            unlock(passphrase)
        }
    }

    private fun open(sealed: String) {
        // A limit of 2 splits only at the first colon.
        val (iv, ct) = sealed.split(":", limit = 2)
        val cipher = runCatching {
            // Decrypting needs the same IV that seal stored.
            Keys.unlockCipher(encrypt = false, iv = Base64.decode(iv, Base64.NO_WRAP))
        }.getOrElse {
            status.text = "The sealed passphrase cannot be opened (${it.message}); type it and seal it again."
            return
        }
        // Bad Base64 or a failing doFinal is shown as a message instead of being thrown.
        prompt(cipher, "Unlock the signer") { authed ->
            runCatching { String(authed.doFinal(Base64.decode(ct, Base64.NO_WRAP)), Charsets.UTF_8) }
                .fold(
                    onSuccess = { unlock(it) },
                    onFailure = { status.text = "Could not open the sealed passphrase: ${it.message}" },
                )
        }
    }

    private fun prompt(cipher: Cipher, title: String, then: (Cipher) -> Unit) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // If the result carries no cipher, the callback returns and then never runs.
                then(result.cryptoObject?.cipher ?: return)
            }

            override fun onAuthenticationError(code: Int, err: CharSequence) {
                // Only onAuthenticationError is overridden, so status changes only on errors such
                // as cancelling.
                status.text = "Not done: $err"
            }
        }
        // The main executor lets the callbacks update views directly.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                // Strong biometric, or the phone's PIN/pattern/password.
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build(),
            BiometricPrompt.CryptoObject(cipher),
        )
    }

    private fun unlock(passphrase: String) {
        status.text = "Unlocking…"
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { Api.post(this@UnlockActivity, "/signer/unlock", JSONObject().put("passphrase", passphrase)) }
            }
            // An ApiError with code 401 means a wrong passphrase; any other failure shows its
            // message.
            status.text = r.fold(
                onSuccess = { "Unlocked. Bots and wallets are back." },
                onFailure = {
                    if (it is ApiError && it.code == 401) "Wrong passphrase." else "Not unlocked: ${it.message}"
                },
            )
            // Runs after either outcome, so the state line shows whether the signer is now
            // unlocked.
            refresh()
        }
    }
}
