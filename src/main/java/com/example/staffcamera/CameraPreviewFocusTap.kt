/*
 * Inside a pointer-input block, each tap asks CameraManager to focus at the tap position, then
 * stores that position in focusPoint.
 */
package com.example.staffcamera

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectFocusTap(
    focusPoint: MutableState<Offset?>,
) {
    detectTapGestures { offset ->
        CameraManager.focusAt(offset.x, offset.y)
        focusPoint.value = offset
    }
}
