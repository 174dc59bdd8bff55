package com.example.staffcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Size
import android.view.Surface
import androidx.camera.effects.OverlayEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The watermark WatermarkDrawer puts on photos and video frames: inside the picture, and the caller's logo left whole. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkDrawerTest {
    private val long = "Số 12 ngõ 34 đường Nguyễn Văn Cừ, phường Bồ Đề, quận Long Biên, thành phố Hà Nội"

    @Test
    fun longAddressAndNoteStayInsideThePictureAtEveryPosition() {
        for (position in WatermarkPosition.values()) {
            // The picture is 1000 wide; the bitmap beyond it shows whatever runs past its right edge.
            val bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)
            val data = WatermarkDrawer.OverlayData("08:30", "05/03/2024", long, extraLine = long, position = position)
            WatermarkDrawer.draw(Canvas(bitmap), 1000, 1000, data)
            assertEquals(position.name, 0, ink(bitmap, 1000, 0, 2000, 1000))
        }
    }

    @Test
    fun aLogoAlreadyAtTheDrawnWidthIsNeverRecycled() {
        // A decoded logo is immutable. 129 px is its drawn width at size 0.1 on a 1290 px photo and at 0.18 on a 720p frame.
        val logo = Bitmap.createBitmap(IntArray(129 * 64) { Color.YELLOW }, 129, 64, Bitmap.Config.ARGB_8888)
        val data = WatermarkDrawer.OverlayData("08:30", "05/03/2024", "1 Lê Lợi", useLogo = true, logoBitmap = logo)
        val photo = { size: Float ->
            WatermarkDrawer.draw(Canvas(Bitmap.createBitmap(1290, 1290, Bitmap.Config.ARGB_8888)), 1290, 1290, data.copy(logoSize = size))
        }
        val frame = { size: Float ->
            VideoWatermarkOverlay.clearCache()
            val canvas = Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
            VideoWatermarkOverlay.draw(OverlayEffect.Frame(Size(1280, 720), canvas), Surface.ROTATION_90, data.copy(logoSize = size))
        }
        photo(0.1f)
        frame(0.1f)
        frame(0.18f)
        photo(0.05f)
        assertFalse(logo.isRecycled)
    }
}
