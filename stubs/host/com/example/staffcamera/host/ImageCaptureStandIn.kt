// STAND-IN for the camera hardware's answer to ImageCapture.takePicture under Robolectric, whose
// cameras send no frame. A Robolectric shadow of ImageCapture: when the app calls
// takePicture(executor, callback) on its bound capture, the picture that the run supplies goes to
// that same callback on that executor, as the JPEG frame CameraX would deliver (FrameStandIn).
// A test class registers it with
// @Config(shadows = [ImageCaptureStandIn::class], instrumentedPackages = ["androidx.camera.core"]).
package com.example.staffcamera.host

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = ImageCapture::class, isInAndroidSdk = false)
class ImageCaptureStandIn {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val frame = FrameStandIn.jpeg(picture ?: return)
        lastFrame = frame
        executor.execute { callback.onCaptureSuccess(frame) }
    }

    companion object {
        /** What the camera sees; with none, takePicture never answers, as under plain Robolectric. */
        var picture: Bitmap? = null

        /** The frame that the last takePicture delivered. */
        var lastFrame: FrameStandIn? = null
            private set
    }
}
