/*
 * Stores playlists, a recently played list, per-song play counts and edited song titles and
 * artists in one private SharedPreferences file. Playlist names live in a string set, while each
 * playlist's song ids are a comma-joined string under a key made of "pl_" plus the name, so
 * creating, renaming and deleting must change both together. Song id lists are always read,
 * changed in memory and written back whole, and every write goes through apply(). Play counts and
 * metadata use key prefixes followed by the song id, giving one key per song.
 */
package com.evbevex.aura.music.prefs

import android.content.Context

/**
 * Çalma listelerini, son dinlenenleri, dinleme sayılarını ve şarkı meta verilerini
 * SharedPreferences ile tutan singleton.
 * Tüm public metotlar Context alır (applicationContext kullanılır).
 */
object PlaystorePrefs {

    private const val PREFS_NAME          = "aura_playlists"
    private const val KEY_PLAYLISTS       = "playlist_names"   // StringSet<String>
    private const val KEY_RECENT          = "recent_song_ids"  // String (virgülle ayrılmış)
    /**
     * Cap used by addRecent after it moves the newest id to the front, so the oldest ids are the
     * ones dropped.
     */
    private const val MAX_RECENT          = 50

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Çalma listeleri ───────────────────────────────────────────────────────

    fun getPlaylistNames(context: Context): List<String> =
        prefs(context).getStringSet(KEY_PLAYLISTS, emptySet())
            ?.sorted()
            ?: emptyList()

    /**
     * Returns false for a name that is blank or already present after trimming, e.g. "  Rock " is
     * stored as "Rock" and rejected if "Rock" exists; no song-id key is written until a song is
     * added.
     */
    fun createPlaylist(context: Context, name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        // Builds a new set rather than editing the one getStringSet returned, which
        // SharedPreferences does not allow callers to modify.
        val current = getPlaylistNames(context).toMutableSet()
        if (current.contains(trimmed)) return false
        current.add(trimmed)
        prefs(context).edit()
            .putStringSet(KEY_PLAYLISTS, current)
            .apply()
        return true
    }

    /**
     * Takes the name as given, without trimming; an unknown name leaves the set unchanged but
     * still removes any matching "pl_" key, both in one edit.
     */
    fun deletePlaylist(context: Context, name: String) {
        val current = getPlaylistNames(context).toMutableSet()
        current.remove(name)
        prefs(context).edit()
            .putStringSet(KEY_PLAYLISTS, current)
            .remove("pl_$name")
            .apply()
    }

    // ── Çalma listesi içerikleri ──────────────────────────────────────────────

    fun getPlaylistSongIds(context: Context, name: String): List<Long> {
        // An unset key yields "", which splits into one empty piece that toLongOrNull drops, so an
        // empty list comes back; "5,,7" gives [5, 7].
        val raw = prefs(context).getString("pl_$name", "") ?: return emptyList()
        return raw.split(",").mapNotNull { it.toLongOrNull() }
    }

    fun addSongToPlaylist(context: Context, name: String, songId: Long) {
        val current = getPlaylistSongIds(context, name).toMutableList()
        if (current.contains(songId)) return          // duplicate engelle
        current.add(songId)
        saveSongIds(context, name, current)
    }

    fun removeSongFromPlaylist(context: Context, name: String, songId: Long) {
        val current = getPlaylistSongIds(context, name).toMutableList()
        // The Long argument selects remove-by-value rather than remove-at-index, and only the
        // first match is removed.
        current.remove(songId)
        saveSongIds(context, name, current)
    }

    /**
     * An empty list is stored as "", which getPlaylistSongIds reads back as an empty list.
     */
    private fun saveSongIds(context: Context, name: String, ids: List<Long>) {
        prefs(context).edit()
            .putString("pl_$name", ids.joinToString(","))
            .apply()
    }

    // ── Son dinlenenler ───────────────────────────────────────────────────────

    /**
     * songId'yi listenin başına ekler; duplicate varsa önce kaldırır.
     * Maksimum [MAX_RECENT] öğe tutulur.
     */
    fun addRecent(context: Context, songId: Long) {
        // Example: [3, 5, 7] with songId 5 becomes [5, 3, 7]; a new id 9 added to 50 stored ids
        // goes first, and take drops the last one.
        val current = getRecent(context).toMutableList()
        current.remove(songId)          // varsa çıkar
        current.add(0, songId)          // başa ekle
        val trimmed = current.take(MAX_RECENT)
        prefs(context).edit()
            .putString(KEY_RECENT, trimmed.joinToString(","))
            .apply()
    }

    /**
     * The fallback reads the same key as a string set, which keeps no order, so the ids then come
     * back in no fixed order.
     */
    fun getRecent(context: Context): List<Long> {
        val p = prefs(context)
        return try {
            (p.getString(KEY_RECENT, "") ?: "").split(",").mapNotNull { it.toLongOrNull() }
        } catch (_: ClassCastException) {
            // değer StringSet olarak kaydedilmişse
            (p.getStringSet(KEY_RECENT, emptySet()) ?: emptySet()).mapNotNull { it.toLongOrNull() }
        }
    }

    // ── Çalma listesi yeniden adlandır ───────────────────────────────────────────

    fun renamePlaylist(context: Context, oldName: String, newName: String): Boolean {
        val trimmed = newName.trim()
        // Fails without writing when the new name is blank, equal to the old one, already taken,
        // or when the old name is not in the set.
        if (trimmed.isEmpty() || trimmed == oldName) return false
        val names = getPlaylistNames(context).toMutableSet()
        if (names.contains(trimmed)) return false          // zaten var
        if (!names.remove(oldName)) return false
        names.add(trimmed)
        val ids = getPlaylistSongIds(context, oldName)
        // A single edit updates the name set and moves the ids to the new key, so both change
        // together on apply.
        prefs(context).edit()
            .putStringSet(KEY_PLAYLISTS, names)
            .remove("pl_$oldName")
            .putString("pl_$trimmed", ids.joinToString(","))
            .apply()
        return true
    }

    // ── Çalma listesinde sıralama ─────────────────────────────────────────────────

    fun moveSongInPlaylist(context: Context, name: String, songId: Long, up: Boolean) {
        val ids = getPlaylistSongIds(context, name).toMutableList()
        val index = ids.indexOf(songId)
        if (index < 0) return
        // Swaps with the neighbour: [4, 9, 2] with 9 moved up gives [9, 4, 2], while moving 4 up
        // or 2 down leaves the list unchanged.
        val newIndex = if (up) index - 1 else index + 1
        if (newIndex < 0 || newIndex >= ids.size) return
        val tmp = ids[index]; ids[index] = ids[newIndex]; ids[newIndex] = tmp
        saveSongIds(context, name, ids)
    }

    // ── Dinleme sayısı ────────────────────────────────────────────────────────────

    private const val PREFIX_PLAY_COUNT = "play_count_"

    /**
     * Reads then writes the incremented value, e.g. key "play_count_42" goes from 0 (unset) to 1.
     */
    fun incrementPlayCount(context: Context, songId: Long) {
        val current = getPlayCount(context, songId)
        prefs(context).edit().putInt("$PREFIX_PLAY_COUNT$songId", current + 1).apply()
    }

    fun getPlayCount(context: Context, songId: Long): Int =
        prefs(context).getInt("$PREFIX_PLAY_COUNT$songId", 0)

    // ── Şarkı meta verisi düzenle ─────────────────────────────────────────────────

    private const val PREFIX_META_TITLE  = "meta_title_"
    private const val PREFIX_META_ARTIST = "meta_artist_"

    /**
     * Both fields are trimmed and written together, even if blank, and stay until overwritten.
     */
    fun saveSongMeta(context: Context, songId: Long, title: String, artist: String) {
        prefs(context).edit()
            .putString("${PREFIX_META_TITLE}$songId",  title.trim())
            .putString("${PREFIX_META_ARTIST}$songId", artist.trim())
            .apply()
    }

    /**
     * Returns null when no title has been saved for this id.
     */
    fun getCustomTitle(context: Context, songId: Long): String? =
        prefs(context).getString("${PREFIX_META_TITLE}$songId", null)

    fun getCustomArtist(context: Context, songId: Long): String? =
        prefs(context).getString("${PREFIX_META_ARTIST}$songId", null)
}
