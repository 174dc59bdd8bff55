/*
 * Supplies the app's dark Material 3 color scheme and wraps the given content in it, so every
 * composable placed inside StaffCameraTheme reads these colors.
 */
package com.example.staffcamera.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val StaffCameraColors = darkColorScheme(
    primary = Color(0xFF2F80FF),
    secondary = Color(0xFFFFC338),
    background = Color.Black,
    surface = Color(0xFF12171E)
)

@Composable
fun StaffCameraTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = StaffCameraColors, content = content)
}
