/*
 * Builds one settings screen in onCreate: enrolment and signing-key status, tunnel control,
 * backup-storage credentials fetched from the server, the location values stamped on signatures,
 * backup bundle actions, and the auto-sign policy. Network and file work (Api calls, Vpn.up,
 * Backup.take and verify, Policy.sweep) runs on Dispatchers.IO inside lifecycleScope, and results
 * are written back on the main thread, mostly into the shared status view. The local helpers
 * showTunnel, showHeld and showLog re-read current state and are called again after the actions
 * that change it. The passphrase field feeds both the backup and the inspect buttons.
 */
package com.mivitia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This phone, and its link to the server: the tunnel it runs, how it proves itself, where its
 * signatures claim to be, and the scheduled backup.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * Every view is wired once here; the screen refreshes only through the show helpers called
     * after actions, so state changed elsewhere appears only when one of them runs again.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_settings)
        title = "Backups and this device"

        val device    = findViewById<TextView>(R.id.device)
        val tunnel    = findViewById<TextView>(R.id.tunnel)
        val tunnelBtn = findViewById<Button>(R.id.tunnelUp)
        val stUrl     = findViewById<TextView>(R.id.stUrl)
        val stUser    = findViewById<TextView>(R.id.stUser)
        val stPass    = findViewById<TextView>(R.id.stPass)
        val pass      = findViewById<EditText>(R.id.passphrase)
        val auto      = findViewById<CheckBox>(R.id.auto)
        val go        = findViewById<Button>(R.id.backup)
        val status    = findViewById<TextView>(R.id.status)
        val held      = findViewById<TextView>(R.id.held)
        val country   = findViewById<EditText>(R.id.country)
        val ip        = findViewById<EditText>(R.id.ip)
        // Minute precision with Locale.US keeps the digits and layout the same on any device
        // locale; it is used only by showHeld.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // The key line checks only the MANUAL key; the AUTO policy key is checked separately when
        // the policy is saved.
        device.text = "Enrolled as \"${Prefs.deviceName(this)}\" on ${Prefs.client(this)} " +
            "(${Prefs.api(this)}).\nSigning keys: " +
            if (Keys.exists(Keys.MANUAL)) "present, in the hardware keystore" else "missing: enrol again"

        // Without a profile the button is hidden and nothing else is shown; with one, the state's
        // enum name is lowercased and any lastError is appended in parentheses.
        fun showTunnel() {
            if (!Vpn.hasProfile(this)) {
                tunnel.text = "Tunnel: run by the WireGuard app on this phone (this app holds no profile; a new invite moves it in here)."
                tunnelBtn.visibility = View.GONE
                return
            }
            tunnel.text = "Tunnel: ${Vpn.state.name.lowercase()}" +
                (Vpn.lastError?.let { " ($it)" } ?: "") + ", run by this app."
            tunnelBtn.visibility = View.VISIBLE
        }
        showTunnel()
        // When consentIntent returns an intent, that is launched instead of Vpn.up, so the tunnel
        // comes up only on a later tap once no consent is needed.
        tunnelBtn.setOnClickListener {
            val consent = Vpn.consentIntent(this)
            if (consent != null) startActivity(consent)
            else {
                tunnel.text = "Tunnel: connecting…"
                lifecycleScope.launch {
                    // Vpn.up runs off the main thread; showTunnel then runs back on the main
                    // thread to show the resulting state.
                    withContext(Dispatchers.IO) { Vpn.up(this@SettingsActivity) }
                    showTunnel()
                }
            }
        }

        // The label is both the visible prefix and the clip label; shown defaults to value but can
        // differ, so the text on screen need not match what is copied.
        fun copyable(clipboard: ClipboardManager, view: TextView, label: String, value: String, shown: String = value) {
            view.text = "$label: $shown"
            view.setOnClickListener {
                clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
                Toast.makeText(this, "$label copied", Toast.LENGTH_SHORT).show()
            }
        }

        // The fields are cleared first, so until the request finishes only the loading line is
        // visible.
        stUrl.text = "URL: loading…"; stUser.text = ""; stPass.text = ""
        lifecycleScope.launch {
            // runCatching inside withContext returns a Result, so network errors end in onFailure
            // instead of escaping the coroutine; both handlers run on the main thread.
            withContext(Dispatchers.IO) { runCatching { Api.get(this@SettingsActivity, "/devices/backup-storage") } }
                .onSuccess {
                    val url = it.optString("url"); val user = it.optString("username"); val pw = it.optString("password")
                    // optString returns an empty string for a missing key, so an absent url lands
                    // here as well as an empty one.
                    if (url.isEmpty()) stUrl.text = "No backup storage set up for this server yet."
                    else {
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        copyable(clipboard, stUrl, "URL", url)
                        copyable(clipboard, stUser, "Username", user)
                        // Twelve bullets are shown whatever the password length, but the full
                        // password is what gets copied.
                        copyable(clipboard, stPass, "Password", pw, "•".repeat(12) + "  (tap to copy)")
                    }
                }
                .onFailure { stUrl.text = "Could not load the backup storage: ${it.message}" }
        }

        country.setText(Prefs.country(this))
        ip.setText(Prefs.ip(this))
        // The status reads back from Prefs, not from the fields, and drops empty values: country
        // "DE" with an empty ip gives "DE", and both empty gives "nothing".
        findViewById<Button>(R.id.saveWhere).setOnClickListener {
            Prefs.setWhere(this, country.text.toString(), ip.text.toString())
            status.text = "Saved. Signatures now carry: " +
                listOf(Prefs.country(this), Prefs.ip(this)).filter { it.isNotEmpty() }.joinToString(" ")
                    .ifEmpty { "nothing" } + "."
        }

        // A null stored passphrase leaves the field empty.
        pass.setText(Prefs.backupPassphrase(this) ?: "")
        auto.isChecked = Prefs.autoBackup(this)
        // The auto-backup box is saved on every change, unlike the auto-sign policy, which waits
        // for its save button.
        auto.setOnCheckedChangeListener { _, on -> Prefs.setAutoBackup(this, on) }

        // Sizes use integer division, so 1,500 bytes shows as 1 KB and anything under 1,024 bytes
        // shows as 0 KB.
        fun showHeld() {
            val files = Backup.held(this)
            held.text = if (files.isEmpty()) "No bundle on this phone yet."
            else files.joinToString("\n") { "${it.name}\n    ${fmt.format(Date(it.lastModified()))}, ${it.length() / 1024} KB" }
        }
        showHeld()

        findViewById<Button>(R.id.unlock).setOnClickListener {
            startActivity(Intent(this, UnlockActivity::class.java))
        }

        // The server is told only after the positive button; the POST carries just the device id
        // in its path.
        findViewById<Button>(R.id.card).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Recovery card written?")
                .setMessage("Confirm that a card exists, away from this phone and the server, with:\n\n" +
                    "1. the backup passphrase\n2. Seedvault's 12-word recovery code\n3. where the bundle copies are\n\n" +
                    "Without both secrets the keys cannot be recovered by anyone, Lumen included.")
                .setPositiveButton("Yes, it is written") { _, _ ->
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            runCatching {
                                Api.post(this@SettingsActivity, "/devices/${Prefs.deviceId(this@SettingsActivity)}/recovery-card")
                            }
                        }
                            .onSuccess { status.text = "Recorded: the recovery card is written. It shows on the Devices page and in the checklist." }
                            .onFailure { status.text = "Could not record it: ${it.message}" }
                    }
                }
                .setNegativeButton("Not yet", null)
                .show()
        }

        // Only the first file Backup.held returns is copied; a null from insert becomes an
        // exception through error, so it is reported by onFailure.
        findViewById<Button>(R.id.saveDl).setOnClickListener {
            val file = Backup.held(this).firstOrNull()
            if (file == null) { status.text = "No bundle on this phone yet."; return@setOnClickListener }
            runCatching {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                    put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: error("no Downloads")
                // The whole bundle is read into memory and written in one call; use closes the
                // stream even if the write fails.
                contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
            }.onSuccess {
                status.text = "Saved to Downloads: ${file.name}. Sealed under your passphrase; " +
                    "keep that passphrase elsewhere."
            }.onFailure { status.text = "Could not save: ${it.message}" }
        }

        // The authority "$packageName.files" must match a FileProvider declared for the app, and
        // the read grant lets the chosen app open the content URI.
        findViewById<Button>(R.id.share).setOnClickListener {
            val file = Backup.held(this).firstOrNull()
            if (file == null) { status.text = "No bundle on this phone yet."; return@setOnClickListener }
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Share the bundle"))
        }

        // The same 12-character minimum applies as for taking a backup, but this check does not
        // store the passphrase.
        findViewById<Button>(R.id.inspect).setOnClickListener {
            val p = pass.text.toString()
            if (p.length < 12) { status.text = "Enter the backup passphrase first."; return@setOnClickListener }
            // Prove, rather than assume, that each held bundle opens with the passphrase:
            // a bundle that opens is a backup that restores.
            val files = Backup.held(this)
            if (files.isEmpty()) { status.text = "No bundle on this phone to check."; return@setOnClickListener }
            status.text = "Opening ${files.size} bundle(s) on the server…"
            lifecycleScope.launch {
                val lines = withContext(Dispatchers.IO) {
                    // Each bundle is verified on its own, so one that fails still lets the rest be
                    // checked; the timestamp keeps its first 16 characters, date through minutes,
                    // with the T turned into a space.
                    files.map { f ->
                        runCatching { Backup.verify(this@SettingsActivity, f, p) }
                            .fold(
                                onSuccess = {
                                    val rows = it.optJSONObject("rows")
                                    "${f.name}\n    " +
                                        "opens: ${it.optInt("keys")} keys, made ${it.optString("made_at").take(16).replace('T',' ')}, " +
                                        "client ${it.optString("client_code")}, " +
                                        "${rows?.optInt("accounts") ?: 0} wallets, ${rows?.optInt("bots") ?: 0} bots"
                                },
                                onFailure = { e -> "${f.name}\n    does not open: ${e.message}" }
                            )
                    }
                }
                // The verification lines replace the held list until showHeld runs again.
                held.text = lines.joinToString("\n")
                status.text = "Checked. A bundle that opens with your passphrase is " +
                    "a backup you can restore from."
            }
        }

        // Auto-sign policy: which approvals the policy key signs without a tap, and within what limits.
        val aOn = findViewById<CheckBox>(R.id.autoOn)
        val aGas = findViewById<CheckBox>(R.id.autoGas)
        val aUnshield = findViewById<CheckBox>(R.id.autoUnshield)
        val aYield = findViewById<CheckBox>(R.id.autoYield)
        val aMaxOn = findViewById<CheckBox>(R.id.autoMaxOn)
        val aMax = findViewById<EditText>(R.id.autoMax)
        val aPerDayOn = findViewById<CheckBox>(R.id.autoPerDayOn)
        val aPerDay = findViewById<EditText>(R.id.autoPerDay)
        val aLog = findViewById<TextView>(R.id.autoLog)
        aOn.isChecked = Prefs.autoSign(this)
        aGas.isChecked = Prefs.autoGas(this)
        aUnshield.isChecked = Prefs.autoUnshield(this)
        aYield.isChecked = Prefs.autoYield(this)
        // A null limit means none is set, so the tick boxes and the enabled state of the fields
        // follow whether a value is stored.
        val savedMax = Prefs.autoMaxUsd(this)
        val savedPerDay = Prefs.autoPerDay(this)
        aMaxOn.isChecked = savedMax != null; aMax.isEnabled = savedMax != null
        // Whole numbers drop the trailing ".0": 50.0 shows as "50", while 12.5 stays "12.5".
        aMax.setText(savedMax?.let { if (it == it.toLong().toDouble()) "${it.toLong()}" else "$it" } ?: "")
        aPerDayOn.isChecked = savedPerDay != null; aPerDay.isEnabled = savedPerDay != null
        aPerDay.setText(savedPerDay?.toString() ?: "")
        // Unticking clears the field, so the save reads no stale value for a switched-off limit.
        aMaxOn.setOnCheckedChangeListener { _, on -> aMax.isEnabled = on; if (!on) aMax.setText("") }
        aPerDayOn.setOnCheckedChangeListener { _, on -> aPerDay.isEnabled = on; if (!on) aPerDay.setText("") }
        fun showLog() {
            val log = Prefs.autoLog(this)
            aLog.text = if (log.isEmpty()) "Nothing signed by policy yet." else log.joinToString("\n")
        }
        showLog()

        findViewById<Button>(R.id.autoSave).setOnClickListener {
            // The policy key is required only when turning auto-sign on; turning it off saves
            // without it.
            if (aOn.isChecked && !Keys.exists(Keys.AUTO)) {
                status.text = "No policy key on this phone: enrol again."
                return@setOnClickListener
            }
            // Text that does not parse gives null, which the checks below reject while its box is
            // ticked.
            val maxUsd = if (aMaxOn.isChecked) aMax.text.toString().trim().toDoubleOrNull() else null
            val perDay = if (aPerDayOn.isChecked) aPerDay.text.toString().trim().toIntOrNull() else null
            // For example "0", "-3" or "abc" shows a field error and returns before anything is
            // saved.
            if (aMaxOn.isChecked && (maxUsd == null || maxUsd <= 0)) {
                aMax.error = "Give an amount above 0, or untick the limit"; return@setOnClickListener
            }
            if (aPerDayOn.isChecked && (perDay == null || perDay <= 0)) {
                aPerDay.error = "Give a number above 0, or untick the limit"; return@setOnClickListener
            }
            // Limits are stored as strings, with an empty string meaning no limit.
            Prefs.setAutoPolicy(this, aOn.isChecked, maxUsd?.toString() ?: "", perDay?.toString() ?: "",
                aGas.isChecked, aUnshield.isChecked, aYield.isChecked)
            status.text = if (aOn.isChecked) {
                "Policy saved: " +
                    (if (maxUsd == null) "no limit per approval" else "up to $maxUsd USD per approval") +
                    ", " + (if (perDay == null) "no daily limit" else "$perDay a day") + ". " +
                    "Checking approvals already waiting…"
            } else "Auto-sign is off; every approval waits for your tap."
            // A sweep runs only when auto-sign is on, to sign approvals that were already waiting
            // under the new policy.
            if (aOn.isChecked) lifecycleScope.launch {
                // A failed sweep is told as such, not as "Nothing waiting that the policy covers."
                val n = withContext(Dispatchers.IO) { runCatching { Policy.sweep(this@SettingsActivity) } }
                // Only the placeholder sentence is replaced, so the policy summary before it
                // stays; if the status text has changed in the meantime, nothing matches and it is
                // left as it is.
                status.text = status.text.toString().replace(
                    "Checking approvals already waiting…",
                    n.fold({ if (it > 0) "Signed $it waiting approval(s)." else "Nothing waiting that the policy covers." },
                        { "Could not check approvals already waiting: ${it.message}" })
                )
                // The sweep may have signed approvals, so the log is re-read.
                showLog()
            }
        }

        findViewById<Button>(R.id.restore).setOnClickListener {
            startActivity(Intent(this, RestoreActivity::class.java))
        }

        go.setOnClickListener {
            val p = pass.text.toString()
            if (p.length < 12) { status.text = "The backup passphrase needs at least 12 characters."; return@setOnClickListener }
            // The passphrase is stored before the request, so it stays saved even if the backup
            // then fails.
            Prefs.setBackupPassphrase(this, p)
            // Disabling the button keeps a second backup request from starting until this one
            // finishes.
            go.isEnabled = false; status.text = "Asking the server for a fresh backup…"
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { runCatching { Backup.take(this@SettingsActivity) } }
                    .onSuccess { status.text = "Bundle taken: " + it +
                        " keys plus the essentials, test-restored by the server, kept in this app's storage. " +
                        "Your phone backup now carries it." }
                    .onFailure { status.text = "No backup: ${it.message}" +
                        if (it is ApiError && it.code == 423) " (unlock the signer first)" else "" }
                // Runs after either outcome, so the button comes back and the held list shows any
                // new bundle.
                go.isEnabled = true; showHeld()
            }
        }
    }
}
