// The README's start command runs this: MainActivity launched by the host (Robolectric) with the
// camera, microphone and location allowed and the stand-ins in place; after a moment of running it
// writes a PNG of the screen to target/screen.png.
package com.example.staffcamera.host

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.staffcamera.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val host = HostRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    @Test
    fun run() {
        // Three seconds of running: the screen's clock, CameraX's threads and the main looper.
        repeat(30) {
            app.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        HostRule.screenshot(app.activity, File("target/screen.png"))
    }
}
