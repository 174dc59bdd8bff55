/*
 * Defines the photo save presets, each pairing a stored key and on-screen text with a JPEG quality
 * and a CameraX capture mode; fromStorageValue maps stored keys back to presets.
 */
package com.example.staffcamera

import androidx.camera.core.ImageCapture

enum class ImageSaveQuality(
    val storageValue: String,
    val label: String,
    val description: String,
    val jpegQuality: Int,
    val captureMode: Int
) {
    FAST(
        storageValue = "fast",
        label = "Nhanh",
        description = "Ưu tiên tốc độ",
        jpegQuality = 85,
        captureMode = ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
    ),
    /**
     * Uses the same low-latency capture mode as FAST and differs only in JPEG quality, 92 versus
     * 85.
     */
    STANDARD(
        storageValue = "standard",
        label = "Chuẩn",
        description = "Cân bằng",
        jpegQuality = 92,
        captureMode = ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
    ),
    HIGH(
        storageValue = "high",
        label = "Cao",
        description = "Ảnh nét hơn",
        jpegQuality = 96,
        captureMode = ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
    );

    companion object {
        val default: ImageSaveQuality = STANDARD

        fun fromStorageValue(value: String?): ImageSaveQuality {
            // Null, or a string matching no entry's storageValue, returns STANDARD rather than
            // failing.
            return entries.firstOrNull { it.storageValue == value } ?: default
        }
    }
}
