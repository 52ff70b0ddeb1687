package com.mivitia.app

import android.os.Looper
import com.mivitia.stubs.Host
import com.mivitia.stubs.ServerStub
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A phone with its stand-ins and the owner's server, fresh for each test. */
abstract class Phone {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    lateinit var server: ServerStub

    @Before fun startServer() {
        server = Host.start()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }
    @After fun stopServer() { server.stop() }

    /** Runs the main looper until the condition holds, as the phone's UI thread would. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Enrols this phone on the server through the enrolment route, as EnrolActivity does. */
    fun enrol() {
        val link = android.net.Uri.parse(server.enrolLink())
        val r = Api.enrol(link.getQueryParameter("a")!!, org.json.JSONObject().put("token", link.getQueryParameter("t"))
            .put("sign_pubkey", Keys.ensure(Keys.MANUAL, true)).put("auto_pubkey", Keys.ensure(Keys.AUTO, false)))
        Prefs.saveEnrolment(app, server.api, r.getString("client_code"), r.getString("device_id"), r.getString("name"),
            r.getString("ntfy_topic"), r.getString("session"))
    }
}
