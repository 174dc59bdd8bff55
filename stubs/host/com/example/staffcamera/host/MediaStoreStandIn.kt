// STAND-IN for the phone's media store, which Robolectric lacks: a ContentProvider for authority
// "media" that keeps the rows the app inserts (in SQLite, one table per collection, e.g. "images")
// and a file for each row, so saved photos and videos can be written, updated, read back and listed.
package com.example.staffcamera.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        return true
    }

    // content://media/external/images/media[/id]: the second segment names the collection.
    private fun table(uri: Uri, values: ContentValues? = null): String {
        val table = uri.pathSegments[1]
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, " +
                "_display_name TEXT, mime_type TEXT, relative_path TEXT, date_added INTEGER, datetaken INTEGER, " +
                "is_pending INTEGER DEFAULT 0)"
        )
        val columns = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(1)) }
        }
        // Any key the caller supplies becomes a new column, whereas the platform's media store
        // accepts only its own columns.
        values?.keySet()?.filter { it !in columns }?.forEach { db.execSQL("ALTER TABLE $table ADD COLUMN $it") }
        return table
    }

    // A row's uri adds "_id = ?" to the selection, with the id as the first argument.
    private fun rowSelection(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> =
        if (uri.pathSegments.size < 4) selection to args
        else listOfNotNull("_id = ?", selection).joinToString(" AND ") { "($it)" } to
            arrayOf("${ContentUris.parseId(uri)}") + args.orEmpty()

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val table = table(uri, row)
        val id = db.insert(table, MediaStore.MediaColumns.DATA, row)
        val file = File(context!!.filesDir, "media/$table/$id").apply { parentFile!!.mkdirs(); createNewFile() }
        db.update(table, ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) }, "_id = ?", arrayOf("$id"))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (where, whereArgs) = rowSelection(uri, selection, args)
        return db.query(table(uri), projection, where, whereArgs, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = values ?: return 0
        val (where, whereArgs) = rowSelection(uri, selection, args)
        return db.update(table(uri, row), row, where, whereArgs)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (where, whereArgs) = rowSelection(uri, selection, args)
        // Only the row goes and its file under filesDir stays, unlike the platform's media store,
        // which removes the file along with the row.
        return db.delete(table(uri), where, whereArgs)
    }

    /**
     * Gives no MIME type, where the platform's media store reports the row's type.
     */
    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
