/*
 * Holds the icon and label content for the camera controls as lambdas stored in object-level vals.
 * Each lambda is built once, when the object is first used, and the same instance is handed to
 * every caller on every recomposition. Callers pass these lambdas as slot content to their own
 * controls; none of them reads state or takes parameters. Secondary controls use 20 dp icons
 * tinted with iconMuted, and the recording controls use white icons sized from 22 to 26 dp.
 */
package com.example.staffcamera

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared icon and label content reused by the camera controls.
object ComposableSingletons {
    /**
     * Only the font size is set, at 11 sp, so colour and font weight come from the surrounding
     * text style.
     */
    val customLineLabel: @Composable () -> Unit = {
        Text("Dòng tùy chỉnh", fontSize = 11.sp)
    }

    /**
     * This close icon is white and 18 dp, smaller than the 20 dp secondary icons below.
     */
    val clearCustomLineIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Đóng", Modifier.size(18.dp), Color.White)
    }

    /**
     * Draws exactly the same as galleryIconCopy.
     */
    val galleryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PhotoLibrary, "Thư viện", Modifier.size(20.dp), iconMuted)
    }

    /**
     * Draws exactly the same as flipCameraIconCopy and flipCameraIconSecondCopy, but each is a
     * separate instance.
     */
    val flipCameraIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FlipCameraAndroid, "Đảo camera", Modifier.size(20.dp), iconMuted)
    }

    /**
     * This lambda is defined on its own, so any change to flipCameraIcon's icon, size or tint must
     * also be made here and in flipCameraIconSecondCopy.
     */
    val flipCameraIconCopy: @Composable () -> Unit = {
        Icon(Icons.Default.FlipCameraAndroid, "Đảo camera", Modifier.size(20.dp), iconMuted)
    }

    /**
     * Draws exactly the same as locationIconCopy.
     */
    val locationIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MyLocation, "GPS", Modifier.size(20.dp), iconMuted)
    }

    /**
     * Edits to galleryIcon must be repeated here to keep both looking alike.
     */
    val galleryIconCopy: @Composable () -> Unit = {
        Icon(Icons.Default.PhotoLibrary, "Thư viện", Modifier.size(20.dp), iconMuted)
    }

    /**
     * This icon follows the secondary-control style, at 20 dp with the iconMuted tint.
     */
    val aboutIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Info, "Giới thiệu", Modifier.size(20.dp), iconMuted)
    }

    val flipCameraIconSecondCopy: @Composable () -> Unit = {
        Icon(Icons.Default.FlipCameraAndroid, "Đảo camera", Modifier.size(20.dp), iconMuted)
    }

    /**
     * Edits to locationIcon must be repeated here to keep both looking alike.
     */
    val locationIconCopy: @Composable () -> Unit = {
        Icon(Icons.Default.MyLocation, "GPS", Modifier.size(20.dp), iconMuted)
    }

    /**
     * The recording icons from here on are white and larger than the secondary icons, ranging from
     * 22 to 26 dp.
     */
    val recordIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Videocam, "Quay phim", Modifier.size(24.dp), Color.White)
    }

    val pauseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Pause, "Tạm dừng", Modifier.size(24.dp), Color.White)
    }

    /**
     * At 26 dp, this icon is 2 dp larger than pauseIcon at 24 dp.
     */
    val resumeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, "Tiếp tục", Modifier.size(26.dp), Color.White)
    }

    /**
     * Draws exactly the same as stopPausedRecordingIcon.
     */
    val stopRecordingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Stop, "Dừng quay", Modifier.size(22.dp), Color.White)
    }

    /**
     * This lambda is defined on its own, so edits to stopRecordingIcon must be repeated here.
     */
    val stopPausedRecordingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Stop, "Dừng quay", Modifier.size(22.dp), Color.White)
    }
}
