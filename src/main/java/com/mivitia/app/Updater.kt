package com.mivitia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import okhttp3.Request

/**
 * App self-update: sideloaded builds can't take updates from a store, so the
 * app asks the console for a newer build, downloads it, verifies its hash and
 * hands it to the system package installer.
 */
object Updater {

    data class Available(val version: String, val code: Int, val sha256: String)

    /** Ask the console for release metadata. null = no update (silently). */
    fun check(c: Context): Available? {
        val j = Api.get(c, "/devices/app")
        if (!j.optBoolean("available")) return null
        // A missing code reads as 0, so the downgrade guard below reports no update.
        val code = j.optInt("code", 0)
        if (code <= BuildConfig.VERSION_CODE) return null // never downgrade
        return Available(j.optString("version"), code, j.optString("sha256"))
    }

    /** Download the APK into the app cache, verifying the console's hash. */
    fun download(c: Context, a: Available): File {
        val dir = File(c.cacheDir, "updates").apply { mkdirs() }
        // One file per version, so downloading the same version again overwrites it.
        val out = File(dir, "pirin-${a.version}.apk")
        val req = Request.Builder()
            .url("${Prefs.api(c)}/devices/app.apk")
            .header("Cookie", "mr2_session=${Prefs.session(c)}")
            .build()
        // A non-2xx response throws before anything is written.
        Api.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("download failed: HTTP ${resp.code}")
            FileOutputStream(out).use { resp.body!!.byteStream().copyTo(it) }
        }
        // Integrity check: the console's SHA-256 is the source of truth.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(out.readBytes()).joinToString("") { "%02x".format(it) }
        // The digest is lowercase hex, so the console's value must be lowercase hex to match. An
        // absent hash rejects the file.
        if (a.sha256.isEmpty()) {
            out.delete()
            error("the server did not provide a hash for the download")
        }
        if (hash != a.sha256) {
            out.delete()
            error("the download did not match the server's hash")
        }
        return out
    }

    /** Has the user allowed installs from this source? (Install permission.) */
    fun canInstall(c: Context): Boolean =
        c.packageManager.canRequestPackageInstalls()

    fun allowInstallsIntent(c: Context) =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${c.packageName}"))

    /** Hand the downloaded APK to the system package installer. */
    fun install(c: Context, f: File) {
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", f)
        c.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }
}
