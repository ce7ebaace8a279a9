/*
 * Keeps favorites and named playlists in one private SharedPreferences file. Favorites are a
 * string set of song ids, converted to and from Long on each call. Each playlist is its own key, a
 * prefix plus the playlist name, and holds its song ids in order joined by commas. The list of
 * playlists is built from those keys, so no separate index is kept. Every change reads the current
 * list, edits a copy and writes it back.
 */
package com.evbevex.aura.music.prefs

import android.content.Context

object PlaylistPrefs {
    private const val PREFS_NAME = "aura_playlist_prefs"
    private const val KEY_FAVORITES = "favorite_song_ids"
    private const val PREFIX_PLAYLIST = "playlist_"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Favorites
    fun getFavoriteIds(context: Context): Set<Long> {
        val set = prefs(context).getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()
        // Entries that do not parse as Long are dropped.
        return set.mapNotNull { it.toLongOrNull() }.toSet()
    }

    fun isFavorite(context: Context, songId: Long): Boolean = songId in getFavoriteIds(context)

    /**
     * Returns true when the song was added and false when it was removed.
     */
    fun toggleFavorite(context: Context, songId: Long): Boolean {
        val set = getFavoriteIds(context).toMutableSet()
        val added = if (songId in set) {
            set.remove(songId)
            false
        } else {
            set.add(songId)
            true
        }
        prefs(context).edit().putStringSet(KEY_FAVORITES, set.map { it.toString() }.toSet()).apply()
        return added
    }

    /**
     * Returns the requested state, not whether anything changed.
     */
    fun setFavorite(context: Context, songId: Long, favorite: Boolean): Boolean {
        val set = getFavoriteIds(context).toMutableSet()
        if (favorite) {
            set.add(songId)
        } else {
            set.remove(songId)
        }
        prefs(context).edit().putStringSet(KEY_FAVORITES, set.map { it.toString() }.toSet()).apply()
        return favorite
    }

    // Playlists
    fun getPlaylists(context: Context): List<String> {
        val prefsMap = prefs(context).all
        // Scans every key in the file, and the favorites key never matches the prefix. A key
        // "playlist_Rock" gives "Rock", and names sort in case-sensitive string order.
        return prefsMap.keys
            .filter { it.startsWith(PREFIX_PLAYLIST) }
            .map { it.removePrefix(PREFIX_PLAYLIST) }
            .sorted()
    }

    fun getPlaylistSongs(context: Context, name: String): List<Long> {
        val ids = prefs(context).getString(PREFIX_PLAYLIST + name, "") ?: ""
        // A stored empty string (a created but empty playlist) and a missing key both give an
        // empty list.
        if (ids.isEmpty()) return emptyList()
        // "12,x,7" yields [12, 7].
        return ids.split(",").mapNotNull { it.toLongOrNull() }
    }

    private fun savePlaylistSongs(context: Context, name: String, songIds: List<Long>) {
        // [5, 9] is stored as "5,9", and an empty list as "".
        val value = songIds.joinToString(",")
        prefs(context).edit().putString(PREFIX_PLAYLIST + name, value).apply()
    }

    fun createPlaylist(context: Context, name: String) {
        val key = PREFIX_PLAYLIST + name
        // The check keeps an existing playlist's songs from being cleared.
        if (!prefs(context).contains(key)) {
            prefs(context).edit().putString(key, "").apply()
        }
    }

    fun deletePlaylist(context: Context, name: String) {
        prefs(context).edit().remove(PREFIX_PLAYLIST + name).apply()
    }

    fun renamePlaylist(context: Context, oldName: String, newName: String): Boolean {
        val oldKey = PREFIX_PLAYLIST + oldName
        val newKey = PREFIX_PLAYLIST + newName
        // Refuses when the target name exists, which includes renaming to the same name. If
        // oldName has no key, newName is still created, empty, and true is returned.
        if (prefs(context).contains(newKey)) return false
        val ids = prefs(context).getString(oldKey, "") ?: ""
        prefs(context).edit().remove(oldKey).putString(newKey, ids).apply()
        return true
    }

    fun addSongToPlaylist(context: Context, playlistName: String, songId: Long) {
        val songs = getPlaylistSongs(context, playlistName).toMutableList()
        // Keeps each song at most once in a playlist.
        if (songId !in songs) {
            songs.add(songId)
            savePlaylistSongs(context, playlistName, songs)
        }
    }

    fun removeSongFromPlaylist(context: Context, playlistName: String, songId: Long) {
        val songs = getPlaylistSongs(context, playlistName).toMutableList()
        // Writes only when a song was actually removed.
        if (songs.remove(songId)) {
            savePlaylistSongs(context, playlistName, songs)
        }
    }

    /**
     * Swaps the song with its neighbor, so moving 9 up in [4, 7, 9] gives [4, 9, 7]. Nothing
     * happens at either end or when the song is absent.
     */
    fun moveSong(context: Context, playlistName: String, songId: Long, up: Boolean) {
        val songs = getPlaylistSongs(context, playlistName).toMutableList()
        val index = songs.indexOf(songId)
        if (index == -1) return
        if (up && index > 0) {
            songs.removeAt(index)
            songs.add(index - 1, songId)
            savePlaylistSongs(context, playlistName, songs)
        } else if (!up && index < songs.size - 1) {
            songs.removeAt(index)
            songs.add(index + 1, songId)
            savePlaylistSongs(context, playlistName, songs)
        }
    }
}
