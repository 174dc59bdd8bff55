package com.example.staffcamera

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.provider.MediaStore
import com.example.staffcamera.host.FrameStandIn
import com.example.staffcamera.host.HostRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 3 past takePicture: the frame CameraX hands over becomes a watermarked JPEG in the media store. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoSaveTest {
    @get:Rule
    val host = HostRule()

    private val grey = Color.rgb(90, 90, 90)

    private fun savedPhotos() = host.application.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING),
        null, null, "${MediaStore.Images.Media._ID} ASC"
    )!!.use { cursor ->
        buildList { while (cursor.moveToNext()) add(Triple(File(cursor.getString(0)), cursor.getString(1), cursor.getInt(2))) }
    }

    @Test
    fun capturedFrameIsSavedWithTheWatermarkAtTheChosenQuality() {
        assertTrue(takePhoto(host.application, picture(grey), ImageSaveQuality.FAST).closed)
        assertEquals("Lưu thành công!", latestToast())
        takePhoto(host.application, picture(grey), ImageSaveQuality.HIGH)
        val (fast, high) = savedPhotos()
        assertEquals("Pictures/StaffCamera", fast.second)
        assertEquals(0, fast.third)
        val photo = BitmapFactory.decodeFile(fast.first.path)
        assertEquals(640 to 480, photo.width to photo.height)
        // The clock and address sit bottom left; the top middle stays the plain picture.
        assertTrue(ink(photo, 0, 360, 320, 480, grey) > 500)
        assertEquals(0, ink(photo, 200, 0, 440, 120, grey))
        assertTrue(high.first.length() > fast.first.length())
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
