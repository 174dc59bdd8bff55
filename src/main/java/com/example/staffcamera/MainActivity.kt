/*
 * Hosts the camera app. The activity turns volume key presses into whatever shutter action was
 * installed through setShutterTrigger, and passing null removes it. MainScreen shows the camera
 * screen only once camera permission is held. It asks for camera, microphone and location in a
 * single request, then re-reads the actual grant state.
 */
package com.example.staffcamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private var shutterTrigger: (() -> Unit)? = null

    fun setShutterTrigger(action: (() -> Unit)?) {
        shutterTrigger = action
    }

    // Volume keys act as the shutter button.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // With no trigger set, the key is still consumed and does nothing. A key held down
            // repeats its key-down; only the first one takes a photo.
            if ((event?.repeatCount ?: 0) == 0) shutterTrigger?.invoke()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Volume key-up is consumed as well, so neither half of the press reaches the default
     * handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = MainActivityComposables.appContent)
    }
}

/**
 * These are all requested together; no state in this file tracks whether RECORD_AUDIO was granted.
 */
private val permissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

/**
 * Returns true when any one of the names is granted, so for location, holding only coarse is
 * enough.
 */
private fun granted(context: Context, vararg names: String) =
    names.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

@Composable
fun MainScreen() {
    val context = LocalContext.current
    var hasCamera by remember { mutableStateOf(granted(context, Manifest.permission.CAMERA)) }
    var hasLocation by remember {
        mutableStateOf(granted(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // Ignores the result map and re-checks through granted, so both flags reflect the current
    // system state after every request.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasCamera = granted(context, Manifest.permission.CAMERA)
        hasLocation = granted(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    // Without camera access only the grant button is shown, and the early return keeps
    // CameraScreen out of the composition.
    if (!hasCamera) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Button(onClick = { permissionLauncher.launch(permissions) }, content = MainActivityComposables.grantPermissionLabel)
        }
        return
    }
    // Location is optional here: CameraScreen gets the current flag and a callback that repeats
    // the full permission request.
    CameraScreen(hasLocation) { permissionLauncher.launch(permissions) }
}
