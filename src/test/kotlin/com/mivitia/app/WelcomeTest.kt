/*
 * Drives MainActivity's welcome screen. A code and words typed into their fields open
 * InviteActivity, with the code reduced to its id and lowercased. Too short a code or too few
 * words puts an error on that field and starts nothing. A pasted link opens EnrolActivity or
 * InviteActivity with the link as the intent's data, and an unknown https link is refused the same
 * way.
 */
package com.mivitia.app

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private val activity = run {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun tap(id: Int) = activity.findViewById<Button>(id).performClick()
    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so it is null when the screen
     * started nothing.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test fun codeAndWordsOpenTheInvite() {
        // Example: this link with spaces around it gives the code abc123, which is the path
        // segment after /i/ lowercased, and the fragment x is dropped.
        type(R.id.code, " https://get.acme.example/i/AbC123#x ")
        type(R.id.words, "apple river stone")
        tap(R.id.join)
        val i = started()
        assertEquals(InviteActivity::class.java.name, i.component!!.className)
        assertEquals("abc123", i.getStringExtra("code"))
        assertEquals("apple river stone", i.getStringExtra("words"))
    }

    @Test fun shortCodeAndTooFewWordsAreRefusedOnTheirFields() {
        type(R.id.code, "abc")
        type(R.id.words, "apple river stone")
        tap(R.id.join)
        assertNotNull(activity.findViewById<EditText>(R.id.code).error)
        type(R.id.code, "abc123")
        type(R.id.words, "apple river")
        tap(R.id.join)
        assertNotNull(activity.findViewById<EditText>(R.id.words).error)
        assertNull(started())
    }

    @Test fun pastedLinksAreRouted() {
        for ((link, screen) in listOf(
            "pirin://enrol?a=http://localhost:8080&t=t&c=c" to EnrolActivity::class.java,
            "pirin://invite?p=e30" to InviteActivity::class.java,
            "https://get.acme.example/i/abc123#a-b-c" to InviteActivity::class.java,
        )) {
            type(R.id.link, link)
            tap(R.id.open)
            val i = started()
            assertEquals(screen.name, i.component!!.className)
            assertEquals(link, i.dataString)
        }
        type(R.id.link, "https://get.acme.example/other")
        tap(R.id.open)
        assertNotNull(activity.findViewById<EditText>(R.id.link).error)
        assertNull(started())
    }
}
