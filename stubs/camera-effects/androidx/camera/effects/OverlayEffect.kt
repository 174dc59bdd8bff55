// STAND-IN for androidx.camera:camera-effects (OverlayEffect), which the package registry here does
// not serve. It holds only the members that CameraManager and VideoWatermarkOverlay call, as a
// CameraEffect that UseCaseGroup accepts. It lets the app bind and run: it takes the camera's
// stream and hands each output its own surface, but it is no renderer, so the overlay canvas is
// never composited onto the camera frames (on a phone the real library does that with OpenGL).
package androidx.camera.effects

import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Handler
import android.util.Size
import android.view.Surface
import androidx.arch.core.util.Function
import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer
import java.util.concurrent.Executor

class OverlayEffect(
    targets: Int,
    @Suppress("UNUSED_PARAMETER") queueDepth: Int,
    handler: Handler,
    errorListener: Consumer<Throwable>
) : CameraEffect(targets, HandlerExecutor(handler), PassThroughProcessor(HandlerExecutor(handler)), errorListener),
    AutoCloseable {

    /** One frame's overlay: a canvas the size of the output buffer. */
    class Frame(val size: Size, val overlayCanvas: Canvas)

    private var onDrawListener: Function<Frame, Boolean>? = null

    fun setOnDrawListener(listener: Function<Frame, Boolean>) {
        onDrawListener = listener
    }

    /**
     * What the renderer does with each camera frame: asks the listener to draw the frame's overlay.
     * This stand-in has no camera frames, so a run hands them in.
     */
    fun renderFrame(frame: Frame): Boolean = onDrawListener?.apply(frame) ?: false

    override fun close() {
        onDrawListener = null
        (surfaceProcessor as PassThroughProcessor).release()
    }

    private class HandlerExecutor(private val handler: Handler) : Executor {
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

    /** Gives the camera a surface to fill and each output a surface, and draws nothing on them. */
    private class PassThroughProcessor(private val executor: Executor) : SurfaceProcessor {
        private val textures = mutableListOf<SurfaceTexture>()
        private val outputs = mutableListOf<SurfaceOutput>()

        override fun onInputSurface(request: SurfaceRequest) {
            val texture = SurfaceTexture(0).apply {
                setDefaultBufferSize(request.resolution.width, request.resolution.height)
            }
            textures += texture
            val surface = Surface(texture)
            request.provideSurface(surface, executor) {
                surface.release()
                texture.release()
                textures -= texture
            }
        }

        override fun onOutputSurface(surfaceOutput: SurfaceOutput) {
            outputs += surfaceOutput
            surfaceOutput.getSurface(executor) {
                surfaceOutput.close()
                outputs -= surfaceOutput
            }
        }

        fun release() {
            outputs.toList().forEach { it.close() }
            outputs.clear()
        }
    }
}
