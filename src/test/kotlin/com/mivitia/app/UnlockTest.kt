/*
 * Drives UnlockActivity on top of the enrolment made before each test, setting the passphrase
 * field and the remember box, pressing go, then waiting for the status and state texts. A typed
 * passphrase unlocks the server's signer and keeps nothing on the phone. Asking to remember it,
 * with Sensor.touch after the press, stores a sealed copy. Once the server locks the signer again,
 * that copy unlocks it with an empty field, until forget removes it.
 */
package com.mivitia.app

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.Sensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnlockTest : Phone() {
    private lateinit var a: UnlockActivity
    private fun text(v: Int) = a.findViewById<TextView>(v).text.toString()
    private fun open() {
        a = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        // The state text arrives after the screen is built, so open waits until it is filled
        // rather than reading an empty text.
        waitFor("the signer state") { text(R.id.state).isNotEmpty() }
    }
    private fun go(pass: String, remember: Boolean = false) {
        a.findViewById<EditText>(R.id.passphrase).setText(pass)
        a.findViewById<CheckBox>(R.id.remember).isChecked = remember
        a.findViewById<Button>(R.id.go).performClick()
    }
    private fun says(status: String) = waitFor("\"$status\"") { text(R.id.status) == status }

    @Before fun enrolled() = enrol()

    @Test fun unlockByTypedPassphrase() {
        open()
        assertEquals("The signer is locked; bots wait until it is unlocked.", text(R.id.state))
        // An empty field with no sealed copy is answered at once, so the status is read without
        // waiting.
        go("")
        assertEquals("Type the signer passphrase, or set it up to keep it on this phone.", text(R.id.status))
        go("not the passphrase")
        says("Wrong passphrase.")
        assertFalse(server.unlocked)
        go("signer passphrase 1")
        says("Unlocked. Bots and wallets are back.")
        waitFor("the state") { text(R.id.state) == "The signer is unlocked." }
        assertNull(Prefs.sealedPassphrase(app))
    }

    @Test fun unlockBySealedCopyAfterThePromptAndForget() {
        open()
        go("signer passphrase 1", remember = true)
        Sensor.touch(a)
        says("Unlocked. Bots and wallets are back.")
        val sealed = Prefs.sealedPassphrase(app)!!
        assertFalse(sealed.contains("signer passphrase"))
        assertEquals(2, sealed.split(":").size)

        // Locking on the server side and reopening shows the locked state again, now noting the
        // sealed copy.
        server.lockSigner()
        open()
        assertTrue(text(R.id.state).endsWith("A sealed passphrase is kept on this phone."))
        go("")
        Sensor.touch(a)
        says("Unlocked. Bots and wallets are back.")
        assertTrue(server.unlocked)
        a.findViewById<Button>(R.id.forget).performClick()
        assertNull(Prefs.sealedPassphrase(app))
    }
}
