// The host's side of a run under Robolectric: before MainActivity starts it grants the
// permissions a user would (camera, microphone, location) and puts the stand-ins in place (the
// camera device and the media store); afterwards it shuts CameraX down. screenshot() writes a PNG
// of what the screen shows.
package com.example.staffcamera.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.example.staffcamera.CameraManager
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

class HostRule(
    private val permissions: List<String> = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ),
    private val withCamera: Boolean = true,
    private val withVideoEncoders: Boolean = false
) : ExternalResource() {
    val application: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        shadowOf(application).grantPermissions(*permissions.toTypedArray())
        if (withCamera) CameraDeviceStandIn.install(application, withVideoEncoders)
        MediaStoreStandIn.install()
    }

    // Each run stands for a fresh start of the app's process, so CameraX is shut down, the camera
    // that CameraManager found to be the ultra-wide one (of this run's cameras) is forgotten and the
    // back camera is the chosen one again.
    override fun after() {
        runCatching { ProcessCameraProvider.getInstance(application).get(5, TimeUnit.SECONDS).shutdownAsync().get(5, TimeUnit.SECONDS) }
        val reset = listOf(
            "physicalUltraWideCameraSelector" to null, "isUsingUltraWideLens" to false,
            "currentCameraSelector" to CameraSelector.DEFAULT_BACK_CAMERA
        )
        for ((name, value) in reset) {
            CameraManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    companion object {
        fun screenshot(activity: Activity, file: File): Bitmap {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return bitmap
        }
    }
}
