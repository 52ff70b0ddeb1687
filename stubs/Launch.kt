// The start: runs the stub servers, then launches the app under Robolectric (the host that plays the
// phone) as a phone's launcher does, from the manifest's launch intent, and shows its first screen:
// the texts of its views, and a PNG drawn with Robolectric's native graphics.
package com.mivitia.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun launch() {
        val server = Host.start()
        try {
            server.printLinks()
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            println("\nApplication ${app.javaClass.name}, launcher activity ${screen.name}: \"${activity.title}\"")
            fun show(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && (v.text.isNotEmpty() || !v.hint.isNullOrEmpty()))
                    println("  ${v.javaClass.simpleName}: ${v.text.ifEmpty { "[${v.hint}]" }}")
                if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
            }
            val root = activity.window.decorView
            show(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/first-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen drawn to ${png.absolutePath} (${root.width}x${root.height})")
        } finally {
            server.stop()
        }
    }
}
