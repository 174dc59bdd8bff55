/*
 * Starts with HostRule(permissions = emptyList()), so nothing is granted, and checks the screen
 * that asks for permissions. answerRequest plays the system dialog by hand: it grants the chosen
 * permissions in Robolectric's shadow, then passes matching results to the activity's
 * onRequestPermissionsResult. The two tests show that refusing everything keeps the gate, while
 * granting the camera alone opens the camera screen and leaves the place line at its waiting text.
 */
package com.example.staffcamera

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.staffcamera.host.HostRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera-permission gate, run from the start with nothing allowed yet. */
@RunWith(RobolectricTestRunner::class)
class PermissionGateTest {
    private val host = HostRule(permissions = emptyList())
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    // Clicks "Cấp quyền" and answers the system's request, allowing only the given permissions.
    private fun answerRequest(vararg allowed: String) {
        app.onNodeWithText("Cấp quyền").performClick()
        // Robolectric keeps the activity's last permission request; its request code and list are
        // sent back unchanged below.
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList()
        )
        // Granted in the shadow first, so later permission checks by the app agree with the
        // results passed in.
        shadowOf(host.application).grantPermissions(*allowed)
        // Each requested permission maps to granted only if it is in allowed; allowing just CAMERA
        // gives granted, denied, denied, denied.
        val results = request.requestedPermissions.map {
            if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        app.runOnUiThread {
            app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        }
        app.waitForIdle()
    }

    @Test
    fun refusedTheGateStays() {
        // With nothing allowed, every result is denied.
        answerRequest()
        app.onNodeWithText("Cấp quyền").assertExists()
        app.onNodeWithContentDescription("Chụp ảnh").assertDoesNotExist()
    }

    @Test
    fun cameraAllowedWithoutLocationShowsTheCameraScreenWithThePlacePlaceholder() {
        answerRequest(Manifest.permission.CAMERA)
        app.onNodeWithText("Cấp quyền").assertDoesNotExist()
        app.onNodeWithContentDescription("Chụp ảnh").assertExists()
        app.onNodeWithText("Đang lấy vị trí...").assertExists()
    }
}
