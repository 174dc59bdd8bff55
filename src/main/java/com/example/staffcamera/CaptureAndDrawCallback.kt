package com.example.staffcamera

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy

/**
 * Receives the captured frame from ImageCapture.takePicture, turns it into an upright bitmap and
 * hands it to CameraManager.processAndSaveBitmap, which draws the watermark and saves the JPEG.
 */
class CaptureAndDrawCallback(
    private val imageSaveQuality: ImageSaveQuality,
    private val context: Context,
    private val useLogo: Boolean,
    private val logoSize: Float,
    private val logoAlpha: Float,
    private val customLogoUri: Uri?,
    private val address: String,
    private val timeText: String,
    private val dateText: String,
    private val extraLine: String,
    private val coordinates: String,
    private val template: WatermarkTemplate,
    private val position: WatermarkPosition
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        // The frame's buffers go back to CameraX as soon as the bitmap is made.
        val bitmap = image.use { CameraManager.imageProxyToBitmap(it, imageSaveQuality) }
        if (bitmap == null) {
            showToast("Không đọc được ảnh từ camera")
            return
        }
        CameraManager.processAndSaveBitmap(
            context, bitmap, useLogo, logoSize, logoAlpha, customLogoUri, address, timeText,
            dateText, extraLine, coordinates, template, position, imageSaveQuality
        )
    }

    override fun onError(exception: ImageCaptureException) {
        exception.printStackTrace()
        showToast("Lỗi chụp ảnh: ${exception.message}")
    }

    private fun showToast(text: String) {
        CameraManager.mainExecutor(context).execute {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }
}
