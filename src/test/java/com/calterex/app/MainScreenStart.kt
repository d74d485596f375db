/*
 * Launches MainActivity on a 400x800dp xhdpi screen with native graphics and asserts nothing. It
 * prints the window title and every shown, non-empty text, then saves a PNG of the whole window to
 * target/main-screen.png. A sticky battery broadcast (76 of 100) is sent first, so a receiver
 * registered at startup gets it at once.
 */
package com.calterex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): launches MainActivity in its host, Robolectric, on a phone-sized screen,
 * prints the visible texts of the main screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class MainScreenStart {

    @Test
    fun start() {
        // The host's battery, as a device announces it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs two seconds of main-looper work, so delayed UI updates settle before the texts are
        // read and the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val root = activity.window.decorView
        println("== ${activity.title} ==")
        printTexts(root)

        // The bitmap takes the decor view's laid-out size; createBitmap throws if the view was
        // never laid out and has a zero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, so the file lands under the working directory the tests run in.
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    /**
     * Walks the view tree depth-first. isShown is false when the view or any ancestor is not
     * visible, so a hidden subtree is skipped whole.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
