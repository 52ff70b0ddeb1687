package com.mivitia.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keeps a streaming connection to the ntfy topic so sign requests arrive even
 * when the app isn't open. The id of every received message is remembered, so
 * a reconnect asks the server only for what came after it.
 */
class PushService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The id 1 is shared with update(), so status changes replace this notification in place.
        startForeground(1, notification("Connected to your server"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        // These guards keep repeated start commands from launching a second listener or backup
        // loop.
        if (job?.isActive != true) job = scope.launch { listen() }
        if (dailyJob?.isActive != true) dailyJob = scope.launch { dailyBackup() }
        return START_STICKY
    }

    override fun onDestroy() {
        job?.cancel()
        // Ends the backup loop too, and closes the stream that a blocking read holds open.
        scope.cancel()
        call?.cancel()
        super.onDestroy()
    }

    private var dailyJob: Job? = null

    /**
     * Every 30 minutes: take a backup if one is due.
     */
    private suspend fun dailyBackup() {
        while (scope.isActive) {
            // A failed backup must not end the loop.
            if (Backup.due(this)) runCatching { Backup.take(this) }
            delay(30 * 60 * 1000L)
        }
    }

    private val stream = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)   // the stream is open by design
        .build()
    @Volatile private var call: Call? = null

    private suspend fun listen() {
        var backoff = 2L
        while (scope.isActive) {
            // Without a topic or server, listening stops. A later start command launches it again
            // because the job is then inactive.
            val topic = Prefs.topic(this) ?: return
            val ntfy = Prefs.ntfy(this) ?: return
            // With no stored id, the first connect asks for the last 30 minutes of messages.
            val since = Prefs.lastPushId(this) ?: "30m"
            try {
                val req = Request.Builder()
                    .url("$ntfy/$topic/json?since=$since").build()
                stream.newCall(req).also { call = it }.execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("ntfy ${resp.code}")
                    update("Connected to your server")   // reset any warning from an earlier failure
                    backoff = 2L
                    // On each connect, sweep policy state and say hello in the background.
                    scope.launch { runCatching { Policy.sweep(this@PushService) } }
                    scope.launch { hello() }
                    val src = resp.body!!.source()
                    while (scope.isActive) {
                        // A null line means the server closed the stream. The loop breaks and
                        // reconnects after the backoff.
                        val line = src.readUtf8Line() ?: break
                        // A cancel can miss a read that has just begun. A line read after destroy
                        // is neither stored nor handled, so the next start asks for it again.
                        if (!scope.isActive) break
                        if (line.isBlank()) continue
                        val event = JSONObject(line)
                        // ntfy also sends open and keepalive events on the stream. Only "message"
                        // events carry a push.
                        if (event.optString("event") != "message") continue
                        // The id is stored before handling, so a message that makes handle throw
                        // is not asked for again after the reconnect.
                        Prefs.setLastPushId(this, event.getString("id"))
                        handle(event)
                    }
                }
            } catch (e: Exception) {
                // After destroy the closed stream lands here; no status is posted then.
                if (scope.isActive) update("Reconnecting to your server (${e.message?.take(40)})")
            }
            // This also runs after the server ends the stream cleanly. The waits go 2, 4, 8, 16,
            // 32 and then 60 seconds, and a successful connect resets them to 2.
            delay(backoff * 1000)
            backoff = (backoff * 2).coerceAtMost(60)
        }
    }

    /**
     * Tells the server which app version this device runs.
     */
    private fun hello() {
        val id = Prefs.deviceId(this) ?: return
        runCatching {
            Api.post(this, "/devices/$id/hello",
                JSONObject().put("app_version", BuildConfig.VERSION_NAME))
        }
    }

    private fun handle(event: JSONObject) {
        val title = event.optString("title", "Pirin")
        val body = event.optString("message", "")

        // Route by intent: a signing request opens the approval screen;
        // anything else opens the console.
        val click = Uri.parse(event.optString("click", ""))
        val approvalId = click.getQueryParameter("approval")
            ?: click.fragment?.let {
                runCatching { Uri.parse("pirin://x$it").getQueryParameter("approval") }.getOrNull()
            }
        val eventTags = event.optJSONArray("tags")?.let { a ->
            (0 until a.length()).map { a.getString(it) }
        } ?: emptyList()
        val openIntent = when {
            approvalId != null ->
                Intent(this, ApproveActivity::class.java).putExtra("approval_id", approvalId)
            "lock" in eventTags ->
                // A lock event opens the unlock screen.
                Intent(this, UnlockActivity::class.java)
            "package" in eventTags ->
                // Maintenance news from your own server: remind, never act.
                Intent(this, MainActivity::class.java).putExtra("update", true)
            else -> {
                // The fragment is tried first, so hash-routed console paths win over the URL path.
                val path = click.fragment ?: runCatching {
                    click.path + (click.query?.let { "?$it" } ?: "")
                }.getOrNull()
                Intent(this, MainActivity::class.java).putExtra("path", path ?: "/")
            }
        }
        // The request code comes from the message id, so each message keeps its own PendingIntent
        // and extras. The same code reused with different extras is overwritten, because of
        // FLAG_UPDATE_CURRENT.
        val pending = PendingIntent.getActivity(
            this, event.getString("id").hashCode(), openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // ntfy priorities of 4 and 5 map to high, and anything lower maps to default.
        val notification = NotificationCompat.Builder(this, App.CH_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (event.optInt("priority", 3) >= 4)
                NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .apply {
                if (approvalId != null)
                    addAction(0, "Open to sign", pending)
                if ("lock" in eventTags)
                    addAction(0, "Unlock from this phone", pending)
            }
            .build()
        getSystemService(NotificationManager::class.java)
            .notify(event.getString("id").hashCode(), notification)

        // With auto-sign on, let the local policy handle the request and
        // report what it signed.
        if (approvalId != null && Prefs.autoSign(this)) {
            scope.launch {
                val outcome = runCatching { Policy.apply(this@PushService, approvalId) }
                    .getOrElse {
                        Prefs.addAutoLog(this@PushService, "${Policy.today()} failed: ${it.message}")
                        ""
                    }
                // An empty outcome means the policy failed or had nothing to report, and no
                // notification is shown.
                if (outcome.isNotEmpty()) {
                    // This uses the same notification id as the request, so the result replaces
                    // the request's notification.
                    val n = NotificationCompat.Builder(this@PushService, App.CH_ALERTS)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle("Signed by policy")
                        .setContentText(outcome)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(outcome))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this@PushService, event.getString("id").hashCode(),
                            Intent(this@PushService, SettingsActivity::class.java),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                        .build()
                    getSystemService(NotificationManager::class.java)
                        .notify(event.getString("id").hashCode(), n)
                }
            }
        }

        // A floppy_disk tag announces a server backup: take a copy if
        // auto-backup is on and a backup passphrase is stored.
        if ("floppy_disk" in eventTags && Prefs.autoBackup(this)
            && Prefs.backupPassphrase(this) != null) {
            scope.launch { runCatching { Backup.take(this@PushService) } }
        }
    }

    private fun notification(text: String) =
        NotificationCompat.Builder(this, App.CH_SERVICE)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Pirin")
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .setSilent(true)
            .build()

    private fun update(text: String) {
        getSystemService(NotificationManager::class.java).notify(1, notification(text))
    }

    companion object {
        fun start(c: Context) = App.startService(c)
    }
}
