// Stand-in for Android's media store provider (authority "media"), which Robolectric does not have:
// an SQLite-backed ContentProvider serving the URIs the app uses - audio media (and single rows),
// genres, genre members, album art, and the image thumbnails that Glide asks about for every
// media-store URI - with query, insert, update, delete, openFile, and a song's thumbnail (its album's
// cover) through openTypedAssetFile, as ContentResolver.loadThumbnail asks for it.
package com.evbevex.aura.music.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * No caller permission is checked on any call, whereas the platform store hides other apps' media
 * from callers lacking READ_MEDIA_AUDIO or READ_EXTERNAL_STORAGE.
 */
class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    /** The table a URI names and the selection narrowed by the URI's id segment. */
    private class Target(val code: Int, val table: String, val selection: String?, val args: Array<String>?)

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT, " +
                "album_id INTEGER, duration INTEGER, date_added INTEGER, mime_type TEXT, is_music INTEGER NOT NULL DEFAULT 1, " +
                "relative_path TEXT, _data TEXT, _display_name TEXT, _size INTEGER)"
        )
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)")
        db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER, PRIMARY KEY (genre_id, audio_id))")
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)")
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER, kind INTEGER)")
        return true
    }

    private fun target(uri: Uri, selection: String?, args: Array<String>?): Target {
        val code = matcher.match(uri)
        fun narrow(table: String, column: String, id: String) = Target(
            code, table, "$column = ?" + (selection?.let { " AND ($it)" } ?: ""), arrayOf(id) + args.orEmpty()
        )
        return when (code) {
            AUDIO -> Target(code, "audio", selection, args)
            AUDIO_ID -> narrow("audio", "_id", uri.lastPathSegment!!)
            GENRES -> Target(code, "genres", selection, args)
            MEMBERS -> narrow("genre_members", "genre_id", uri.pathSegments[3])
            ART -> Target(code, "album_art", selection, args)
            ART_ID -> narrow("album_art", "album_id", uri.lastPathSegment!!)
            // Nothing can be inserted into thumbnails here, so images/thumbnails queries always
            // return no rows, where the platform store lists the thumbnails it has made.
            THUMBS -> Target(code, "thumbnails", selection, args)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val t = target(uri, selection, selectionArgs)
        // Genre members are audio rows, as in the platform store.
        val from = if (t.code == MEMBERS) "genre_members JOIN audio ON audio._id = genre_members.audio_id" else t.table
        return db.query(from, projection, t.selection, t.args, null, null, sortOrder).apply {
            setNotificationUri(context!!.contentResolver, uri)
        }
    }

    /**
     * Only single-song URIs get a type here, whereas the platform store also answers directory
     * URIs with vnd.android.cursor.dir types.
     */
    override fun getType(uri: Uri): String? =
        if (matcher.match(uri) != AUDIO_ID) null
        else query(uri, arrayOf(MediaStore.Audio.Media.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = target(uri, null, null)
        val row = ContentValues(values ?: ContentValues())
        when (t.code) {
            AUDIO, GENRES, ART -> Unit
            MEMBERS -> row.put(MediaStore.Audio.Genres.Members.GENRE_ID, uri.pathSegments[3].toLong())
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        // An album has one art row; entering it again replaces it.
        val conflict = if (t.code == ART) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_ABORT
        val id = db.insertWithOnConflict(t.table, null, row, conflict)
        changed(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri, selection, selectionArgs)
        return db.update(t.table, values, t.selection, t.args).also { if (it > 0) changed(uri) }
    }

    /** Deleting audio rows deletes their files and genre memberships too, as the platform store does. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri, selection, selectionArgs)
        val files = if (t.table != "audio") emptyList() else
            db.query("audio", arrayOf("_id", "_data"), t.selection, t.args, null, null, null).use { c ->
                generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toList()
            }
        val count = db.delete(t.table, t.selection, t.args)
        for ((id, path) in files) {
            db.delete("genre_members", "audio_id = ?", arrayOf(id.toString()))
            path?.let { File(it).delete() }
        }
        if (count > 0) changed(uri)
        return count
    }

    /** Opens a song's audio file (media/<id>) or an album's art (albumart/<album id>). */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val t = target(uri, null, null)
        if (t.code != AUDIO_ID && t.code != ART_ID) throw FileNotFoundException("No file for $uri")
        val path = db.query(t.table, arrayOf("_data"), t.selection, t.args, null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: throw FileNotFoundException("No file for $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /** An image of a song (media/<id>) is its album's cover, as the platform store serves thumbnails. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        // opts, which carries the size loadThumbnail asks for, is ignored, so the cover is served
        // at its stored size, while the platform store scales thumbnails.
        if (matcher.match(uri) != AUDIO_ID || !mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        val albumId = query(uri, arrayOf(MediaStore.Audio.Media.ALBUM_ID), null, null, null)
            .use { if (it.moveToFirst()) it.getLong(0) else throw FileNotFoundException("No song $uri") }
        val cover = openFile(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId), "r")
        return AssetFileDescriptor(cover, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    private fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    private companion object {
        const val AUDIO = 1
        const val AUDIO_ID = 2
        const val GENRES = 3
        const val MEMBERS = 4
        const val ART = 5
        const val ART_ID = 6
        const val THUMBS = 7

        // The volume segment is a wildcard, so any volume name matches and all volumes share one
        // set of tables, whereas the platform keeps volumes apart and rejects unknown names.
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO)
            addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID)
            addURI(MediaStore.AUTHORITY, "*/audio/genres", GENRES)
            addURI(MediaStore.AUTHORITY, "*/audio/genres/#/members", MEMBERS)
            addURI(MediaStore.AUTHORITY, "*/audio/albumart", ART)
            addURI(MediaStore.AUTHORITY, "*/audio/albumart/#", ART_ID)
            addURI(MediaStore.AUTHORITY, "*/images/thumbnails", THUMBS)
        }
    }
}
