/*
 * Starts the activity with HostRule(withCamera = false) and checks that the shutter, a volume key
 * and the record button each answer with a toast without starting anything. The @Before waits
 * until the failed bind has shown its "Không mở được camera" toast, then clears all toasts, so
 * each test reads only the toasts it causes.
 */
package com.example.staffcamera

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.staffcamera.host.HostRule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Photo and video when the phone has no camera to open: the not-ready paths. */
@RunWith(RobolectricTestRunner::class)
class NoCameraTest {
    private val host = HostRule(withCamera = false)
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    @Before
    fun bindAttemptIsOver() {
        app.await { latestToast()?.startsWith("Không mở được camera") == true }
        ShadowToast.reset()
    }

    @Test
    fun shutterAndVolumeKeySayTheCameraIsNotReady() {
        app.onNodeWithContentDescription("Chụp ảnh").performClick()
        app.waitForIdle()
        assertEquals("Camera chưa sẵn sàng để chụp", latestToast())
        ShadowToast.reset()
        // The volume-up key, sent straight to onKeyDown, must reach the same not-ready message as
        // the shutter.
        app.runOnUiThread { app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)) }
        app.waitForIdle()
        assertEquals("Camera chưa sẵn sàng để chụp", latestToast())
    }

    @Test
    fun recordSaysTheVideoCameraIsNotReadyAndStaysAtRecord() {
        app.onNodeWithContentDescription("Quay phim").performClick()
        app.waitForIdle()
        assertEquals("Camera quay chưa sẵn sàng", latestToast())
        // The record button is still shown and the pause control is absent, so recording never
        // started.
        app.onNodeWithContentDescription("Quay phim").assertExists()
        app.onNodeWithContentDescription("Tạm dừng").assertDoesNotExist()
    }
}
