package com.example.staffcamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.staffcamera.ui.theme.StaffCameraTheme

internal object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$663534134`: @Composable () -> Unit = {
        MainScreen()
    }

    /**
     * Black fills the whole screen behind whatever MainScreen draws.
     */
    internal val `lambda$-2029888527`: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black, content = `lambda$663534134`)
    }

    /**
     * Outermost layer: StaffCameraTheme wraps the full-screen black Surface, which in turn wraps
     * MainScreen.
     */
    internal val `lambda$1342877508`: @Composable () -> Unit = {
        StaffCameraTheme(content = `lambda$-2029888527`)
    }

    // Label of the permission request button
    internal val `lambda$-626694504`: @Composable RowScope.() -> Unit = {
        Text(text = "Cấp quyền")
    }
}
