/*
 * Robolectric checks that start no activity: stored settings and their fallbacks, the time and
 * date forms the stamp reads, and resources loaded through the ids of R. stored() writes raw
 * strings into the preferences DataStore, clearing it first so no earlier values remain, then
 * loads them through SettingsStore.loadSettings.
 */
package com.example.staffcamera

import android.content.Context
import android.graphics.BitmapFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the app rests on: stored settings and their fallbacks, stamp texts, the app's resources. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun stored(vararg values: Pair<String, String>, widescreen: Boolean? = null): SettingsData = runBlocking {
        context.dataStore.edit { prefs ->
            prefs.clear()
            values.forEach { (key, value) -> prefs[stringPreferencesKey(key)] = value }
            // use_widescreen is written only when given; null leaves the key absent.
            widescreen?.let { prefs[booleanPreferencesKey("use_widescreen")] = it }
        }
        SettingsStore.loadSettings(context)
    }

    @Test
    fun unknownStoredValuesFallBackAndTheLegacyWidescreenFlagDecidesAnUnknownRatio() {
        // Each stored value here is one that its setting does not know.
        val unknown = stored(
            "watermark_template" to "retro", "watermark_position" to "centre",
            "image_save_quality" to "ultra", "capture_aspect_ratio" to "1_1", widescreen = false
        )
        assertEquals(WatermarkTemplate.STAFF_FULL, unknown.watermarkTemplate)
        assertEquals(WatermarkPosition.BOTTOM_LEFT, unknown.watermarkPosition)
        assertEquals(ImageSaveQuality.STANDARD, unknown.imageSaveQuality)
        // An unknown ratio is decided by the legacy flag: false gives 4:3.
        assertEquals(CaptureAspectRatio.RATIO_4_3, unknown.captureAspectRatio)
        // With nothing stored at all the ratio is 16:9.
        assertEquals(CaptureAspectRatio.RATIO_16_9, stored().captureAspectRatio)
        // A known ratio wins over the legacy flag: "16_9" stays 16:9 with widescreen false.
        assertEquals(CaptureAspectRatio.RATIO_16_9, stored("capture_aspect_ratio" to "16_9", widescreen = false).captureAspectRatio)
        val saved = runBlocking {
            // Values saved by the setters must come back on the next load.
            SettingsStore.setWatermarkPosition(context, WatermarkPosition.TOP_LEFT)
            SettingsStore.setCaptureAspectRatio(context, CaptureAspectRatio.RATIO_4_3)
            SettingsStore.loadSettings(context)
        }
        assertEquals(WatermarkPosition.TOP_LEFT to CaptureAspectRatio.RATIO_4_3, saved.watermarkPosition to saved.captureAspectRatio)
    }

    @Test
    fun timeAndDateAreInTheFormsTheStampReads() {
        assertTrue(Regex("\\d{2}:\\d{2}").matches(LocationHelper.getCurrentTime()))
        val date = LocationHelper.getCurrentDate()
        // The date is two digits, a slash, two digits, a slash, four digits.
        assertTrue(Regex("\\d{2}/\\d{2}/\\d{4}").matches(date))
        // formatTagDate must give a text other than the date it is given, and formatTagWeekday
        // must give a text that is not empty.
        assertNotEquals(date, formatTagDate(date))
        assertNotEquals("", formatTagWeekday(date))
    }

    @Test
    fun appResourcesLoadAtTheIdsOfR() {
        assertEquals("Staff Camera", context.getString(R.string.app_name))
        // The id found by the drawable's name must equal R's constant.
        assertEquals(R.drawable.logo_sc, context.resources.getIdentifier("logo_sc", "drawable", context.packageName))
        assertTrue(BitmapFactory.decodeResource(context.resources, R.drawable.logo_sc) != null)
        assertTrue(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher_foreground) != null)
        // The manifest's application theme and icon must be the ids R gives.
        assertEquals(R.style.Theme_StaffCamera, context.packageManager.getApplicationInfo(context.packageName, 0).theme)
        assertEquals(R.mipmap.ic_launcher, context.packageManager.getApplicationInfo(context.packageName, 0).icon)
    }
}
