/*
 * Draws VideoWatermarkOverlay's output on a red 1280x720 frame for several display rotations and
 * positions, with and without a logo. It then checks which quadrants or strips hold drawn pixels.
 */
package com.example.staffcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Size
import android.view.Surface
import androidx.camera.effects.OverlayEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Where VideoWatermarkOverlay puts the badge and logo on a 1280x720 frame. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoWatermarkOverlayTest {
    private val data = WatermarkDrawer.OverlayData("08:30", "05/03/2024", "1 Lê Lợi, Quận 1", extraLine = "Tầng 3")

    private fun frame(rotation: Int, data: WatermarkDrawer.OverlayData): Bitmap {
        val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.RED) // each frame's overlay starts cleared
        VideoWatermarkOverlay.clearCache()
        VideoWatermarkOverlay.draw(OverlayEffect.Frame(Size(1280, 720), Canvas(frame)), rotation, data)
        return frame
    }

    @Test
    fun landscapeDisplayPutsTheBadgeAtTheDataCorner() {
        val bottomLeft = frame(Surface.ROTATION_90, data)
        // ink, with its default transparent background, counts every pixel that has any alpha, so
        // the zero counts also show that the red fill was cleared.
        assertTrue(ink(bottomLeft, 0, 360, 640, 720) > 500)
        assertEquals(0, ink(bottomLeft, 700, 0, 1280, 360))
        // With no position given, the badge is expected in the bottom-left quadrant; TOP_RIGHT
        // moves it to the opposite quadrant.
        val topRight = frame(Surface.ROTATION_90, data.copy(position = WatermarkPosition.TOP_RIGHT))
        assertTrue(ink(topRight, 640, 0, 1280, 360) > 500)
        assertEquals(0, ink(topRight, 0, 360, 580, 720))
    }

    @Test
    fun portraitDisplayTurnsTheBadgeSoItReadsUprightInTheVideo() {
        // The upright picture is 720x1280; its bottom edge lies along the frame's right edge.
        val turned = frame(Surface.ROTATION_0, data)
        // The 180-px strip along the right edge holds the badge, and everything up to x 1000 stays
        // empty.
        assertTrue(ink(turned, 1100, 0, 1280, 720) > 500)
        assertEquals(0, ink(turned, 0, 0, 1000, 720))
        val upsideDown = frame(Surface.ROTATION_270, data)
        // Under ROTATION_270 the default badge is expected top-right, where ROTATION_90's
        // bottom-left corner lands when the frame is turned half round.
        assertTrue(ink(upsideDown, 640, 0, 1280, 360) > 500)
        assertEquals(0, ink(upsideDown, 0, 360, 580, 720))
    }

    @Test
    fun logoIsDrawnOnlyWhenSetAndMovesRightForTopLeft() {
        // logoAlpha 1f keeps the yellow opaque. The 200-px square checked is the top-left corner
        // by default, and the top-right one when the badge takes TOP_LEFT.
        val logo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        val withLogo = data.copy(useLogo = true, logoBitmap = logo, logoAlpha = 1f)
        assertTrue(ink(frame(Surface.ROTATION_90, withLogo), 0, 0, 200, 200) > 1000)
        val topLeft = frame(Surface.ROTATION_90, withLogo.copy(position = WatermarkPosition.TOP_LEFT))
        assertTrue(ink(topLeft, 1080, 0, 1280, 200) > 1000)
        assertEquals(0, ink(frame(Surface.ROTATION_90, withLogo.copy(useLogo = false)), 0, 0, 200, 200))
    }
}
