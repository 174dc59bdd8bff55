/*
 * Checks the place stamp with location allowed, driving Robolectric's location manager and the
 * geocoder behind LocationHelper. The @Before picks the template whose label contains "Kỹ thuật"
 * before any fix arrives; the tests then read coordinates on screen. arriveAt sets the geocoder's
 * answer before it sends the GPS fix, so the lookup for that fix returns the given address.
 * Coordinates show with six decimals: 10.7769 reads "10.776900".
 */
package com.example.staffcamera

import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.staffcamera.host.HostRule
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The place stamp from the start, location allowed; the GPS and the geocoder are Robolectric's. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaceStampTest {
    private val host = HostRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    private fun arriveAt(latitude: Double, longitude: Double, address: String?) {
        // A null address gives an empty list, so the geocoder finds no address for the fix.
        val addresses = listOfNotNull(address?.let { Address(Locale.US).apply { setAddressLine(0, it) } })
        shadowOf(LocationHelper.geocoder).setFromLocation(addresses)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The fix is sent through the shadow of the system LocationManager.
        shadowOf(host.application.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /**
     * The overlay data held by the manager, read to check what the camera draws.
     */
    private fun overlay() = managerField<WatermarkDrawer.OverlayData>("overlayData")

    @Before
    fun showCoordinatesTemplate() {
        app.onNodeWithContentDescription("Cài đặt").performClick()
        app.onNodeWithText("Kỹ thuật", substring = true).performScrollTo().performClick()
        app.onNodeWithText("Xong").performClick()
    }

    @Test
    fun eachFixChangesTheAddressAndCoordinatesOnTheStampAndForTheCamera() {
        arriveAt(10.7769, 106.7009, "1 Lê Lợi, Quận 1")
        app.await { app.onAllNodesWithText("1 Lê Lợi, Quận 1").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("10.776900, 106.700900").assertExists()
        // Updates come at most every 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        arriveAt(21.0285, 105.8542, "2 Tràng Tiền, Hoàn Kiếm")
        app.await { app.onAllNodesWithText("2 Tràng Tiền, Hoàn Kiếm").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("21.028500, 105.854200").assertExists()
        HostRule.screenshot(app.activity, File("target/screens/place.png"))
        // The manager's overlay data must follow the latest fix as well as the on-screen stamp.
        assertEquals("2 Tràng Tiền, Hoàn Kiếm", overlay().address)
        assertEquals("21.028500, 105.854200", overlay().coordinates)
    }

    @Test
    fun withNoAddressTheCoordinatesStillShow() {
        arriveAt(16.0544, 108.2022, null)
        app.await { app.onAllNodesWithText("16.054400, 108.202200").fetchSemanticsNodes().isNotEmpty() }
        // With no address the place line keeps its waiting text, while the coordinates still
        // appear.
        app.onNodeWithText("Đang lấy vị trí...").assertExists()
    }
}
