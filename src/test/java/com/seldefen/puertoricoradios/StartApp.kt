/*
 * Boots MainActivity under Robolectric on a fixed 411×891 dp xxhdpi screen with native graphics
 * and waits for the station list to fill. It then lays out and draws the whole window. The visible
 * texts go to standard output and the drawing goes to a PNG file.
 */
package com.seldefen.puertoricoradios

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the app from its manifest as the launcher would (MainApplication, then
 * MainActivity), lets it settle, prints the texts on screen and saves target/start.png.
 * Run alone: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the station list's adapter has at least one row, so that the printed texts
        // and the picture include stations. A missing list or adapter counts as zero.
        AppTest.waitUntil { (activity.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0) > 0 }
        val root = activity.window.decorView
        // Measures and lays out the decor view again at its current size with exact specs, so
        // drawing works on a freshly laid-out tree after the list update.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, root.width, root.height)
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The start.screenshot system property overrides the output path, and any missing parent
        // folders are created first.
        val file = File(System.getProperty("start.screenshot", "target/start.png"))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE hides its whole subtree, and a text
     * view adds its text only when that text is not blank.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
