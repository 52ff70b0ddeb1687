/*
 * Lists the backup bundles that Backup.held returns in a spinner and offers two actions on the one
 * selected. Verify takes the backup passphrase and calls Backup.verify with the file. Restore also
 * needs a new passphrase of at least 12 characters, typed twice, and calls Backup.restore. Both
 * calls run on the IO dispatcher inside lifecycleScope and are wrapped in runCatching. Their JSON
 * result or exception message goes to the one status view.
 */
package com.mivitia.app

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Restores this server from a backup bundle kept on this phone. A
 *  bundle can be opened under its backup passphrase to check it, then
 *  restored with a new signer passphrase. */
class RestoreActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore)
        title = "Restore this server"
        val bundles = Backup.held(this)
        val spinner = findViewById<Spinner>(R.id.bundle)
        val status = findViewById<TextView>(R.id.status)
        val go = findViewById<Button>(R.id.go)
        // Labels are built in list order, so spinner position i names bundles[i]. Size uses
        // integer division, so a 5000-byte file shows as 4 KB.
        val labels = bundles.map {
            "${it.name}  (${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(Date(it.lastModified()))}, ${it.length() / 1024} KB, on this phone)"
        }
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        if (bundles.isEmpty()) {
            status.text = "No bundle on this phone. Take a backup first, on the server you want to restore from."
            // Only Restore is disabled here. Verify stays clickable, and its getOrNull lookup
            // returns silently when nothing is selected.
            go.isEnabled = false
        }
        // Open the selected bundle under the backup passphrase to check it
        // before restoring.
        findViewById<Button>(R.id.verify).setOnClickListener {
            val pass = findViewById<EditText>(R.id.backupPass).text.toString()
            if (pass.isEmpty()) {
                status.text = "Enter the backup passphrase to open the bundle."
                return@setOnClickListener
            }
            val file = bundles.getOrNull(spinner.selectedItemPosition) ?: return@setOnClickListener
            status.text = "Opening ${file.name} on the server…"
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    // Any exception from the call becomes a failure, and its message is shown in
                    // the status view.
                    runCatching { Backup.verify(this@RestoreActivity, file, pass) }
                }
                result.onSuccess { info ->
                    val rows = info.optJSONObject("rows")
                    status.text = buildString {
                        append("Bundle opens: ${info.optInt("keys")} keys, ")
                        append("made ${info.optString("made_at")}, ")
                        append("for client ${info.optString("client_code")}. ")
                        // Each key of the rows object is listed with its count, e.g.
                        // {"users":4,"logs":10} gives users 4, logs 10. A missing rows object
                        // leaves the list empty.
                        append("Rows: ${rows?.keys()?.asSequence()
                            ?.joinToString(", ") { "$it ${rows.optInt(it)}" } ?: ""}.")
                    }
                }.onFailure { status.text = "Could not open it: ${it.message}" }
            }
        }
        go.setOnClickListener {
            val pass = findViewById<EditText>(R.id.backupPass).text.toString()
            val newPass = findViewById<EditText>(R.id.newPass).text.toString()
            val newPass2 = findViewById<EditText>(R.id.newPass2).text.toString()
            // Length counts UTF-16 chars, so 11 characters are rejected and 12 pass.
            if (newPass.length < 12) {
                status.text = "The new signer passphrase needs at least 12 characters."
                return@setOnClickListener
            }
            if (newPass != newPass2) {
                status.text = "The two new passphrases differ."
                return@setOnClickListener
            }
            // Plain indexing relies on this button being disabled when the list is empty.
            val file = bundles[spinner.selectedItemPosition]
            // The button stays disabled for the whole run, so a second tap cannot start a parallel
            // restore. It is re-enabled only on failure, so after a success it stays off.
            go.isEnabled = false
            status.text = "Restoring from ${file.name}…"
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    runCatching { Backup.restore(this@RestoreActivity, file, pass, newPass) }
                }
                result.onSuccess { info ->
                    val rows = info.optJSONObject("rows")
                    status.text = buildString {
                        append("Restored: ${info.optInt("keys")} keys, ")
                        append("from a bundle made ${info.optString("made_at")}. ")
                        append("Rows: ${rows?.keys()?.asSequence()
                            ?.joinToString(", ") { "$it ${rows.optInt(it)}" } ?: ""}. ")
                        append("The signer is unlocked. ")
                        append("Enrol this phone again from the panel's Devices page so approvals are signed here.")
                    }
                }.onFailure {
                    status.text = "Not restored: ${it.message}"
                    go.isEnabled = true
                }
            }
        }
    }
}
