package com.mivitia.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

/** Creates the notification channels at startup, brings the tunnel up and,
 * once enrolled, starts the push service. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Recreating an existing channel id leaves the importance the user chose unchanged.
        nm.createNotificationChannel(
            NotificationChannel(CH_ALERTS, "Approvals and alerts", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Approvals waiting for you, the signer locking, bots stopping, money arriving" }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_SERVICE, "Connection to your server", NotificationManager.IMPORTANCE_MIN)
                .apply { description = "Shown while the app keeps its channel to your server open" }
        )
        // Bring the tunnel up first.
        Vpn.ensureUp(this)
        // Without enrolment there is no server to push from.
        if (Prefs.enrolled(this)) PushService.start(this)
    }

    companion object {
        /**
         * The system keeps user settings under these ids, so renaming one creates a new channel.
         */
        const val CH_ALERTS = "alerts"
        const val CH_SERVICE = "service"

        fun startService(c: Context) {
            // Tunnel first, then the push service.
            Vpn.ensureUp(c)
            if (Prefs.enrolled(c)) {
                // The started service must call startForeground shortly after starting, or the
                // system stops the app.
                c.startForegroundService(
                    Intent(c, PushService::class.java)
                )
            }
        }
    }
}
