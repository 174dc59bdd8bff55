package com.example.staffcamera

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.MediaActionSound
import android.view.KeyEvent
import androidx.camera.core.ImageCapture
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.staffcamera.host.FrameStandIn
import com.example.staffcamera.host.HostRule
import com.example.staffcamera.host.ImageCaptureStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaActionSound

/** From the start: the shutter and a volume key save the camera's picture as a watermarked JPEG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ImageCaptureStandIn::class], instrumentedPackages = ["androidx.camera.core"])
class PhotoSaveTest {
    private val host = HostRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    private val grey = Color.rgb(90, 90, 90)

    private fun awaitSaved(count: Int) = app.await { savedPhotos(host.application).size == count && latestToast() == "Lưu thành công!" }

    @Test
    fun shutterAndVolumeKeySaveThePictureWithTheScreensWatermark() {
        ImageCaptureStandIn.picture = picture(grey)
        app.await { managerField<ImageCapture?>("boundImageCapture") != null }
        app.onNodeWithContentDescription("Chụp ảnh").performClick()
        awaitSaved(1)
        assertTrue(ImageCaptureStandIn.lastFrame!!.closed)
        app.onNodeWithContentDescription("Cài đặt").performClick()
        app.onNodeWithText("Dòng tùy chỉnh").performTextInput("Tầng 3")
        app.onNodeWithText("Xong").performScrollTo().performClick()
        app.runOnUiThread { app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        awaitSaved(2)
        // Held down, the key repeats its key-down: the repeats take no more photos.
        app.runOnUiThread { app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1)) }
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        val (plain, custom) = savedPhotos(host.application).map { BitmapFactory.decodeFile(it.first.path) }
        assertEquals("Pictures/StaffCamera", savedPhotos(host.application)[0].second)
        assertEquals(640 to 480, plain.width to plain.height)
        // The watermark sits bottom left and the custom line adds to it, above the place line and clear of the
        // clock row (from y 415), whose minute may turn between the two shots; the top middle stays the plain picture.
        assertTrue(ink(plain, 0, 240, 320, 480, grey) > 500)
        assertTrue(ink(custom, 0, 240, 320, 415, grey) > ink(plain, 0, 240, 320, 415, grey) + 100)
        assertEquals(0, ink(custom, 200, 0, 440, 120, grey))
    }

    @Test
    fun jpegFrameIsTurnedUpright() {
        val source = picture(grey, 64, 48).apply { for (y in 0 until 8) for (x in 0 until 8) setPixel(x, y, Color.WHITE) }
        val frame = FrameStandIn.jpeg(source, rotationDegrees = 90)
        val bitmap = CameraManager.imageProxyToBitmap(frame, ImageSaveQuality.HIGH)!!
        assertEquals(48 to 64, bitmap.width to bitmap.height)
        // Turned 90 degrees clockwise, the top-left corner goes to the top right.
        assertTrue(Color.red(bitmap.getPixel(44, 3)) > 200)
        assertTrue(Color.red(bitmap.getPixel(3, 3)) < 150)
    }

    @Test
    fun otherFormatsGiveNoBitmap() {
        val frame = FrameStandIn(ImageFormat.RAW_SENSOR, 4, 4, emptyArray(), 0)
        assertNull(CameraManager.imageProxyToBitmap(frame, ImageSaveQuality.HIGH))
    }
}
