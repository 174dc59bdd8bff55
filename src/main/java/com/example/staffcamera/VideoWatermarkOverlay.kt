package com.example.staffcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.view.Surface
import androidx.camera.effects.OverlayEffect

/**
 * Draws the watermark on each video frame's overlay canvas, placed as WatermarkDrawer places it on
 * a photo: the badge at the data's corner, the logo at the top (on the right when the badge is top
 * left). The overlay effect is bound on the back camera only, whose sensor sits at 90 degrees, so
 * the frame is turned by 90 degrees less the display rotation to read upright in the video.
 */
object VideoWatermarkOverlay {
    // Rendered logo kept between frames; its key is the frame size and the logo settings.
    @Volatile
    private var cachedLogo: Pair<String, Bitmap>? = null

    fun clearCache() {
        cachedLogo = null
    }

    fun draw(frame: OverlayEffect.Frame, displayRotation: Int, data: WatermarkDrawer.OverlayData) {
        val canvas = frame.overlayCanvas
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        val bufferW = frame.size.width.toFloat()
        val bufferH = frame.size.height.toFloat()
        val turn = (90 - displayDegrees(displayRotation) + 360) % 360
        // Width and height of the upright picture the viewer sees.
        val w = if (turn % 180 == 0) bufferW else bufferH
        val h = if (turn % 180 == 0) bufferH else bufferW
        canvas.save()
        when (turn) {
            90 -> { canvas.translate(0f, bufferH); canvas.rotate(-90f) }
            180 -> { canvas.translate(bufferW, bufferH); canvas.rotate(180f) }
            270 -> { canvas.translate(bufferW, 0f); canvas.rotate(90f) }
        }
        drawUpright(canvas, w, h, data)
        canvas.restore()
    }

    private fun drawUpright(canvas: Canvas, w: Float, h: Float, data: WatermarkDrawer.OverlayData) {
        val refPx = minOf(w, h).toInt()
        val margin = minOf(w, h) * 0.035f
        val isTop = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val atRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val badge = WatermarkDrawer.renderBadgeBitmap(refPx, data, 1f)
        val badgeX = if (atRight) w - margin - badge.width else margin
        val badgeY = if (isTop) margin else h - margin - badge.height
        canvas.drawBitmap(badge, badgeX, badgeY, null)

        val logo = data.logoBitmap
        if (data.useLogo && logo != null) {
            val key = "$refPx|${System.identityHashCode(logo)}|${data.logoSize}|${data.logoAlpha}"
            val rendered = cachedLogo?.takeIf { it.first == key }?.second
                ?: WatermarkDrawer.renderLogoBitmap(refPx, logo, data.logoSize, data.logoAlpha)
                    .also { cachedLogo = key to it }
            // The rendered logo carries its own padding, so it sits flush with the frame's edge.
            val logoX = if (data.position == WatermarkPosition.TOP_LEFT) w - rendered.width else 0f
            canvas.drawBitmap(rendered, logoX, 0f, null)
        }
    }

    private fun displayDegrees(rotation: Int): Int = when (rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}
