/*
 * Changes settings through the panel and checks that they show on the camera screen at once, reach
 * the bound capture and the manager's overlay data, and come back after the activity is recreated.
 * The second test sends a custom logo through a faked result from the system photo picker and
 * checks one pixel of the loaded logo both before and after a recreate. tap() matches by substring
 * and scrolls first, since the panel's choices may sit below the fold.
 */
package com.example.staffcamera

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.camera.core.ImageCapture
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.example.staffcamera.host.HostRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** From the start: the settings panel, saved and loaded again. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val host = HostRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    private fun boundCapture() = managerField<ImageCapture?>("boundImageCapture")

    /**
     * Width of the on-screen logo in root coordinates, read before and after the size change.
     */
    private fun logoWidth() = app.onNodeWithContentDescription("Logo").getBoundsInRoot().let { it.right - it.left }

    private fun tap(text: String) = app.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Test
    fun choicesShowAtOnceAreUsedAndComeBackAfterARestart() {
        app.await { boundCapture() != null }
        val wideLogo = logoWidth()
        app.onNodeWithContentDescription("Cài đặt").performClick()
        tap("Kỹ thuật")
        tap("Trên phải")
        app.onNodeWithText("Dòng tùy chỉnh").performTextInput("Tầng 3")
        // The first node with a set-progress action is moved to 0.08; the overlay check below
        // expects that value as logoSize.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.08f) }
        tap("4:3")
        tap("Cao")
        tap("Xong")
        // The template's heading text is on the camera screen as soon as the panel closes.
        app.onNodeWithText("KIỂM TRA CÔNG TRÌNH / SAMPLEDEV.EXAMPLE").assertExists()
        app.onNodeWithText("Tầng 3").assertExists()
        // The smaller logo size must show as a narrower logo than before.
        assertTrue(logoWidth() < wideLogo)
        HostRule.screenshot(app.activity, File("target/screens/settings.png"))
        // The "Cao" quality must reach the bound capture as JPEG quality 96; awaited, since the
        // capture may be replaced after the panel closes.
        app.await { boundCapture()?.jpegQuality == 96 }
        val overlay = managerField<WatermarkDrawer.OverlayData>("overlayData")
        assertEquals(WatermarkTemplate.CONSTRUCTION to WatermarkPosition.TOP_RIGHT, overlay.template to overlay.position)
        assertEquals("Tầng 3" to 0.08f, overlay.extraLine to overlay.logoSize)

        // Recreates the activity, so the choices must come back from storage.
        app.activityRule.scenario.recreate()
        // The custom line showing again means the settings have been loaded.
        app.await { app.onAllNodesWithText("Tầng 3").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("KIỂM TRA CÔNG TRÌNH / SAMPLEDEV.EXAMPLE").assertExists()
        app.onNodeWithContentDescription("Cài đặt").performClick()
        // Each earlier choice must show as selected in the reopened panel.
        listOf("Kỹ thuật", "Trên phải", "4:3", "Cao").forEach {
            app.onNodeWithText(it, substring = true).performScrollTo().assertIsSelected()
        }
    }

    @Test
    fun customLogoFromTheSystemPickerIsKeptAndDrawn() {
        val resolver = host.application.contentResolver
        // An empty image row in MediaStore, then a 60 by 60 blue PNG written to it, gives a uri
        // for the picker to return.
        val logoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
        resolver.openOutputStream(logoUri)!!.use { picture(Color.BLUE, 60, 60).compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.onNodeWithContentDescription("Cài đặt").performClick()
        tap("Chọn logo riêng")
        // The click must have launched ACTION_PICK_IMAGES; the faked result carries the inserted
        // uri as its data.
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        app.runOnUiThread {
            shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(logoUri))
        }
        // Pixel (30, 30), the centre of the 60 px square, must read pure blue once the logo is
        // loaded.
        app.await { managerField<WatermarkDrawer.OverlayData>("overlayData").logoBitmap?.getPixel(30, 30) == Color.BLUE }
        app.activityRule.scenario.recreate()
        app.await { managerField<WatermarkDrawer.OverlayData>("overlayData").logoBitmap?.getPixel(30, 30) == Color.BLUE }
    }
}
