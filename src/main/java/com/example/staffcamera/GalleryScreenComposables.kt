/*
 * Holds one composable lambda, stored as a value in an internal object, that draws a white close
 * icon for the gallery viewer.
 */
package com.example.staffcamera

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A val in an object is created once, so every caller gets the same lambda instance.
 */
internal object GalleryScreenComposables {
    // White close icon used by the gallery viewer
    internal val closeViewerIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Đóng", tint = Color.White)
    }
}
