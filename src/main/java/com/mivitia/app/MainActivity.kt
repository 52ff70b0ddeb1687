package com.mivitia.app

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class MainActivity : AppCompatActivity() {

    /**
     * Set only on the enrolled path of onCreate. A null value together with an enrolled device
     * means the welcome screen is still showing and the activity must be recreated.
     */
    private var web: WebView? = null
    /**
     * Registered as a field initializer so it exists before the activity starts. The empty
     * callback ignores the answer, so a denial changes nothing else here.
     */
    private val askNotify =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asked on every onCreate while the permission is not granted, on both the welcome and the
        // enrolled path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (!Prefs.enrolled(this)) {
            // Not enrolled yet: join with an invite code and words, or open
            // a pasted invite or enrolment link.
            setContentView(R.layout.activity_welcome)
            val code = findViewById<EditText>(R.id.code)
            val words = findViewById<EditText>(R.id.words)
            findViewById<Button>(R.id.join).setOnClickListener {
                val invite = code.text.toString().trim().lowercase()
                    .substringAfterLast("/i/").substringBefore("#")
                if (invite.length < 6) {
                    code.error = "The code from your invite link"
                    return@setOnClickListener
                }
                // Whitespace splitting needs at least three pieces, so "a b c" passes and "a b"
                // fails. Blank input splits to one empty piece and also fails.
                if (words.text.toString().trim().split(Regex("\\s+")).size < 3) {
                    words.error = "All the words, with spaces"
                    return@setOnClickListener
                }
                // The words go on as typed, untrimmed, and not as the split list.
                startActivity(
                    Intent(this, InviteActivity::class.java)
                        .putExtra("code", invite)
                        .putExtra("words", words.text.toString())
                )
            }
            val link = findViewById<EditText>(R.id.link)
            findViewById<Button>(R.id.open).setOnClickListener {
                val url = link.text.toString().trim()
                when {
                    // Enrol links are checked first, so they never fall into the invite branch.
                    url.startsWith("pirin://enrol") -> startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .setClass(this, EnrolActivity::class.java)
                    )
                    // Any https URL containing "/i/" anywhere counts as an invite link.
                    url.startsWith("pirin://invite") ||
                        (url.startsWith("https://") && "/i/" in url) ->
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .setClass(this, InviteActivity::class.java)
                        )
                    else -> link.error = "That is not an invite or enrolment link"
                }
            }
            // Returning here leaves `web` null and skips the cookie, the client and the service
            // start below.
            return
        }

        val view = WebView(this).also { web = it }
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // Appends PirinApp and the app version to the WebView's own user agent.
        view.settings.userAgentString = "${view.settings.userAgentString} PirinApp/${BuildConfig.VERSION_NAME}"

        // The session cookie authenticates the API host.
        val api = Prefs.api(this)!!
        CookieManager.getInstance().setAcceptCookie(true)
        // The cookie is set for the API URL with Path=/ so every page under that origin receives
        // the session.
        CookieManager.getInstance().setCookie(api, "mr2_session=${Prefs.session(this)}; Path=/")
        // The API origin: scheme, host and port all match, so a longer host name is not inside.
        fun inside(u: Uri) = Uri.parse(api).let { u.scheme == it.scheme && u.authority == it.authority }

        view.webViewClient = object : WebViewClient() {
            // Returning true means the app handled the URL itself; false lets the WebView load it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                return when {
                    // Approval deep link opens the approval screen
                    u.scheme == "pirin" && u.host == "approve" -> {
                        // An approval link without an id is still consumed and opens nothing.
                        u.getQueryParameter("id")?.let {
                            startActivity(
                                Intent(this@MainActivity, ApproveActivity::class.java)
                                    .putExtra("approval_id", it)
                            )
                        }
                        true
                    }
                    // Enrol link that arrived inside the WebView
                    u.scheme == "pirin" && u.host == "enrol" -> {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, u)
                                .setClass(this@MainActivity, EnrolActivity::class.java)
                        )
                        true
                    }
                    // Keep the API origin inside the app, open anything else outside
                    inside(u) -> false
                    else -> {
                        // Covers other hosts and any scheme not handled above, including pirin
                        // links to other hosts.
                        startActivity(Intent(Intent.ACTION_VIEW, u))
                        true
                    }
                }
            }
        }

        // Downloads need the session cookie, so fetch them natively and
        // save the bytes to Downloads.
        view.setDownloadListener { url, _, disposition, mime, _ ->
            val filename = Regex("filename=\"?([^\";]+)").find(disposition ?: "")
                ?.groupValues?.get(1) ?: url.substringAfterLast('/')
            // The name comes from the filename in Content-Disposition, so 'attachment;
            // filename="a.pdf"' gives "a.pdf". Without one it is the URL text after the last "/",
            // query included.
            Toast.makeText(this, "Downloading $filename…", Toast.LENGTH_SHORT).show()
            lifecycleScope.launch {
                // The network call and the MediaStore writes run on the IO dispatcher. runCatching
                // turns any exception, including a non-success HTTP status, into a failure that
                // the toast below reports.
                val result = withContext(Dispatchers.IO) {
                    runCatching {
                        // The whole body is read into memory before anything is written to
                        // Downloads.
                        val bytes = Api.http.newCall(
                            Request.Builder()
                                .url(url)
                                // The session goes only to the API origin.
                                .apply { if (inside(Uri.parse(url))) header("Cookie", "mr2_session=${Prefs.session(this@MainActivity)}") }
                                .build()
                        ).execute().use { r ->
                            if (!r.isSuccessful) error("HTTP ${r.code}")
                            // Read inside `use` so the response is closed once the bytes are
                            // taken.
                            r.body!!.bytes()
                        }
                        val values = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                            // An empty MIME type from the WebView falls back to a generic binary
                            // type.
                            put(MediaStore.MediaColumns.MIME_TYPE,
                                mime.ifEmpty { "application/octet-stream" })
                        }
                        // Each download inserts a new Downloads entry. A null insert result
                        // becomes the "no Downloads" failure.
                        val uri = contentResolver.insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
                        ) ?: error("no Downloads")
                        contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                        // The filename is the success value shown in the toast.
                        filename
                    }
                }
                result.onSuccess {
                    Toast.makeText(this@MainActivity, "Saved to Downloads: $it", Toast.LENGTH_LONG).show()
                }.onFailure {
                    Toast.makeText(this@MainActivity, "Download failed: ${it.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

        setContentView(view)
        // A "path" extra becomes a fragment, so "approvals" loads "$api/#approvals". Without the
        // extra, "$api/" is loaded.
        view.loadUrl("$api/${intent.getStringExtra("path")?.let { "#$it" }.orEmpty()}")
        App.startService(this)
        // Stays silent unless the launching intent asked for an update with update=true.
        checkUpdate(silent = !intent.getBooleanExtra("update", false))
    }

    // Opened again with a destination path or an update request.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets recreate() and later getIntent() calls see the new
        // extras.
        setIntent(intent)
        // Enrolled while the welcome screen shows: recreate so onCreate builds the WebView and
        // reads the new path.
        if (Prefs.enrolled(this) && web == null) {
            recreate()
            return
        }
        // Uses the same fragment form as onCreate, and does nothing while `web` is null.
        intent.getStringExtra("path")?.let { web?.loadUrl("${Prefs.api(this)}/#$it") }
        if (intent.getBooleanExtra("update", false)) checkUpdate(silent = false)
    }

    // Enrolled while the welcome screen was showing: rebuild into the web view.
    override fun onResume() {
        super.onResume()
        // Covers returning from enrolment in another activity.
        if (Prefs.enrolled(this) && web == null) recreate()
    }

    // Asks the server for an available update and offers to install it.
    // When silent, the "latest version" toast is not shown.
    private fun checkUpdate(silent: Boolean) {
        // A failed check and "no update" (null) are kept apart, so each can get its own message.
        lifecycleScope.launch {
            val update = withContext(Dispatchers.IO) {
                runCatching { Updater.check(this@MainActivity) }
            }.getOrElse {
                // A failed check is told as such when asked for, never as "latest version".
                if (!silent) Toast.makeText(this@MainActivity,
                    "Could not check for updates: ${it.message}", Toast.LENGTH_LONG).show()
                return@launch
            }
            if (update == null) {
                if (!silent) Toast.makeText(this@MainActivity,
                    "You have the latest version (${BuildConfig.VERSION_NAME}).", Toast.LENGTH_SHORT).show()
                return@launch
            }
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Update to ${update.version}?")
                .setMessage(
                    "Your server has Pirin ${update.version}; this phone runs ${BuildConfig.VERSION_NAME}. " +
                    "The update downloads over the tunnel and installs over this app; " +
                    "nothing is lost. Android asks once more before installing."
                )
                .setPositiveButton("Update") { _, _ ->
                    if (!Updater.canInstall(this@MainActivity)) {
                        // Without install permission, the user is sent to the system setting and
                        // must tap Update again afterwards.
                        Toast.makeText(this@MainActivity,
                            "Allow Pirin to install apps, then come back.",
                            Toast.LENGTH_LONG).show()
                        startActivity(Updater.allowInstallsIntent(this@MainActivity))
                        return@setPositiveButton
                    }
                    Toast.makeText(this@MainActivity,
                        "Downloading ${update.version}…", Toast.LENGTH_SHORT).show()
                    // The download runs on IO, and install is called back on the main thread with
                    // the downloaded file.
                    lifecycleScope.launch {
                        val apk = withContext(Dispatchers.IO) {
                            runCatching { Updater.download(this@MainActivity, update) }
                        }
                        apk.onSuccess { Updater.install(this@MainActivity, it) }
                           .onFailure { Toast.makeText(this@MainActivity,
                                "Update failed: ${it.message}", Toast.LENGTH_LONG).show() }
                    }
                }
                .setNegativeButton("Later", null)
                .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item ids 1 to 3 are matched in onOptionsItemSelected, so changing one needs the
        // other changed too.
        menu.add(0, 1, 0, "Backups and this device")
        menu.add(0, 2, 1, "Reload")
        menu.add(0, 3, 2, "Check for updates")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> startActivity(Intent(this, SettingsActivity::class.java))
            // Does nothing on the welcome screen, where `web` is null.
            2 -> web?.reload()
            3 -> checkUpdate(silent = false)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val w = web
        // Back first walks the WebView's history, and only leaves the activity when there is none.
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }
}
