/*
 * Builds the activity's root UI as a chain of stored composable lambdas: appContent applies
 * StaffCameraTheme around blackSurface, a full-size black Surface whose content is mainScreen. A
 * separate lambda gives the permission button its label inside a RowScope.
 */
package com.example.staffcamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.staffcamera.ui.theme.StaffCameraTheme

internal object MainActivityComposables {
    /**
     * Stored as a value so it can be passed straight to the Surface content parameter.
     */
    internal val mainScreen: @Composable () -> Unit = {
        MainScreen()
    }

    internal val blackSurface: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black, content = mainScreen)
    }

    internal val appContent: @Composable () -> Unit = {
        StaffCameraTheme(content = blackSurface)
    }

    // Label of the permission request button
    internal val grantPermissionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cấp quyền")
    }
}
