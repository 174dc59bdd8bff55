/*
 * Checks the gallery and the About panel from app start. The Config instruments
 * androidx.camera.core and installs ImageCaptureStandIn as a shadow; setting
 * ImageCaptureStandIn.picture before each shutter press sets the picture that the next capture
 * gives. The gallery test saves a red photo and then a blue one, opens the first grid item and
 * samples the viewer, so the blue pixel it finds shows the newer photo listed first. The About
 * test counts "Staff Camera" nodes to tell the panel's copy apart from the one already shown.
 */
package com.example.staffcamera

import android.graphics.Color
import androidx.camera.core.ImageCapture
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.staffcamera.host.HostRule
import com.example.staffcamera.host.ImageCaptureStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From the start: the gallery of saved photos with its viewer, and About. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ImageCaptureStandIn::class], instrumentedPackages = ["androidx.camera.core"])
class GalleryAndAboutTest {
    private val host = HostRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    private fun screen(name: String) = HostRule.screenshot(app.activity, File("target/screens/$name.png"))

    @Test
    fun galleryListsTheSavedPhotosNewestFirstAndOpensOne() {
        // The shutter is pressed only once a capture is bound.
        app.await { managerField<ImageCapture?>("boundImageCapture") != null }
        // Pairs of the saved count expected after each shot and the color of that shot: red first,
        // then blue.
        for ((count, color) in listOf(1 to Color.RED, 2 to Color.BLUE)) {
            ImageCaptureStandIn.picture = picture(color)
            app.onNodeWithContentDescription("Chụp ảnh").performClick()
            app.await { savedPhotos(host.application).size == count }
            Thread.sleep(5)
        }
        app.onNodeWithContentDescription("Thư viện").performClick()
        // Two nodes described "Ảnh" means both photos are in the grid.
        app.await { app.onAllNodesWithContentDescription("Ảnh").fetchSemanticsNodes().size == 2 }
        screen("gallery")
        app.onAllNodesWithContentDescription("Ảnh").onFirst().performClick()
        // The count drops to one when the viewer shows a single photo in place of the grid.
        app.await { app.onAllNodesWithContentDescription("Ảnh").fetchSemanticsNodes().size == 1 }
        val viewer = screen("viewer")
        // Sampled in the middle, a third of the way down; blue there means the first grid item was
        // the later, blue photo.
        val shown = viewer.getPixel(viewer.width / 2, viewer.height / 3)
        assertTrue(Color.blue(shown) > 200 && Color.red(shown) < 50)
        app.onNodeWithContentDescription("Đóng").performClick()
        app.await { app.onAllNodesWithContentDescription("Ảnh").fetchSemanticsNodes().size == 2 }
        // Back from the gallery must return to the camera screen with its shutter.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithContentDescription("Chụp ảnh").assertExists()
    }

    @Test
    fun emptyGallerySaysSo() {
        // Nothing is captured in this test, so the gallery opens with no photos.
        app.onNodeWithContentDescription("Thư viện").performClick()
        app.onNodeWithText("Chưa có ảnh nào").assertExists()
    }

    @Test
    fun aboutShowsTheAppNameAndClosesOnATap() {
        // Counts the copies already on screen, so the About panel must add exactly one more.
        val before = app.onAllNodesWithText("Staff Camera").fetchSemanticsNodes().size
        app.onNodeWithContentDescription("Giới thiệu").performClick()
        assertEquals(before + 1, app.onAllNodesWithText("Staff Camera").fetchSemanticsNodes().size)
        screen("about")
        // Index before is the copy that About added; tapping it closes the panel and brings the
        // count back.
        app.onAllNodesWithText("Staff Camera")[before].performClick()
        assertEquals(before, app.onAllNodesWithText("Staff Camera").fetchSemanticsNodes().size)
    }
}
