// STAND-IN for the frame the camera hardware would hand to ImageCapture. Robolectric's cameras
// never deliver one to takePicture, so a run supplies the picture itself and this wraps it as the
// ImageProxy that CameraX passes to OnImageCapturedCallback.onCaptureSuccess.
package com.example.staffcamera.host

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class FrameStandIn(
    private val format: Int,
    private val width: Int,
    private val height: Int,
    private val planes: Array<ImageProxy.PlaneProxy>,
    rotationDegrees: Int
) : ImageProxy {
    var closed = false
        private set
    private var cropRect = Rect(0, 0, width, height)
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, rotationDegrees, Matrix(), 0)

    class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) :
        ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }

    override fun close() {
        closed = true
    }

    override fun getCropRect() = cropRect
    override fun setCropRect(rect: Rect?) {
        cropRect = rect ?: Rect(0, 0, width, height)
    }

    override fun getFormat() = format
    override fun getHeight() = height
    override fun getWidth() = width
    override fun getPlanes() = planes
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null

    companion object {
        /** The picture as the JPEG frame that ImageCapture delivers. */
        fun jpeg(picture: Bitmap, rotationDegrees: Int = 0): FrameStandIn {
            val bytes = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
            return FrameStandIn(
                ImageFormat.JPEG, picture.width, picture.height,
                arrayOf(Plane(ByteBuffer.wrap(bytes), 0, 0)), rotationDegrees
            )
        }
    }
}
