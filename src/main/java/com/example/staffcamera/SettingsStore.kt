/*
 * Persists the camera and watermark settings in the shared Preferences DataStore under the private
 * keys below. loadSettings reads one snapshot and builds a SettingsData from it, filling in
 * defaults for absent keys and turning stored strings back into enum values through their
 * fromStorageValue helpers. Each setter runs its own edit that writes a single key. Enums are
 * saved as their storageValue strings, so renaming a storageValue leaves earlier saved strings
 * unmatched.
 */
package com.example.staffcamera

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The app's one Preferences DataStore, which every SettingsStore call reads and writes.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

object SettingsStore {
  private val KEY_USE_LOGO = booleanPreferencesKey("use_logo")
  private val KEY_LOGO_SIZE = floatPreferencesKey("logo_size")
  private val KEY_LOGO_ALPHA = floatPreferencesKey("logo_alpha")
  private val KEY_CUSTOM_LOGO_URI = stringPreferencesKey("custom_logo_uri")
  // Still written by setUseWidescreen, but setCaptureAspectRatio does not remove it, so it only
  // takes effect while no valid aspect ratio is stored.
  private val KEY_USE_WIDESCREEN = booleanPreferencesKey("use_widescreen")
  private val KEY_CAPTURE_ASPECT_RATIO = stringPreferencesKey("capture_aspect_ratio")
  private val KEY_IMAGE_SAVE_QUALITY = stringPreferencesKey("image_save_quality")
  private val KEY_EXTRA_LINE = stringPreferencesKey("extra_line")
  private val KEY_WATERMARK_TEMPLATE = stringPreferencesKey("watermark_template")
  private val KEY_WATERMARK_POSITION = stringPreferencesKey("watermark_position")

  suspend fun loadSettings(context: Context): SettingsData {
    // first() takes the current snapshot once rather than collecting updates, so edits made after
    // this call are not reflected in the returned SettingsData.
    val prefs = context.dataStore.data.first()

    // These defaults, logo on with size 0.18 and alpha 0.85, apply only when the key is absent,
    // not when a value has been stored.
    val useLogo = prefs[KEY_USE_LOGO] ?: true
    val logoSize = prefs[KEY_LOGO_SIZE] ?: 0.18f
    val logoAlpha = prefs[KEY_LOGO_ALPHA] ?: 0.85f
    // Null means no custom logo URI has been stored.
    val customLogoUri = prefs[KEY_CUSTOM_LOGO_URI] 

    // Falls back to the legacy widescreen flag when no valid aspect ratio is stored
    val captureAspectRatio =
        prefs[KEY_CAPTURE_ASPECT_RATIO]?.let(CaptureAspectRatio.Companion::fromStorageValue)
            ?: CaptureAspectRatio.fromLegacyWidescreen(prefs[KEY_USE_WIDESCREEN] ?: true)
    // The raw nullable string is passed on, so the parser receives null when the key is absent.
    val imageSaveQuality = ImageSaveQuality.fromStorageValue(prefs[KEY_IMAGE_SAVE_QUALITY])

    // An absent key becomes an empty string, so callers never see null for the extra line.
    val extraLine = prefs[KEY_EXTRA_LINE] ?: ""
    val watermarkTemplate = WatermarkTemplate.fromStorageValue(prefs[KEY_WATERMARK_TEMPLATE])
    val watermarkPosition = WatermarkPosition.fromStorageValue(prefs[KEY_WATERMARK_POSITION])

    return SettingsData(
        useLogo = useLogo,
        logoSize = logoSize,
        logoAlpha = logoAlpha,
        customLogoUriString = customLogoUri,
        captureAspectRatio = captureAspectRatio,
        imageSaveQuality = imageSaveQuality,
        extraLine = extraLine,
        watermarkTemplate = watermarkTemplate,
        watermarkPosition = watermarkPosition
    )
  }

  // Each setter is a separate edit transaction. Several setters called in a row are separate
  // writes, and a loadSettings call between them can see only some of the changes.
  suspend fun setUseLogo(context: Context, value: Boolean) {
      context.dataStore.edit { it[KEY_USE_LOGO] = value }
  }

  suspend fun setLogoSize(context: Context, value: Float) {
      context.dataStore.edit { it[KEY_LOGO_SIZE] = value }
  }

  suspend fun setLogoAlpha(context: Context, value: Float) {
      context.dataStore.edit { it[KEY_LOGO_ALPHA] = value }
  }

  suspend fun setCustomLogoUriString(context: Context, value: String) {
      context.dataStore.edit { it[KEY_CUSTOM_LOGO_URI] = value }
  }

  suspend fun setUseWidescreen(context: Context, value: Boolean) {
      context.dataStore.edit { it[KEY_USE_WIDESCREEN] = value }
  }

  suspend fun setCaptureAspectRatio(context: Context, value: CaptureAspectRatio) {
      // loadSettings maps this string back with CaptureAspectRatio.fromStorageValue and uses the
      // widescreen flag if the string does not match.
      context.dataStore.edit { it[KEY_CAPTURE_ASPECT_RATIO] = value.storageValue }
  }

  suspend fun setImageSaveQuality(context: Context, value: ImageSaveQuality) {
      context.dataStore.edit { it[KEY_IMAGE_SAVE_QUALITY] = value.storageValue }
  }

  suspend fun setExtraLine(context: Context, value: String) {
      context.dataStore.edit { it[KEY_EXTRA_LINE] = value }
  }

  suspend fun setWatermarkTemplate(context: Context, value: WatermarkTemplate) {
      context.dataStore.edit { it[KEY_WATERMARK_TEMPLATE] = value.storageValue }
  }

  suspend fun setWatermarkPosition(context: Context, value: WatermarkPosition) {
      context.dataStore.edit { it[KEY_WATERMARK_POSITION] = value.storageValue }
  }
}
