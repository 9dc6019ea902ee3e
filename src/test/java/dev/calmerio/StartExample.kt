/*
 * Renders MainActivity's first screen with native graphics and writes it to target/start.png,
 * relative to the working folder.
 */
package dev.calmerio

import android.graphics.Bitmap
import android.os.*
import android.view.PixelCopy
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start example: the host's part, then MainActivity's first screen saved to target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample : AppTest() {
    @Test fun start() {
        rule.waitForIdle()
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The copy finishes through the main looper, so idle() runs it before the bitmap is saved.
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
