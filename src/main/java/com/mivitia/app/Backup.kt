package com.mivitia.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The phone keeps the key bundle: it pulls a sealed backup from the box and writes it to app
 * storage, five kept, newest wins. The bundle is sealed server side to the backup passphrase.
 */
object Backup {
    /** One day in milliseconds. */
    const val DAILY_MS = 24L * 60 * 60 * 1000

    fun dir(c: Context): File = File(c.filesDir, "backups").apply { mkdirs() }

    /**
     * The fixed-width stamp makes names sort newest first, but the client code leads the name, so
     * files from different codes group by code before time. Null from listFiles gives an empty
     * list.
     */
    fun held(c: Context): List<File> =
        dir(c).listFiles()?.sortedByDescending { it.name }?.toList() ?: emptyList()

    /** Due now: enabled, passphrase known, and more than a day since the last. */
    fun due(c: Context): Boolean {
        if (!Prefs.autoBackup(c) || Prefs.backupPassphrase(c) == null) return false
        // Strictly more than a day: exactly 24 hours after the last backup is not yet due.
        return System.currentTimeMillis() - Prefs.lastBackupAt(c) > DAILY_MS
    }

    /** Pull a sealed bundle from the box, store it locally, trim to five. Returns the key count.
        Throws if there is no backup passphrase to seal to, or the server refuses. */
    fun take(c: Context): Int {
        val pass = Prefs.backupPassphrase(c) ?: error("no backup passphrase set")
        val resp = Api.post(c, "/backup/bundle", JSONObject().put("backup_passphrase", pass))
        val keys = resp.getInt("keys")
        // Locale.US keeps the digits ASCII so names sort as text. Two bundles with the same second
        // and key count share a name, and the later overwrites.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val client = resp.optString("client_code", Prefs.client(c) ?: "client")
        File(dir(c), "$client-bundle-$stamp-${keys}keys.mr2bundle")
            .writeText(resp.getString("bundle"))
        // Five kept, newest wins.
        held(c).drop(5).forEach { it.delete() }
        // Prefs move only after the file is written, so a failed write leaves the backup still
        // due.
        Prefs.setBackupKeys(c, keys)
        Prefs.setLastBackupAt(c, System.currentTimeMillis())
        // Tell the box the bundle reached this phone.
        // Best effort: a lost ping must not fail the backup that already exists on disk.
        runCatching {
            Api.post(c, "/devices/${Prefs.deviceId(c)}/backup",
                JSONObject().put("keys", keys).put("app_version", BuildConfig.VERSION_NAME))
        }
        return keys
    }

    /** Verify a bundle against the backup passphrase; returns the server's answer. */
    fun verify(c: Context, bundle: File, backupPassphrase: String): JSONObject =
        Api.post(c, "/backup/verify", JSONObject()
            .put("bundle", bundle.readText())
            .put("backup_passphrase", backupPassphrase)
            .put("passphrase", "unused-for-verify"))  // placeholder; verify needs no new passphrase

    /** Send a bundle to the box to restore it under a new passphrase. */
    fun restore(c: Context, bundle: File, backupPassphrase: String, newPassphrase: String): JSONObject =
        Api.post(c, "/restore", JSONObject()
            .put("bundle", bundle.readText())
            .put("backup_passphrase", backupPassphrase)
            .put("passphrase", newPassphrase))
}
