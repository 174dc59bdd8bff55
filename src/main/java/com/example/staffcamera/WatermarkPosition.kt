package com.example.staffcamera

enum class WatermarkPosition(val storageValue: String, val label: String) {
  TOP_LEFT("top_left", "Trên trái"),
  TOP_RIGHT("top_right", "Trên phải"),
  BOTTOM_LEFT("bottom_left", "Dưới trái"),
  BOTTOM_RIGHT("bottom_right", "Dưới phải");

  companion object {
    val default = BOTTOM_LEFT

    /**
     * Null or unknown strings map to default, so a stored position always yields a usable one.
     */
    fun fromStorageValue(value: String?): WatermarkPosition {
      return entries.firstOrNull { it.storageValue == value } ?: default
    }
  }
}
