/*
 * Checks the application's start under Robolectric, which builds a fresh App and runs its onCreate
 * before each test. The notification channels exist either way, and a service is started just when
 * an enrolment has been saved.
 */
package com.mivitia.app

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test fun startCreatesChannelsAndWaitsForEnrolment() {
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(App.CH_ALERTS).importance)
        assertNotNull(nm.getNotificationChannel(App.CH_SERVICE))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun startWhenEnrolledStartsThePushService() {
        Prefs.saveEnrolment(app, "http://localhost:8080", "c1", "d1", "phone", "t1", "s1")
        // onCreate already ran before the enrolment was saved, so it is run again to see an
        // enrolled start.
        app.onCreate()
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
