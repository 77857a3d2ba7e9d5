/*
 * Starts StubServer, builds MainActivity with Robolectric's native graphics on a 360 by 760 dp
 * screen, and dumps the Status screen. Each dump prints the visible texts and saves a PNG of the
 * window. The test then clicks Refresh, waits for the update to settle and dumps again. The server
 * is stopped in finally, so a failure in between does not leave it running.
 */
package callfilter.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import callfilter.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): runs the app under Robolectric against the servers' stand-in, prints the Status
 * screen's texts and writes it as a PNG, then presses "Update database" and does the same again.
 * Not part of the test run: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppStart {

    @Test
    fun start() {
        val server = StubServer()
        server.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            show(activity.window.decorView, "status")

            activity.findViewById<Button>(R.id.buttonRefresh).performClick()
            val status = activity.findViewById<TextView>(R.id.textUpdateStatus)
            // The wait ends on either final status text, or after 20 seconds, whichever comes
            // first.
            val deadline = System.currentTimeMillis() + 20000
            while (status.text.toString() != activity.getString(R.string.sStatusUpdateCompleted) &&
                status.text.toString() != activity.getString(R.string.sStatusCouldNotConnect) &&
                System.currentTimeMillis() < deadline) {
                // Sleeping gives the download time to progress off the main thread. Idling the
                // main looper then runs whatever callbacks have been posted to it, which is where
                // the status text changes.
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            show(activity.window.decorView, "status-updated")
        } finally {
            server.stop()
        }
    }

    private fun show(root: View, name: String) {
        println("--- $name")
        printTexts(root)
        // The bitmap takes the size of the decor view after setup() has laid it out under the
        // screen qualifiers.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory has to exist already, because opening the output stream does not
        // create missing directories.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- written target/$name.png")
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped together with all of its children, so hidden texts
        // are never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
