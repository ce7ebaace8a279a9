/*
 * Reads the device's music library from MediaStore into Song records and lightweight album and
 * artist lists, and writes edited title and artist tags back. scan first builds a song-id-to-genre
 * map with loadGenres, then walks one audio query and fills each Song's folder from extractFolder
 * and its codec label from mimeTypeToCodec. browseAlbums and browseArtists each keep the first row
 * seen per name, and pick an artwork URI scheme by SDK level. The object holds no state between
 * calls, so the methods can be called in any order.
 */
package com.evbevex.aura.music.data

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

object MusicScanner {
    /**
     * Fallback values written into Song fields when MediaStore gives no genre match or no usable
     * path.
     */
    const val UNKNOWN_GENRE    = "Unknown Genre"
    const val UNKNOWN_FOLDER   = "Unknown Folder"

    /**
     * Writes tags to the file first, then commits the same values into MediaStore.
     * Returns false if either step is denied with a SecurityException.
     */
    fun updateMetadata(
        context: Context,
        songUri: Uri,
        title: String,
        artist: String
    ): Boolean {
        return try {
            // The embedded writer receives the untrimmed arguments, while MediaStore below
            // receives trimmed values. A SecurityException here skips the MediaStore update
            // entirely.
            val embeddedWriteOk = EmbeddedMetadataWriter.updateTitleAndArtist(
                context,
                songUri,
                title,
                artist
            )

            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.TITLE, title.trim())
                put(MediaStore.Audio.Media.ARTIST, artist.trim())
            }

            val rowsUpdated = context.contentResolver.update(songUri, values, null, null)

            // True if at least one write took effect. For example, a failed embedded write plus
            // one updated row still returns true. A SecurityException from update returns false
            // even when the embedded write already succeeded.
            embeddedWriteOk || rowsUpdated > 0
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Returns an empty list if the query yields a null cursor. Songs come back in ascending title
     * order as MediaStore sorts them.
     */
    fun scan(context: Context): List<Song> {
        val songList = mutableListOf<Song>()

        // Pre-load genre map as Long keys (matches Cursor.getLong on the id column)
        val genreMap = loadGenres(context)

        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        // Exactly one path column is added per SDK level, and extractFolder relies on
        // getColumnIndex finding whichever one is present.
        val projection = mutableListOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.MIME_TYPE,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection.add(MediaStore.Audio.Media.RELATIVE_PATH)
        } else {
            @Suppress("DEPRECATION")
            projection.add(MediaStore.Audio.Media.DATA)
        }

        // Excludes rows MediaStore does not flag as music.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"

        val cursor: Cursor? = context.contentResolver.query(
            collection,
            projection.toTypedArray(),
            selection,
            null,
            sortOrder
        )

        cursor?.use { c ->
            val idCol      = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol   = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol  = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumCol   = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durationCol= c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val dateCol    = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            // Unlike the other columns, this lookup does not throw when the column is absent.
            val mimeCol    = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)

            while (c.moveToNext()) {
                val id         = c.getLong(idCol)
                // Null text columns fall back to fixed labels so every Song field is non-null.
                val title      = c.getString(titleCol) ?: "Unknown"
                val artist     = c.getString(artistCol) ?: "Unknown Artist"
                val album      = c.getString(albumCol) ?: "Unknown Album"
                val albumId    = c.getLong(albumIdCol)
                val duration   = c.getLong(durationCol)
                val dateAdded  = c.getLong(dateCol)

                val contentUri = ContentUris.withAppendedId(collection, id)
                val artUri     = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    albumId
                )
                // A song missing from the genre map gets UNKNOWN_GENRE. A song mapped to a genre
                // with a null name gets the empty string stored by loadGenres instead.
                val genre      = genreMap[id] ?: UNKNOWN_GENRE
                val folderName = extractFolder(c)

                songList.add(
                    Song(
                        id          = id,
                        title       = title,
                        artist      = artist,
                        album       = album,
                        genre       = genre,
                        folder      = folderName,
                        duration    = duration,
                        dateAdded   = dateAdded,
                        uriString   = contentUri.toString(),
                        albumArtUri = artUri.toString(),
                        codec       = mimeTypeToCodec(c.getString(mimeCol))
                    )
                )
            }
        }

        return songList
    }

    /**
     * Name plus artwork URI, shared by the album and artist browse results.
     */
    data class AlbumArtItem(
        val name: String,
        val artUri: String
    )

    fun browseAlbums(context: Context): List<AlbumArtItem> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media._ID
        )
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        val sortOrder = "${MediaStore.Audio.Media.ALBUM} ASC"
        
        /**
         * The linked map keeps the first occurrence of each name in the cursor's ascending order.
         * Its value holds the ids needed to build either artwork URI.
         */
        val albumMap = linkedMapOf<String, Pair<Long, Long>>() // album -> (albumId, songId)
        
        context.contentResolver.query(collection, projection, selection, null, sortOrder)?.use { c ->
            val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            
            while (c.moveToNext()) {
                // All rows with a null album name collapse into one "Unknown Album" entry.
                val albumName = c.getString(albumCol) ?: "Unknown Album"
                if (!albumMap.containsKey(albumName)) {
                    val albumId = c.getLong(albumIdCol)
                    val songId = c.getLong(idCol)
                    albumMap[albumName] = Pair(albumId, songId)
                }
            }
        }
        
        return albumMap.map { (name, ids) ->
            val artUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentUris.withAppendedId(collection, ids.second).toString()
            } else {
                android.content.ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    ids.first
                ).toString()
            }
            AlbumArtItem(name, artUri)
        }
    }

    fun browseArtists(context: Context): List<AlbumArtItem> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media._ID
        )
        // Null artists are filtered in SQL, and the Kotlin loop drops any remaining null rather
        // than relabelling it.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.ARTIST} IS NOT NULL"
        val sortOrder = "${MediaStore.Audio.Media.ARTIST} ASC"
        
        val artistMap = linkedMapOf<String, Pair<Long, Long>>()
        
        context.contentResolver.query(collection, projection, selection, null, sortOrder)?.use { c ->
            val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            
            while (c.moveToNext()) {
                // Skips the row instead of grouping it under a placeholder, so the result contains
                // only real artist names.
                val artistName = c.getString(artistCol) ?: continue
                if (!artistMap.containsKey(artistName)) {
                    val albumId = c.getLong(albumIdCol)
                    val songId = c.getLong(idCol)
                    artistMap[artistName] = Pair(albumId, songId)
                }
            }
        }
        
        // Same per-SDK artwork choice as browseAlbums, using the first song and album id seen for
        // each artist.
        return artistMap.map { (name, ids) ->
            val artUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentUris.withAppendedId(collection, ids.second).toString()
            } else {
                android.content.ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    ids.first
                ).toString()
            }
            AlbumArtItem(name, artUri)
        }
    }

    // ------------------------------------------------------------------
    //  HELPER: MIME type → codec label
    // ------------------------------------------------------------------

    private fun mimeTypeToCodec(mimeType: String?): String {
        // Null or empty MIME types produce an empty label rather than throwing.
        if (mimeType.isNullOrEmpty()) return ""
        return when {
            mimeType.contains("mpeg")  -> ""
            mimeType.contains("") || mimeType.contains("") || mimeType.contains("") -> ""
            mimeType.contains("ogg")   -> "OGG"
            mimeType.contains("opus")  -> "Opus"
            mimeType.contains("flac")  -> "FLAC"
            mimeType.contains("wav")   -> "WAV"
            mimeType.contains("")      -> ""
            mimeType.contains("")      -> ""
            else -> mimeType.substringAfterLast("/").uppercase()
        }
    }

    // ------------------------------------------------------------------
    //  HELPER: Per-song genre lookup
    // ------------------------------------------------------------------

    private fun getGenre(context: Context, audioId: Long): String {
        return try {
            val genreUri = MediaStore.Audio.Genres.getContentUriForAudioId(
                "external",
                audioId.toInt() // signature: (String volumeName, Int audioId)
            )
            val proj = arrayOf(MediaStore.Audio.Genres.NAME)
            context.contentResolver.query(genreUri, proj, null, null, null)?.use { c ->
                val idx = if (c.moveToFirst()) c.getColumnIndex(MediaStore.Audio.Genres.NAME) else -1
                if (idx >= 0) c.getString(idx) else null
            } ?: UNKNOWN_GENRE
        } catch (_: Exception) {
            UNKNOWN_GENRE
        }
    }

    // ------------------------------------------------------------------
    //  HELPER: Build genre map — audioId → genreName  (Long keys)
    // ------------------------------------------------------------------

    private fun loadGenres(context: Context): Map<Long, String> {
        // The map is keyed by audio id as a Long so scan can look it up directly with the value
        // from getLong.
        val map = mutableMapOf<Long, String>()
        val genreUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
        val proj = arrayOf(MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME)

        // This runs one query for the genre list plus one members query per genre, so cost grows
        // with the number of genres.
        context.contentResolver.query(genreUri, proj, null, null, null)?.use { genreCursor ->
            val gIdIdx = genreCursor.getColumnIndex(MediaStore.Audio.Genres._ID)
            val gNameIdx = genreCursor.getColumnIndex(MediaStore.Audio.Genres.NAME)
            // If either column is missing, the map stays empty and every song falls back to
            // UNKNOWN_GENRE.
            if (gIdIdx < 0 || gNameIdx < 0) return@use

            while (genreCursor.moveToNext()) {
                val genreId = genreCursor.getLong(gIdIdx)
                // A null genre name is stored as an empty string, not as UNKNOWN_GENRE.
                val genreName = genreCursor.getString(gNameIdx) ?: ""

                val membersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId)
                val memberProj = arrayOf(MediaStore.Audio.Genres.Members.AUDIO_ID)

                context.contentResolver.query(membersUri, memberProj, null, null, null)
                    ?.use { memberCursor ->
                        val aIdIdx = memberCursor.getColumnIndex(MediaStore.Audio.Genres.Members.AUDIO_ID)
                        if (aIdIdx < 0) return@use
                        while (memberCursor.moveToNext()) {
                            val aId = memberCursor.getLong(aIdIdx)
                            // A song listed in several genres keeps the name of the last genre
                            // visited, because later puts overwrite earlier ones.
                            map[aId] = genreName
                        }
                    }
            }
        }
        return map
    }

    // ------------------------------------------------------------------
    //  HELPER: Top-level folder name from cursor
    // ------------------------------------------------------------------

    private fun extractFolder(cursor: android.database.Cursor): String {
        // Android 10+ : RELATIVE_PATH, e.g. "Music/Album/"
        val relativeIdx = cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH)
        // RELATIVE_PATH is only in the projection from Q onward, so on older versions this index
        // is -1 and the branch is skipped.
        if (relativeIdx >= 0) {
            val path = cursor.getString(relativeIdx)
            if (!path.isNullOrBlank()) {
                // Takes the first path segment. For example, "Music/Album/" gives "Music".
                val normalized = path.substringBefore('/')
                if (normalized.isNotBlank()) {
                    return normalized
                }
            }
        }

        // Android 9 and older fallback: folder name from file path.
        val dataIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
        // From Q onward DATA is not projected, so a blank RELATIVE_PATH falls straight through to
        // UNKNOWN_FOLDER.
        if (dataIdx >= 0) {
            val path = cursor.getString(dataIdx)
            if (!path.isNullOrBlank()) {
                // This is the file's immediate parent directory, not the top level. For example,
                // "/storage/emulated/0/Music/Album/song.mp3" gives "Album".
                val topLevel = File(path).parentFile?.name
                if (!topLevel.isNullOrBlank()) {
                    return topLevel
                }
            }
        }

        // Reached when neither path column yields a non-blank name.
        return UNKNOWN_FOLDER
    }
}
