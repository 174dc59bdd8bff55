/*
 * Reports each pinch scale factor to onZoomDelta, skipping events whose factor is exactly 1,
 * meaning unchanged scale.
 */
package com.example.staffcamera

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectZoomGestures(onZoomDelta: (Float) -> Unit) {
    detectTransformGestures(panZoomLock = false) { _, _, zoom, _ ->
        if (zoom != 1f) onZoomDelta(zoom)
    }
}
