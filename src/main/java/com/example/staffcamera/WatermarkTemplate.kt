/*
 * Lists the watermark layouts, each with a persisted storageValue and a display title and
 * subtitle. fromStorageValue maps saved strings back and returns STAFF_FULL for null or unknown
 * input.
 */
package com.example.staffcamera

enum class WatermarkTemplate(val storageValue: String, val title: String, val subtitle: String) {
  STAFF_FULL("staff_full", "Đầy đủ", "Mặc định (Staff Camera)"),
  MINIMAL_COMPACT("minimal_compact", "Gọn gàng", "Tối giản 1 dòng"),
  CONSTRUCTION("construction", "Kỹ thuật", "Tọa độ GPS & Công trình");

  companion object {
    val default = STAFF_FULL

    fun fromStorageValue(value: String?): WatermarkTemplate {
      return entries.firstOrNull { it.storageValue == value } ?: default
    }
  }
}
