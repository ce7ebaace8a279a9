/*
 * Rewrites the title and artist tags of a media-store audio file by round-tripping it through a
 * copy in the cache directory. The extension comes from the display name or, failing that, the
 * MIME type. The bytes are copied out, tagged with jaudiotagger, and copied back over the
 * original. Any failure other than a permission refusal becomes false, and the copy is deleted
 * whatever the outcome.
 */
package com.evbevex.aura.music.data

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import java.io.File

/**
 * Writes title and artist tags into the audio file behind a content Uri. The file is
 * copied to a temporary file (the tag library needs a real path with the right extension), tagged
 * there, and written back over the original.
 */
object EmbeddedMetadataWriter {

    /** Returns false when the format is unknown or the tags cannot be written; a SecurityException is passed on. */
    fun updateTitleAndArtist(context: Context, songUri: Uri, title: String, artist: String): Boolean {
        val resolver = context.contentResolver
        // A failed or empty query leaves name empty, which sends the extension lookup to the MIME
        // type.
        val name = runCatching {
            resolver.query(songUri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull().orEmpty()
        // With "" as the default, a name without a dot gives an empty extension; for example,
        // "song.mp3" gives "mp3".
        val extension = name.substringAfterLast('.', "").ifEmpty {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(songUri)) ?: return false
        }
        val temp = File.createTempFile("tag_", ".$extension", context.cacheDir)
        return try {
            resolver.openInputStream(songUri)?.use { input -> temp.outputStream().use { input.copyTo(it) } } ?: return false
            val audioFile = AudioFileIO.read(temp)
            val tag = audioFile.tagOrCreateAndSetDefault
            tag.setField(FieldKey.TITLE, title.trim())
            tag.setField(FieldKey.ARTIST, artist.trim())
            audioFile.commit()
            // Mode "wt" truncates the target first, so a tagged file shorter than the original
            // leaves none of the old bytes behind.
            resolver.openOutputStream(songUri, "wt")?.use { output -> temp.inputStream().use { it.copyTo(output) } } ?: return false
            true
        } catch (e: SecurityException) {
            throw e
        } catch (_: Exception) {
            false
        } finally {
            temp.delete()
        }
    }
}
