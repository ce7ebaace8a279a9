/*
 * Carries one track's metadata. Only id, title, artist, album, duration, uriString and the
 * nullable albumArtUri must be passed; the other fields have placeholder defaults.
 */
package com.evbevex.aura.music.data

data class Song(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val genre: String = "Unknown Genre",
    val folder: String = "Unknown Folder",
    val duration: Long,
    val dateAdded: Long = 0L,
    val uriString: String,
    val albumArtUri: String?,
    val codec: String = "",
    val sampleRate: String = "",
    val bitrate: String = "",
    val isFavorite: Boolean = false
)
