package com.example.staffcamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@Suppress("UNCHECKED_CAST")
fun <T> managerField(name: String): T =
    CameraManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(CameraManager) as T

/** Lets the main looper and the compose clock run until the condition holds. */
fun AndroidComposeTestRule<*, *>.await(condition: () -> Boolean) = waitUntil(10_000) {
    mainClock.advanceTimeBy(100)
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun latestToast(): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowToast.getTextOfLatestToast()
}

fun picture(color: Int, width: Int = 640, height: Int = 480): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/** The saved photos (file, relative path) whose JPEG is written: the app clears IS_PENDING once it is. */
fun savedPhotos(context: Context) = context.contentResolver.query(
    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.RELATIVE_PATH),
    "${MediaStore.Images.Media.IS_PENDING} = 0", null, "${MediaStore.Images.Media._ID} ASC"
)!!.use { cursor ->
    buildList { while (cursor.moveToNext()) add(File(cursor.getString(0)) to cursor.getString(1)) }
}

/** Pixels in the rectangle that are neither transparent nor the given background. */
fun ink(bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int, background: Int = Color.TRANSPARENT): Int {
    var count = 0
    for (y in top until bottom) for (x in left until right) {
        val pixel = bitmap.getPixel(x, y)
        if (Color.alpha(pixel) > 0 && colorDistance(pixel, background) > 60) count++
    }
    return count
}

private fun colorDistance(a: Int, b: Int) =
    Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) +
        if (Color.alpha(b) == 0) 255 else 0
