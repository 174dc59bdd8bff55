/*
 * Drives MainActivity under Robolectric with native graphics and checks the camera screen against
 * the camera it binds: the watermark text over the preview, the flash mode cycle, the front and
 * back flip, the zoom chips and pinch, and the tap-to-focus mark. HostRule is the outer rule of
 * the chain, so its setup runs before the activity starts and its teardown after the compose
 * rule's. Every test first calls bound(), so no control is touched before a camera is bound.
 */
package com.example.staffcamera

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import com.example.staffcamera.host.HostRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The preview, flash, flip, zoom and focus, run from the start, with the camera stand-in bound. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    private val host = HostRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /**
     * A getter, not a stored value, so each await reads the manager's boundCamera again and sees a
     * camera that a rebind has put in place.
     */
    private val camera get() = managerField<Camera?>("boundCamera")
    /**
     * Camera2 id of the bound camera, or null while none is bound; the tests expect "0" for the
     * main back lens and "2" after the 0.5x chip.
     */
    private val cameraId get() = camera?.let { Camera2CameraInfo.from(it.cameraInfo).cameraId }

    private fun await(condition: () -> Boolean) = app.await(condition)

    private fun bound() = await { camera != null }

    @Test
    fun previewShowsTheWatermarkOverTheBoundBackCamera() {
        bound()
        // The back camera, id "0", is the one bound at start.
        assertEquals("0", cameraId)
        app.onNodeWithText("Staff Camera Verified").assertExists()
        app.onNodeWithText("Đang lấy vị trí...").assertExists()
        // The screen's clock ticks each second, so a minute that turns just now shows within one tick.
        await { app.onAllNodesWithText(LocationHelper.getCurrentTime(), substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Taken only once the clock text shows, so the saved image holds the full stamp.
        HostRule.screenshot(app.activity, File("target/screens/camera.png"))
    }

    @Test
    fun flashControlStepsThroughTheModesOfTheBoundCapture() {
        bound()
        // Each click must move the bound capture's flash mode to the next entry of this list, in
        // this order: auto, on, off.
        for (mode in listOf(ImageCapture.FLASH_MODE_AUTO, ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF)) {
            app.onNodeWithContentDescription("Đèn flash").performClick()
            // Awaited, not asserted at once, so a mode that reaches the capture after the click
            // returns still counts.
            await { managerField<ImageCapture?>("boundImageCapture")?.flashMode == mode }
        }
    }

    @Test
    fun flipBindsTheFrontCameraAndBack() {
        bound()
        app.onNodeWithContentDescription("Đảo camera").performClick()
        await { camera?.cameraInfo?.lensFacing == CameraSelector.LENS_FACING_FRONT }
        // CameraManager's own facing flag must agree with the lens the bound camera reports.
        assertTrue(CameraManager.isFrontCamera)
        app.onNodeWithContentDescription("Đảo camera").performClick()
        await { camera?.cameraInfo?.lensFacing == CameraSelector.LENS_FACING_BACK }
    }

    @Test
    fun twoQuickFlipsEachReportTheirOwnFacingOnce() {
        bound()
        val reported = mutableListOf<Boolean>()
        // Both flips come before the screen follows the first with a bind of its own, as with a quick double tap.
        app.runOnUiThread { repeat(2) { CameraManager.toggleCameraFacing(app.activity, app.activity) { reported += it } } }
        // Waits for the second report, then checks that the two flips gave exactly one report
        // each, in order: true for the first flip, false for the second.
        await { reported.lastOrNull() == false }
        assertEquals(listOf(true, false), reported)
    }

    @Test
    fun zoomChipsAndPinchSetTheZoomAndHalfBindsTheUltraWideLens() {
        bound()
        // All five zoom chips are on screen before any is used.
        listOf("0.5x", "1x", "2x", "3x", "5x").forEach { app.onNodeWithText(it).assertExists() }
        app.onNodeWithText("2x").performClick()
        // The 2x chip must set the bound camera's zoom ratio to exactly 2.
        await { camera?.cameraInfo?.zoomState?.value?.zoomRatio == 2f }
        app.onNodeWithText("2x").assertIsSelected()
        app.onRoot().performTouchInput {
            // Two fingers start 40 px apart about the centre and spread to 240 px apart; the check
            // below takes any ratio from 2.5 to 8 rather than one exact value.
            pinch(center - Offset(20f, 0f), center - Offset(120f, 0f), center + Offset(20f, 0f), center + Offset(120f, 0f))
        }
        await { camera!!.cameraInfo.zoomState.value!!.zoomRatio in 2.5f..8f }
        app.onNodeWithText("0.5x").performClick()
        // 0.5x rebinds the camera with id "2" instead of zooming the main one, and 1x brings back
        // id "0".
        await { cameraId == "2" }
        app.onNodeWithText("1x").performClick()
        await { cameraId == "0" }
    }

    @Test
    fun tapOnThePreviewShowsTheFocusMark() {
        bound()
        // A tap at the centre of the root stands for a tap on the preview.
        app.onRoot().performTouchInput { click(center) }
        app.onNodeWithContentDescription("Điểm lấy nét").assertExists()
        HostRule.screenshot(app.activity, File("target/screens/focus.png"))
        // Moving the test clock 2 seconds on must remove the mark, so it hides on a timer of at
        // most that long.
        app.mainClock.advanceTimeBy(2000)
        app.onNodeWithContentDescription("Điểm lấy nét").assertDoesNotExist()
    }
}
