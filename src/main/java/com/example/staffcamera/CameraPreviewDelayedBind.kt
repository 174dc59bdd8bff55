/*
 * Waits briefly, then passes every argument unchanged to CameraManager.bindCamera; because delay
 * is cancellable, cancelling the caller during the wait means the bind never runs.
 */
package com.example.staffcamera

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

internal suspend fun delayedBindCamera(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewW: Int,
    previewH: Int,
    flashMode: FlashMode,
    imageSaveQuality: ImageSaveQuality,
    isFrontCamera: Boolean,
    onImageCaptureReady: (ImageCapture) -> Unit,
) {
    delay(80)
    CameraManager.bindCamera(
        context, lifecycleOwner, previewW, previewH,
        flashMode, imageSaveQuality, isFrontCamera, onImageCaptureReady
    )
}
