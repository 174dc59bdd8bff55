/*
 * Groups the user's logo, aspect ratio, save quality, extra text and watermark settings; the last
 * three fall back to defaults.
 */
package com.example.staffcamera

data class SettingsData(
    val useLogo: Boolean,
    val logoSize: Float,
    val logoAlpha: Float,
    val customLogoUriString: String?,
    val captureAspectRatio: CaptureAspectRatio,
    val imageSaveQuality: ImageSaveQuality,
    val extraLine: String = "",
    val watermarkTemplate: WatermarkTemplate = WatermarkTemplate.default,
    val watermarkPosition: WatermarkPosition = WatermarkPosition.default,
)
