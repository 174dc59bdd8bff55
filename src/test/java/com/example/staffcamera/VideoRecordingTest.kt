package com.example.staffcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Size
import androidx.camera.effects.OverlayEffect
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.staffcamera.host.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Video recording from the start, with the phone's encoders in place so VideoCapture binds with the overlay. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoRecordingTest {
    private val host = HostRule(withVideoEncoders = true)
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    private fun renderFrame(effect: OverlayEffect): Bitmap {
        val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        effect.renderFrame(OverlayEffect.Frame(Size(1280, 720), Canvas(frame)))
        return frame
    }

    @Test
    fun recordingFollowsPauseResumeStopAndFramesCarryTheScreensWatermark() {
        app.await { managerField<OverlayEffect?>("overlayEffect") != null && managerField<Any?>("boundCamera") != null }
        val effect = managerField<OverlayEffect>("overlayEffect")
        val before = renderFrame(effect)
        app.onNodeWithContentDescription("Cài đặt").performClick()
        app.onNodeWithText("Dòng tùy chỉnh").performTextInput("Tầng 3 - Khu B")
        app.waitForIdle()
        // Drawing again after the edit must differ from the earlier frame, which shows that the
        // overlay picks up the new text.
        assertFalse(before.sameAs(renderFrame(effect)))

        app.onNodeWithText("Xong").performClick()
        // Each click changes the button's content description, so the next lookup fails if a state
        // change was skipped.
        app.onNodeWithContentDescription("Quay phim").performClick()
        app.onNodeWithContentDescription("Tạm dừng").performClick()
        app.onNodeWithContentDescription("Tiếp tục").performClick()
        app.onNodeWithContentDescription("Dừng quay").performClick()
        app.onNodeWithContentDescription("Quay phim").assertExists()
        assertEquals(CameraManager.VideoRecordingState.IDLE, CameraManager.getVideoRecordingState())
        // Robolectric's camera sends no frames, so the recorder finalizes with nothing recorded.
        app.await { latestToast() == "Lỗi lưu video" }
    }
}
