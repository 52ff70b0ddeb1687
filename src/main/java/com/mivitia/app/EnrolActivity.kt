package com.mivitia.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Enrolment from the panel's link: query a = server, t = token, c = client code. This screen makes
 * the phone's two hardware keys and registers them; on success this phone is the signing device
 * for this client.
 */
class EnrolActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enrol)
        val body = findViewById<TextView>(R.id.body)
        val status = findViewById<TextView>(R.id.status)
        val go = findViewById<Button>(R.id.go)

        val data = intent?.data
        val api = data?.getQueryParameter("a")
        val token = data?.getQueryParameter("t")
        val client = data?.getQueryParameter("c")
        // All three query values are needed; a missing or blank one leaves the button disabled for
        // the life of this screen.
        if (data == null || api.isNullOrBlank() || token.isNullOrBlank() || client.isNullOrBlank()) {
            body.text = "Open this from the enrolment code on the panel's Devices page (Settings, Devices, add a device), with the WireGuard tunnel on."
            go.isEnabled = false
            return
        }
        // Read once here, so the replace-on-enrol decision reflects the state when the screen
        // opened.
        val alreadyEnrolled = Prefs.enrolled(this)
        body.text = buildString {
            append("Client: $client\nServer: $api\n\n")
            append("This phone will make two signing keys inside its hardware keystore. From then on, approvals on this server are only taken with this phone's signature.")
            if (alreadyEnrolled) append("\n\nThis phone is already enrolled as \"${Prefs.deviceName(this@EnrolActivity)}\"; enrolling again replaces that.")
        }
        go.setOnClickListener {
            // Disabled so a second tap cannot start a parallel enrolment while this one runs.
            go.isEnabled = false
            status.text = "Making keys and enrolling…"
            lifecycleScope.launch {
                // Any failure is shown with its own message and the button is enabled again.
                val result = withContext(Dispatchers.IO) {
                    runCatching {
                        // Keys that still work are kept, so a refused enrolment leaves the phone
                        // signing for the one in force; broken ones are dropped for fresh ones.
                        if (alreadyEnrolled && !Keys.usable()) Keys.forget()
                        val signPub = Keys.ensure(Keys.MANUAL, true)
                        val autoPub = Keys.ensure(Keys.AUTO, false)
                        val resp = Api.enrol(api, JSONObject()
                            .put("token", token)
                            .put("sign_pubkey", signPub)
                            .put("auto_pubkey", autoPub)
                            .put("app_version", BuildConfig.VERSION_NAME)
                            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                            // Bundles already held on this phone.
                            .put("bundles", Backup.held(this@EnrolActivity).size))
                        // Saved only after the server accepts. A missing response field makes
                        // getString throw, which lands in onFailure with nothing saved.
                        Prefs.saveEnrolment(this@EnrolActivity, api,
                            resp.getString("client_code"), resp.getString("device_id"),
                            resp.getString("name"), resp.getString("ntfy_topic"),
                            resp.getString("session"))
                        // This name becomes the success value shown below.
                        resp.getString("name")
                    }
                }
                result.onSuccess { name ->
                    status.text = "Enrolled as \"$name\". This phone is now the signing device."
                    App.startService(this@EnrolActivity)
                    // Clearing the task keeps Back from returning to this enrolment screen.
                    startActivity(Intent(this@EnrolActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }.onFailure {
                    status.text = "Could not enrol: ${it.message}. Codes work once and for 30 minutes; issue a new one from the panel if needed."
                    go.isEnabled = true
                }
            }
        }
    }
}
