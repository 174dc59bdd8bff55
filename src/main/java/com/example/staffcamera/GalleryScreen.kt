/*
 * Lists the app's saved photos from MediaStore in a three-column grid of reduced thumbnails and
 * opens one at full size on tap. The list is queried once when the screen enters the composition,
 * so photos saved later appear only after reopening it. opened holds the photo being viewed. The
 * close icon and back both clear it, and back leaves the gallery only when no photo is open.
 */
package com.example.staffcamera

import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The photos the app saved (MediaStore images under Pictures/StaffCamera), newest first. A tap
 * opens one full size; its close icon returns to the list, and back returns to the camera.
 */
@Composable
fun GalleryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val photos = remember { queryAppPhotos(context) }
    var opened by remember { mutableStateOf<Uri?>(null) }
    // Back closes an open photo before it leaves the gallery.
    BackHandler { if (opened != null) opened = null else onBack() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val current = opened
        if (current != null) {
            // A sampleSize of 1 decodes the photo at full resolution for the viewer.
            PhotoImage(current, sampleSize = 1, Modifier.fillMaxSize(), ContentScale.Fit)
            IconButton(
                onClick = { opened = null },
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                content = GalleryScreenComposables.closeViewerIcon
            )
        } else if (photos.isEmpty()) {
            Text("Chưa có ảnh nào", Modifier.align(Alignment.Center), color = Color.White)
        } else {
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize()) {
                items(photos) { uri ->
                    PhotoImage(uri, sampleSize = 4, Modifier.padding(1.dp).aspectRatio(1f).clickable { opened = uri }, ContentScale.Crop)
                }
            }
        }
    }
}

@Composable
private fun PhotoImage(uri: Uri, sampleSize: Int, modifier: Modifier, contentScale: ContentScale) {
    val context = LocalContext.current
    // The decode runs during composition, once per uri. A stream that cannot be opened or read
    // gives null and leaves the dark box empty.
    val bitmap = remember(uri) {
        runCatching {
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            }
        }.getOrNull()
    }
    Box(modifier.background(Color(0xFF12171E))) {
        bitmap?.let { Image(it.asImageBitmap(), "Ảnh", Modifier.fillMaxSize(), contentScale = contentScale) }
    }
}

private fun queryAppPhotos(context: Context): List<Uri> {
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val photos = mutableListOf<Uri>()
    // The LIKE pattern also matches subfolders of Pictures/StaffCamera. Ties in date taken fall
    // back to the higher id first, and a null cursor gives an empty list.
    context.contentResolver.query(
        collection,
        arrayOf(MediaStore.Images.Media._ID),
        "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?",
        arrayOf("Pictures/StaffCamera%"),
        "${MediaStore.Images.Media.DATE_TAKEN} DESC, ${MediaStore.Images.Media._ID} DESC"
    )?.use { cursor ->
        while (cursor.moveToNext()) photos += ContentUris.withAppendedId(collection, cursor.getLong(0))
    }
    return photos
}
