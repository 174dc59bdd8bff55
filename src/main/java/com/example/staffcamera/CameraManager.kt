/*
 * Wraps CameraX for a single camera screen. It binds preview, still capture and video capture to a
 * lifecycle, switches between front, back and a separate ultra-wide back lens, and handles flash,
 * zoom and tap-to-focus. All state lives in this one object: a screen calls attachPreviewView,
 * then bindCamera with the view's size, and every later change of lens or ratio rebinds through
 * bindCamera while replaying the screen's stored callback. Stills go from takePicture to
 * CaptureAndDrawCallback on an IO executor, and imageProxyToBitmap and processAndSaveBitmap turn
 * an ImageProxy into a rotated bitmap and then a watermarked JPEG in MediaStore. On the back
 * camera, video gets its watermark from an OverlayEffect that draws the volatile overlayData
 * snapshot on a dedicated handler thread.
 */
package com.example.staffcamera

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Rational
import android.view.Surface
import android.widget.Toast
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asExecutor

/**
 * Quản lý CameraX: preview, chụp ảnh, quay video, flash, zoom.
 * Text và logo được vẽ bằng [WatermarkDrawer] trên Canvas.
 */
object CameraManager {
    /**
     * Recorder state as the UI sees it. Start, pause, resume and stop set it at once, and
     * VideoRecordEvent callbacks on the main executor correct it later.
     */
    enum class VideoRecordingState {
        IDLE,
        RECORDING,
        PAUSED
    }

    /**
     * The view that preview frames go to. Its surface provider, display rotation, size and
     * metering point factory are all read from here, so bindCamera and focusAt do nothing while it
     * is null.
     */
    private var previewView: PreviewView? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Camera from the last successful bind. Zoom, torch, flash-unit checks and focus all go
     * through it, and it keeps pointing at the old camera until an asynchronous rebind finishes.
     */
    private var boundCamera: androidx.camera.core.Camera? = null
    private var boundImageCapture: ImageCapture? = null
    /**
     * Atomic because createVideoCapture sets it inside the provider listener while
     * startVideoRecording reads it from the UI. It holds null when the last bind had to drop
     * video.
     */
    private val videoCapture = AtomicReference<VideoCapture<Recorder>?>()
    private var activeRecording: Recording? = null
    private var recordingState = VideoRecordingState.IDLE

    /**
     * Looper thread started when the object initialises. OverlayEffect draws video watermark
     * frames on it, so that drawing stays off the main thread.
     */
    private var overlayThread = HandlerThread("OverlayThread").apply { start() }
    private var overlayHandler = Handler(overlayThread.looper)

    /**
     * Selector used for binding. isFrontCamera compares against it, so it must be updated before
     * any call that passes isFrontCamera on.
     */
    private var currentCameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var currentFlashMode: FlashMode = FlashMode.OFF
    private var currentCaptureAspectRatio = CaptureAspectRatio.default
    private var currentImageSaveQuality = ImageSaveQuality.default

    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Settings string of the last completed bind. bindCamera skips rebinding when a new key
     * matches it, so it is set to null wherever a rebind must be forced.
     */
    private var lastBindKey: String? = null
    /**
     * Filter selector for a back camera with a shorter focal length than the default back camera.
     * initCameraSelection sets it, and it stays null on devices without such a camera.
     */
    private var physicalUltraWideCameraSelector: CameraSelector? = null
    /**
     * True while the ultra-wide lens should be bound. bindCamera picks the lens from this flag,
     * not from a selector argument, so callers set it before rebinding.
     */
    private var isUsingUltraWideLens: Boolean = false

    /**
     * Callback from the screen's most recent direct bindCamera call. Rebinds started inside this
     * object wrap it and then restore it, so the screen keeps receiving every new ImageCapture.
     */
    private var activeOnImageCaptureReady: ((ImageCapture) -> Unit)? = null

    @Volatile
    private var overlayData = WatermarkDrawer.OverlayData(
        timeText = LocationHelper.getCurrentTime(),
        dateText = LocationHelper.getCurrentDate(),
        address = "Đang lấy vị trí..."
    )

    fun mainExecutor(context: Context): Executor =
        ContextCompat.getMainExecutor(context)

    /**
     * Attaching a different view forces the next bindCamera to rebind and drops the effect tied to
     * the old surface. Re-attaching the same view keeps both.
     */
    fun attachPreviewView(view: PreviewView) {
        if (previewView !== view) {
            lastBindKey = null
            overlayEffect?.close()
            overlayEffect = null
        }
        // COMPATIBLE mode renders through a TextureView, and FIT_CENTER shows the whole frame
        // letterboxed, in line with the FIT viewport built in bindCamera.
        view.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        view.scaleType = PreviewView.ScaleType.FIT_CENTER
        previewView = view
    }

    /**
     * Feeds only the video overlay. Photo saves get their watermark values through the arguments
     * of captureAndDraw instead.
     */
    fun updateOverlayState(
        timeText: String,
        dateText: String,
        address: String,
        extraLine: String,
        coordinates: String = "",
        template: WatermarkTemplate = WatermarkTemplate.default,
        position: WatermarkPosition = WatermarkPosition.default,
        useLogo: Boolean,
        logoBitmap: Bitmap?,
        logoSize: Float,
        logoAlpha: Float
    ) {
        // Builds a fresh object rather than editing fields, so a frame being drawn never mixes old
        // and new values.
        overlayData = WatermarkDrawer.OverlayData(
            timeText = timeText,
            dateText = dateText,
            address = address,
            extraLine = extraLine,
            coordinates = coordinates,
            useLogo = useLogo,
            logoBitmap = logoBitmap,
            logoSize = logoSize,
            logoAlpha = logoAlpha,
            template = template,
            position = position
        )
        VideoWatermarkOverlay.clearCache()
    }

    /**
     * Returns the custom logo when it decodes. Otherwise it returns the bundled drawable looked up
     * by name at runtime, or failing that the launcher foreground. processAndSaveBitmap calls it
     * on every save, so the logo is decoded again each time.
     */
    fun loadLogoBitmap(context: Context, customLogoUri: Uri?): Bitmap? {
        if (customLogoUri != null) {
            try {
                // A custom logo that fails to open or decode, with an exception or a null, falls
                // through to the bundled logo.
                context.contentResolver.openInputStream(customLogoUri)?.use { BitmapFactory.decodeStream(it) }?.let { return it }
            } catch (_: Exception) {
            }
        }
        // getIdentifier returns 0 when no drawable has that name, which selects the launcher
        // fallback.
        var resId = context.resources.getIdentifier("logo_sc", "drawable", context.packageName)
        if (resId == 0) resId = R.drawable.ic_launcher_foreground
        return BitmapFactory.decodeResource(context.resources, resId)
    }

    /**
     * The effect bound for back-camera video. It is closed and cleared before every new bind and
     * on release, so at most one is open at a time.
     */
    private var overlayEffect: OverlayEffect? = null

    /**
     * Targets only VIDEO_CAPTURE, so the watermark appears in recorded video but not in the
     * preview or in stills. Errors are only printed.
     */
    fun createOverlayEffect(): OverlayEffect {
        val effect = OverlayEffect(
            CameraEffect.VIDEO_CAPTURE,
            0,
            overlayHandler
        ) { it.printStackTrace() }
        effect.setOnDrawListener { frame ->
            val displayRotation = previewView?.display?.rotation ?: Surface.ROTATION_0
            VideoWatermarkOverlay.draw(frame, displayRotation, overlayData)
            // Returning true tells OverlayEffect the frame is ready to go on to the output.
            true
        }
        overlayEffect = effect
        return effect
    }

    /**
     * Asks the recorder for HD quality and publishes the new use case in videoCapture before it is
     * bound, which is why a bind that drops video must clear it again.
     */
    fun createVideoCapture(rotation: Int): VideoCapture<Recorder> {
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.HD))
            .build()
        return VideoCapture.withOutput(recorder).apply {
            targetRotation = rotation
            videoCapture.set(this)
        }
    }

    /**
     * Unbinds everything and resets the bind state, so the next attach and bind start fresh. The
     * overlay thread keeps running, so effects can be created again afterwards.
     */
    fun release() {
        cameraProvider?.unbindAll()
        boundCamera = null
        boundImageCapture = null
        overlayEffect?.close()
        overlayEffect = null
        previewView = null
        cameraProvider = null
        lastBindKey = null
        recordingState = VideoRecordingState.IDLE
        activeRecording = null
        WatermarkDrawer.clearLogoCache()
    }

    /**
     * Binds preview, still capture and video for the given preview size, then hands the new
     * ImageCapture to onImageCaptureReady on the main executor. The callback is stored first, even
     * when the method returns early because no view is attached or the size is not positive. When
     * the settings key matches and a camera is bound, it reuses the existing ImageCapture at once.
     * Otherwise binding runs in the provider listener: the back camera tries the overlay effect
     * first, then a group without the effect, then a group without video. Any error ends in a
     * toast and no callback.
     */
    fun bindCamera(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        previewWidth: Int,
        previewHeight: Int,
        flashMode: FlashMode,
        imageSaveQuality: ImageSaveQuality = currentImageSaveQuality,
        isFront: Boolean = isFrontCamera,
        onImageCaptureReady: (ImageCapture) -> Unit
    ) {
        activeOnImageCaptureReady = onImageCaptureReady
        val view = previewView ?: return
        if (previewWidth <= 0 || previewHeight <= 0) return
        currentFlashMode = flashMode
        currentImageSaveQuality = imageSaveQuality
        // Front takes priority over the ultra-wide flag. The ultra-wide choice falls back to the
        // default back camera when no ultra-wide selector was found.
        val newSelector = when {
            isFront -> CameraSelector.DEFAULT_FRONT_CAMERA
            isUsingUltraWideLens -> physicalUltraWideCameraSelector ?: CameraSelector.DEFAULT_BACK_CAMERA
            else -> CameraSelector.DEFAULT_BACK_CAMERA
        }
        currentCameraSelector = newSelector
        val displayRotation = view.display?.rotation ?: Surface.ROTATION_0
        // Size, rotation, flash, ratio, quality, facing and lens all go into the key. A second
        // call that matches them all returns early with the existing capture, while any
        // difference, even only the flash mode, causes a full rebind.
        val bindKey = "${previewWidth}x$previewHeight" +
                "rot$displayRotation flash$flashMode ratio$currentCaptureAspectRatio quality$currentImageSaveQuality isFront$isFront ultra$isUsingUltraWideLens"
        if (bindKey == lastBindKey && boundCamera != null) {
            boundImageCapture?.let { onImageCaptureReady(it) }
            return
        }
        // The old effect is closed before the asynchronous bind, so the new group never reuses it.
        try { overlayEffect?.close() } catch (_: Exception) {}
        overlayEffect = null
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                cameraProvider = future.get()
                val provider = cameraProvider ?: return@addListener
                initCameraSelection(context, provider)
                // A selector the device can't serve, such as the front camera on a back-only
                // device, is replaced by the default back camera.
                if (!provider.hasCamera(currentCameraSelector)) currentCameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                // Preview and ImageCapture share this selector, so both aim at the same aspect
                // ratio. Video follows the recorder's quality selector instead.
                val resolutionSelector = cameraResolutionSelector(currentCaptureAspectRatio)

                val preview = Preview.Builder()
                    .setTargetRotation(displayRotation)
                    .setResolutionSelector(resolutionSelector)
                    .build()
                preview.setSurfaceProvider(view.surfaceProvider)

                val imageCapture = ImageCapture.Builder()
                    .setCaptureMode(currentImageSaveQuality.captureMode)
                    .setTargetRotation(displayRotation)
                    .setResolutionSelector(resolutionSelector)
                    .setFlashMode(imageCaptureFlashMode(flashMode))
                    .setJpegQuality(currentImageSaveQuality.jpegQuality)
                    .build()
                val captureVideo = createVideoCapture(displayRotation)
                // Uses the preview's own width-to-height ratio with FIT, so the use cases in the
                // group get crop rects for the same visible area.
                val viewPort = ViewPort.Builder(Rational(previewWidth, previewHeight), displayRotation)
                    .setScaleType(ViewPort.FIT)
                    .build()

                // Unbinding frees the camera for the new group. boundCamera still holds the old
                // camera until this listener completes.
                provider.unbindAll()
                var camera: androidx.camera.core.Camera? = null
                // Only the back camera gets the overlay effect; front binds start directly with
                // the plain group below.
                if (!isFront) {
                    try {
                        val effect = createOverlayEffect()
                        val group = UseCaseGroup.Builder()
                            .addUseCase(preview)
                            .addUseCase(imageCapture)
                            .addUseCase(captureVideo)
                            .addEffect(effect)
                            .setViewPort(viewPort)
                            .build()
                        camera = provider.bindToLifecycle(lifecycleOwner, currentCameraSelector, group)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        try { overlayEffect?.close() } catch (_: Exception) {}
                        overlayEffect = null
                    }
                }
                // Reached for the front camera and whenever the effect bind threw. The last
                // fallback drops video so that preview and stills still work.
                if (camera == null) {
                    try {
                        val group = UseCaseGroup.Builder()
                            .addUseCase(preview)
                            .addUseCase(imageCapture)
                            .addUseCase(captureVideo)
                            .setViewPort(viewPort)
                            .build()
                        camera = provider.bindToLifecycle(lifecycleOwner, currentCameraSelector, group)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // This group binds no video, so startVideoRecording must find none.
                        videoCapture.set(null)
                        val group = UseCaseGroup.Builder()
                            .addUseCase(preview)
                            .addUseCase(imageCapture)
                            .setViewPort(viewPort)
                            .build()
                        camera = provider.bindToLifecycle(lifecycleOwner, currentCameraSelector, group)
                    }
                }
                // Stored only after a bind succeeds, so later calls with the same key take the
                // fast path.
                boundCamera = camera
                boundImageCapture = imageCapture
                lastBindKey = bindKey
                // Applies torch and flash to the newly bound camera, which applyFlashMode reaches
                // only through boundCamera.
                applyFlashMode(flashMode)
                onImageCaptureReady(imageCapture)
            } catch (e: Exception) {
                // Any failure, including a throw from the final fallback bind, leaves boundCamera
                // and lastBindKey unchanged and shows a toast instead of calling back.
                e.printStackTrace()
                mainExecutor(context).execute {
                    Toast.makeText(context, "Không mở được camera: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * ON maps to FLASH_MODE_ON for stills and also to a constant torch, while AUTO and OFF turn
     * the torch off. Without a flash unit the torch is forced off, and before any bind only
     * currentFlashMode changes.
     */
    fun applyFlashMode(flashMode: FlashMode) {
        currentFlashMode = flashMode
        boundImageCapture?.flashMode = imageCaptureFlashMode(flashMode)
        try {
            if (hasFlashUnit()) {
                boundCamera?.cameraControl?.enableTorch(flashMode == FlashMode.ON)
            } else {
                boundCamera?.cameraControl?.enableTorch(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ignores a repeat of the current ratio. Otherwise it stores the new ratio and rebinds the
     * current lens at once, which does nothing until the preview view has a size.
     */
    fun setAspectRatio(
        aspectRatio: CaptureAspectRatio,
        context: Context,
        lifecycleOwner: LifecycleOwner
    ) {
        if (aspectRatio == currentCaptureAspectRatio) return
        currentCaptureAspectRatio = aspectRatio
        lastBindKey = null
        rebindCameraWithSelector(context, lifecycleOwner, currentCameraSelector)
    }

    /**
     * Maps the boolean widescreen flag onto CaptureAspectRatio and delegates to the overload
     * above.
     */
    fun setAspectRatio(
        is16_9: Boolean,
        context: Context,
        lifecycleOwner: LifecycleOwner
    ) {
        setAspectRatio(CaptureAspectRatio.fromLegacyWidescreen(is16_9), context, lifecycleOwner)
    }

    private fun cameraXAspectRatio(aspectRatio: CaptureAspectRatio): Int = when (aspectRatio) {
        CaptureAspectRatio.RATIO_4_3 -> AspectRatio.RATIO_4_3
        CaptureAspectRatio.RATIO_16_9 -> AspectRatio.RATIO_16_9
    }

    /**
     * FALLBACK_RULE_AUTO lets CameraX pick the closest available ratio when a camera offers no
     * size with the requested one.
     */
    private fun cameraResolutionSelector(aspectRatio: CaptureAspectRatio): ResolutionSelector {
        val strategy = AspectRatioStrategy(
            cameraXAspectRatio(aspectRatio),
            AspectRatioStrategy.FALLBACK_RULE_AUTO
        )
        return ResolutionSelector.Builder()
            .setAspectRatioStrategy(strategy)
            .build()
    }

    fun imageCaptureFlashMode(flashMode: FlashMode): Int = when (flashMode) {
        FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
        FlashMode.ON -> ImageCapture.FLASH_MODE_ON
        FlashMode.OFF -> ImageCapture.FLASH_MODE_OFF
    }

    /**
     * Scans the back cameras for the shortest focal length under 3.0 mm, as reported by Camera2 in
     * millimetres; for example, cameras with 4.7 and 2.2 pick the 2.2 one. A selector is built
     * only when that camera differs from the one DEFAULT_BACK_CAMERA resolves to. When nothing
     * qualifies, the early return never triggers, so the scan repeats on every bind.
     */
    fun initCameraSelection(context: Context, cameraProvider: ProcessCameraProvider) {
        if (physicalUltraWideCameraSelector != null) return
        val backCameras = cameraProvider.availableCameraInfos.filter {
            it.lensFacing == CameraSelector.LENS_FACING_BACK
        }
        val defaultBackCamera = cameraProvider.availableCameraInfos.firstOrNull {
            it.lensFacing == CameraSelector.LENS_FACING_BACK &&
                CameraSelector.DEFAULT_BACK_CAMERA.filter(listOf(it)).isNotEmpty()
        }
        var ultraWideCameraInfo: CameraInfo? = null
        // Starting value above any accepted length; only lengths under 3.0 can replace it.
        var minFocalLength = 999f
        for (camera in backCameras) {
            try {
                val camera2CameraInfo = Camera2CameraInfo.from(camera)
                val focalLengths = camera2CameraInfo.getCameraCharacteristic(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                ) ?: continue
                for (length in focalLengths) {
                    // A camera may list several focal lengths, and any one of them under the
                    // threshold counts.
                    if (length < 3.0f && length < minFocalLength) {
                        minFocalLength = length
                        ultraWideCameraInfo = camera
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // CameraInfo objects are compared by equality, and the resulting filter keeps only that
        // one camera.
        if (ultraWideCameraInfo != null && defaultBackCamera != null && ultraWideCameraInfo != defaultBackCamera) {
            physicalUltraWideCameraSelector = CameraSelector.Builder()
                .addCameraFilter { cameraInfos ->
                    cameraInfos.filter { it == ultraWideCameraInfo }
                }
                .build()
        }
    }

    /**
     * True only while the selector is the default front selector; the ultra-wide selector and the
     * back selectors read as false.
     */
    val isFrontCamera: Boolean
        get() = currentCameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA

    fun hasFlashUnit(): Boolean = boundCamera?.cameraInfo?.hasFlashUnit() == true

    /**
     * Flips between front and back, always leaving ultra-wide, and returns the side it is
     * switching to. The bind starts only when the view already has a size. onComplete then runs on
     * the main executor, after the screen's callback receives the new ImageCapture.
     */
    fun toggleCameraFacing(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        onComplete: ((Boolean) -> Unit)? = null
    ): Boolean {
        val goingFront = !isFrontCamera
        isUsingUltraWideLens = false
        lastBindKey = null
        val w = previewView?.width ?: 0
        val h = previewView?.height ?: 0
        if (w > 0 && h > 0) {
            // bindCamera replaces the active callback, so keep the previous one to forward to,
            // and put it back so that later rebinds do not forward to this wrapper as well.
            val previousCallback = activeOnImageCaptureReady
            bindCamera(context, lifecycleOwner, w, h, currentFlashMode, currentImageSaveQuality, goingFront) { cap ->
                previousCallback?.invoke(cap)
                onComplete?.invoke(goingFront)
            }
            activeOnImageCaptureReady = previousCallback
        }
        return goingFront
    }

    /**
     * The front camera offers 1x, plus 2x when its zoom reaches 2. On the back camera, 0.5 is
     * added when the logical camera goes below 0.9 or an ultra-wide lens exists, then each of 1,
     * 2, 3 and 5 that lies within the zoom range. For example, min 1.0 and max 8.0 with an
     * ultra-wide lens give 0.5, 1, 2, 3, 5.
     */
    fun getZoomPresets(): List<Float> {
        if (isFrontCamera) {
            val maxZoom = boundCamera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 1.0f
            return if (maxZoom >= 2.0f) listOf(1.0f, 2.0f) else listOf(1.0f)
        }
        // Values above 1 switch back to the main lens in setZoomRatio, so they are not checked
        // against the ultra-wide camera's range.
        if (isUsingUltraWideLens) return listOf(0.5f, 1.0f, 2.0f, 3.0f)
        val zoomState = boundCamera?.cameraInfo?.zoomState?.value
        val minZoom = zoomState?.minZoomRatio ?: 1.0f
        val maxZoom = zoomState?.maxZoomRatio ?: 1.0f
        val presets = mutableListOf<Float>()
        if (minZoom < 0.9f || physicalUltraWideCameraSelector != null) presets.add(0.5f)
        presets.addAll(listOf(1.0f, 2.0f, 3.0f, 5.0f).filter { minZoom <= it && it <= maxZoom })
        return presets.distinct().sorted()
    }

    /**
     * The lower bound reads 0.5 whenever an ultra-wide lens exists, even when the bound camera's
     * own minimum is higher, because 0.5 is reached by switching lenses. The upper bound is the
     * bound camera's maximum, or 1.0 before any bind.
     */
    fun getZoomRange(): ClosedFloatingPointRange<Float> {
        val zoomState = boundCamera?.cameraInfo?.zoomState?.value
        val min = when {
            physicalUltraWideCameraSelector != null -> 0.5f
            isUsingUltraWideLens -> 0.5f
            else -> zoomState?.minZoomRatio ?: 1.0f
        }
        val max = zoomState?.maxZoomRatio ?: 1.0f
        return min..max
    }

    /**
     * While on the ultra-wide lens this reports a fixed 0.5, whatever zoom that camera actually
     * has.
     */
    fun getCurrentZoomRatio(): Float {
        if (isUsingUltraWideLens) return 0.5f
        return boundCamera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1.0f
    }

    /**
     * Multiplies the current ratio by the pinch scale and clamps it; for example, 2.0 times 1.5
     * gives 3.0, capped at the camera's maximum. It stays within the bound lens and never switches
     * to or from ultra-wide. Returns 1.0 when nothing is bound.
     */
    fun setZoomDelta(deltaScale: Float): Float {
        val camera = boundCamera ?: return 1.0f
        val zoomState = camera.cameraInfo.zoomState.value ?: return 1.0f
        val newRatio = (zoomState.zoomRatio * deltaScale)
            .coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio)
        camera.cameraControl.setZoomRatio(newRatio)
        return newRatio
    }

    /**
     * Exactly 0.5 on a back camera whose own minimum is at least 0.9 switches to the ultra-wide
     * lens. A camera that zooms below 0.9 by itself gets the ratio clamped directly, so 0.5 with a
     * minimum of 0.6 becomes 0.6. A ratio of 1.0 or more while on ultra-wide first returns to the
     * main back lens.
     */
    fun setZoomRatio(ratio: Float, context: Context, lifecycleOwner: LifecycleOwner) {
        val zoomState = boundCamera?.cameraInfo?.zoomState?.value
        val currentMinZoom = zoomState?.minZoomRatio ?: 1.0f
        if (ratio == 0.5f && (currentMinZoom >= 0.9f && physicalUltraWideCameraSelector != null) && !isFrontCamera) {
            if (!isUsingUltraWideLens) {
                isUsingUltraWideLens = true
                rebindCameraWithSelector(context, lifecycleOwner, physicalUltraWideCameraSelector!!)
            }
            return
        }
        if (isUsingUltraWideLens && ratio >= 1.0f) {
            isUsingUltraWideLens = false
            // bindCamera completes asynchronously, so boundCamera still points at the ultra-wide
            // camera here. The zoom is applied once the back camera is bound, before the screen's
            // callback reads it.
            rebindCameraWithSelector(context, lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA) { setZoomRatioDirect(ratio) }
            return
        }
        setZoomRatioDirect(ratio)
    }

    /**
     * Rebinds with the screen's stored callback and runs onBound before it. bindCamera derives the
     * lens from the flags, so selector matters here only through isFrontCamera and the ultra-wide
     * flag the caller has already set.
     */
    private fun rebindCameraWithSelector(context: Context, lifecycleOwner: LifecycleOwner, selector: CameraSelector, onBound: () -> Unit = {}) {
        currentCameraSelector = selector
        lastBindKey = null
        val w = previewView?.width ?: 0
        val h = previewView?.height ?: 0
        if (w > 0 && h > 0) {
            // Same save-and-restore of the screen callback as in toggleCameraFacing.
            val previousCallback = activeOnImageCaptureReady
            bindCamera(context, lifecycleOwner, w, h, currentFlashMode, currentImageSaveQuality, isFrontCamera) { cap ->
                onBound()
                previousCallback?.invoke(cap)
            }
            activeOnImageCaptureReady = previousCallback
        }
    }

    /**
     * Clamps into the bound camera's range. Does nothing before a bind or while the zoom state has
     * no value.
     */
    fun setZoomRatioDirect(ratio: Float) {
        val camera = boundCamera ?: return
        val zoomState = camera.cameraInfo.zoomState.value ?: return
        camera.cameraControl.setZoomRatio(ratio.coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio))
    }

    /**
     * Coordinates are preview view pixels. The point covers 0.16 of the view, and focus, exposure
     * and white balance all meter on it.
     */
    fun focusAt(x: Float, y: Float) {
        val camera = boundCamera ?: return
        val view = previewView ?: return
        val point = view.meteringPointFactory.createPoint(x, y, 0.16f)
        val action = FocusMeteringAction.Builder(
            point,
            FocusMeteringAction.FLAG_AF or
                FocusMeteringAction.FLAG_AE or
                FocusMeteringAction.FLAG_AWB
        )
            .setAutoCancelDuration(5, TimeUnit.SECONDS)
            .build()
        // Cancels the running action first so a new tap replaces the old one; the new action
        // cancels itself after 5 seconds.
        camera.cameraControl.cancelFocusAndMetering()
        camera.cameraControl.startFocusAndMetering(action)
    }

    private fun hasAudioPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun getVideoRecordingState(): VideoRecordingState = recordingState

    /**
     * Records to MediaStore under Movies/StaffCamera on Android 10 and later, with audio only when
     * RECORD_AUDIO is granted. Returns false with a toast when the last bind had no video. That
     * toast is shown directly, which needs the caller to be on a looper thread.
     */
    fun startVideoRecording(context: Context): Boolean {
        val capture = videoCapture.get()
        if (capture == null) {
            Toast.makeText(context, "Camera quay chưa sẵn sàng", Toast.LENGTH_SHORT).show()
            return false
        }
        val fileName = "VID_${mediaFileTimestamp()}.mp4"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/StaffCamera")
            }
        }
        val mediaStoreOutput = MediaStoreOutputOptions.Builder(
            context.contentResolver,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        ).setContentValues(contentValues).build()

        var pendingRecording = capture.output.prepareRecording(context, mediaStoreOutput)
        if (hasAudioPermission(context)) {
            pendingRecording = pendingRecording.withAudioEnabled()
        }
        // Events arrive on the main executor. Finalize clears the state after a stop or an error,
        // and an empty output uri is not scanned.
        activeRecording = pendingRecording.start(ContextCompat.getMainExecutor(context)) { event ->
            when (event) {
                is VideoRecordEvent.Finalize -> {
                    recordingState = VideoRecordingState.IDLE
                    activeRecording = null
                    if (event.hasError()) {
                        Toast.makeText(context, "Lỗi lưu video", Toast.LENGTH_SHORT).show()
                    } else {
                        event.outputResults.outputUri.takeIf { uri -> uri != Uri.EMPTY }
                            ?.let { scanFile(context, it) }
                        Toast.makeText(context, "Đã lưu video vào Thư viện!", Toast.LENGTH_SHORT).show()
                    }
                }
                is VideoRecordEvent.Pause -> {
                    recordingState = VideoRecordingState.PAUSED
                }
                is VideoRecordEvent.Resume -> {
                    recordingState = VideoRecordingState.RECORDING
                }
                else -> Unit
            }
        }
        // Set right away rather than on the Start event, so the UI shows recording before the
        // recorder confirms it.
        recordingState = VideoRecordingState.RECORDING
        CameraSoundPlayer.playVideoStart()
        return true
    }

    /**
     * The state changes at once, and the Pause event later sets the same value. Returns false when
     * there is no active recording or when pause throws.
     */
    fun pauseVideoRecording(): Boolean {
        val recording = activeRecording ?: return false
        return try {
            recording.pause()
            recordingState = VideoRecordingState.PAUSED
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun resumeVideoRecording(): Boolean {
        val recording = activeRecording ?: return false
        return try {
            recording.resume()
            recordingState = VideoRecordingState.RECORDING
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Plays the stop sound only when a recording exists. The state resets at once, and the
     * Finalize event later repeats that and reports success or failure.
     */
    fun stopVideoRecording() {
        if (activeRecording != null) CameraSoundPlayer.playVideoStop()
        activeRecording?.stop()
        activeRecording = null
        recordingState = VideoRecordingState.IDLE
    }

    /**
     * Takes a picture with the bound ImageCapture, using the passed one only when nothing is
     * bound. The result goes to CaptureAndDrawCallback on the IO dispatcher together with the
     * watermark values given here, not overlayData. With no capture at all it only shows a toast,
     * posted to the main executor so this can be called from any thread.
     */
    fun captureAndDraw(
        context: Context,
        imageCapture: ImageCapture? = null,
        useLogo: Boolean,
        logoSize: Float,
        logoAlpha: Float,
        customLogoUri: Uri?,
        address: String,
        timeText: String,
        dateText: String,
        extraLine: String = "",
        coordinates: String = "",
        template: WatermarkTemplate = WatermarkTemplate.default,
        position: WatermarkPosition = WatermarkPosition.default,
        imageSaveQuality: ImageSaveQuality = currentImageSaveQuality
    ) {
        val capture = boundImageCapture ?: imageCapture
        if (capture == null) {
            mainExecutor(context).execute {
                Toast.makeText(context, "Camera chưa sẵn sàng để chụp", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // The shutter sound plays before takePicture, even if the capture later fails.
        CameraSoundPlayer.playShutter()

        capture.takePicture(Dispatchers.IO.asExecutor(), CaptureAndDrawCallback(
            imageSaveQuality = imageSaveQuality,
            context = context,
            useLogo = useLogo,
            logoSize = logoSize,
            logoAlpha = logoAlpha,
            customLogoUri = customLogoUri,
            address = address,
            timeText = timeText,
            dateText = dateText,
            extraLine = extraLine,
            coordinates = coordinates,
            template = template,
            position = position
        ))
    }

    /**
     * Decodes YUV_420_888 through a JPEG round trip at the save quality, or decodes a JPEG buffer
     * directly; other formats give null. It then rotates by the frame's rotationDegrees and
     * mirrors on the front camera, so a 4000 by 3000 frame at 90 degrees becomes 3000 by 4000.
     */
    fun imageProxyToBitmap(image: ImageProxy, quality: ImageSaveQuality): Bitmap? {
        val bitmap = when (image.format) {
            ImageFormat.YUV_420_888 -> yuv420ToBitmap(image, quality.jpegQuality)
            ImageFormat.JPEG -> jpegToBitmap(image)
            else -> null
        } ?: return null
        val rotation = image.imageInfo.rotationDegrees
        val matrix = Matrix()
        if (rotation != 0) matrix.postRotate(rotation.toFloat())
        // The scale comes after the rotation, so the flip is horizontal in the upright image. It
        // follows the lens bound at processing time.
        if (isFrontCamera) matrix.postScale(-1f, 1f)
        return if (!matrix.isIdentity) {
            // createBitmap can return its source, so the source is recycled only when a new bitmap
            // comes back.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {
                if (it != bitmap) bitmap.recycle()
            }
        } else bitmap
    }

    /**
     * A JPEG ImageProxy carries the whole compressed file in its first plane; its remaining bytes
     * are copied and decoded.
     */
    private fun jpegToBitmap(image: ImageProxy): Bitmap? {
        val buffer = image.planes.firstOrNull()?.buffer ?: return null
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Packs the three planes into NV21: the full Y plane, then one V,U byte pair per 2 by 2 pixel
     * block. The array holds width times height times 3/2 bytes, so 640 by 480 gives 460800. The
     * result is compressed to JPEG at jpegQuality and decoded again, because YuvImage outputs only
     * JPEG.
     */
    private fun yuv420ToBitmap(image: ImageProxy, jpegQuality: Int): Bitmap? {
        val width = image.width
        val height = image.height
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val nv21 = ByteArray(width * height * 3 / 2)
        val yBuffer = yPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        var position = 0
        // Copies row by row because rowStride can exceed width. Only the first width samples of
        // each row are image data.
        for (row in 0 until height) {
            val rowOffset = row * yRowStride
            // Tightly packed rows are bulk-copied; otherwise every pixelStride-th byte is read
            // with absolute gets.
            if (yPixelStride == 1) {
                yBuffer.position(rowOffset)
                yBuffer.get(nv21, position, width)
                position += width
            } else {
                yBuffer.position(rowOffset)
                for (col in 0 until width) {
                    nv21[position++] = yBuffer.get(rowOffset + col * yPixelStride)
                }
            }
        }
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vPixelStride = vPlane.pixelStride
        // Chroma is halved in both directions, giving height/2 rows of width/2 samples. col steps
        // by 2, and col/2 is the sample index.
        for (row in 0 until height / 2) {
            val uRowOffset = row * uRowStride
            val vRowOffset = row * vRowStride
            for (col in 0 until width step 2) {
                val uIndex = uRowOffset + (col / 2) * uPixelStride
                val vIndex = vRowOffset + (col / 2) * vPixelStride
                // An index past either buffer's capacity writes a zero pair instead, so position
                // still advances two bytes per sample and the array is filled to its end.
                if (uIndex < uBuffer.capacity() && vIndex < vBuffer.capacity()) {
                    // NV21 stores V before U in each pair.
                    nv21[position++] = vBuffer.get(vIndex)
                    nv21[position++] = uBuffer.get(uIndex)
                } else {
                    nv21[position++] = 0
                    nv21[position++] = 0
                }
            }
        }
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val out = ByteArrayOutputStream()
        // A failed compression returns null, which imageProxyToBitmap passes on.
        if (!yuvImage.compressToJpeg(Rect(0, 0, width, height), jpegQuality, out)) {
            out.close()
            return null
        }
        val bytes = out.toByteArray()
        out.close()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Draws the watermark onto a mutable ARGB_8888 bitmap and saves it as a JPEG. All toasts are
     * posted to the main executor, so this can run off the main thread. When no exception occurs,
     * the passed bitmap or its copy is recycled, so callers must not use it afterwards.
     */
    fun processAndSaveBitmap(
        context: Context,
        bitmap: Bitmap,
        useLogo: Boolean,
        logoSize: Float,
        logoAlpha: Float,
        customLogoUri: Uri?,
        address: String,
        timeText: String,
        dateText: String,
        extraLine: String,
        coordinates: String,
        template: WatermarkTemplate,
        position: WatermarkPosition,
        imageSaveQuality: ImageSaveQuality
    ) {
        try {
            // Canvas needs a mutable bitmap. An immutable one is copied, and the original is
            // recycled right away to free its memory.
            val mutableBitmap = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
            if (!bitmap.isMutable) bitmap.recycle()
            val canvas = Canvas(mutableBitmap)
            // The logo is decoded on every save; with useLogo false no logo is passed to the
            // drawer.
            val logo = if (useLogo) loadLogoBitmap(context, customLogoUri) else null
            WatermarkDrawer.draw(
                canvas,
                mutableBitmap.width,
                mutableBitmap.height,
                WatermarkDrawer.OverlayData(
                    timeText = timeText,
                    dateText = dateText,
                    address = address,
                    extraLine = extraLine,
                    coordinates = coordinates,
                    useLogo = useLogo,
                    logoBitmap = logo,
                    logoSize = logoSize,
                    logoAlpha = logoAlpha,
                    template = template,
                    position = position
                )
            )
            // Compresses at the same quality setting used for the capture itself.
            val uri = saveBitmapToMediaStore(context, mutableBitmap, imageSaveQuality.jpegQuality)
            mutableBitmap.recycle()
            if (uri != null) {
                scanFile(context, uri)
                mainExecutor(context).execute {
                    Toast.makeText(context, "Lưu thành công!", Toast.LENGTH_SHORT).show()
                }
            } else {
                mainExecutor(context).execute {
                    Toast.makeText(context, "Không thể lưu ảnh", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // An exception from drawing or from the resolver ends here with a toast that carries
            // its message, and the bitmap is not recycled on this path.
            mainExecutor(context).execute {
                Toast.makeText(context, "Lỗi xử lý ảnh: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            e.printStackTrace()
        }
    }

    /**
     * Reads the DATA column for the uri. Returns null when the row is missing or the query throws.
     */
    private fun getFilePathFromUri(context: Context, uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        return try {
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    cursor.getString(columnIndex)
                } else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Asks the media scanner to index the file, but only when a file path could be resolved;
     * otherwise nothing happens.
     */
    fun scanFile(context: Context, uri: Uri) {
        getFilePathFromUri(context, uri)?.let { path ->
            MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, _ -> }
        }
    }

    /**
     * Inserts a MediaStore row, streams the JPEG into it and returns its uri, or null when the
     * insert yields no row. On Android 10 and later the row is marked pending while it is written
     * and cleared afterwards; older versions skip both steps.
     */
    private fun saveBitmapToMediaStore(
        context: Context,
        bitmap: Bitmap,
        jpegQuality: Int
    ): Uri? {
        val fileName = "SC_${mediaFileTimestamp()}.jpg"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            val currentTime = System.currentTimeMillis()
            // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, hence the division.
            put(MediaStore.MediaColumns.DATE_ADDED, currentTime / 1000)
            put(MediaStore.MediaColumns.DATE_TAKEN, currentTime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/StaffCamera")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        uri?.let { insertedUri ->
            context.contentResolver.openOutputStream(insertedUri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clears the earlier values so the update changes only IS_PENDING.
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                context.contentResolver.update(insertedUri, contentValues, null, null)
            }
        }
        return uri
    }

    /**
     * Locale.US keeps the digits ASCII. With one-second resolution, two saves in the same second
     * get the same display name.
     */
    private fun mediaFileTimestamp(): String =
        SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(System.currentTimeMillis())
}
