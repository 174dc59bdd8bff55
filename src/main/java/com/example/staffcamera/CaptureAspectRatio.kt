package com.example.staffcamera

/**
 * previewRatio is width over height of the portrait preview box, e.g. 3/4 for a 4:3 capture.
 */
enum class CaptureAspectRatio(val storageValue: String, val label: String, val previewRatio: Float) {
  RATIO_4_3("4_3", "4:3", 3f / 4f),
  RATIO_16_9("16_9", "16:9", 9f / 16f);

  companion object {
    // The legacy widescreen flag defaults to true, so 16:9 is the default ratio too.
    val default = RATIO_16_9

    /**
     * Unknown strings give null, so loadSettings can fall back to the legacy widescreen flag.
     */
    fun fromStorageValue(value: String): CaptureAspectRatio? =
      entries.firstOrNull { it.storageValue == value }

    fun fromLegacyWidescreen(useWidescreen: Boolean): CaptureAspectRatio =
      if (useWidescreen) RATIO_16_9 else RATIO_4_3
  }
}
