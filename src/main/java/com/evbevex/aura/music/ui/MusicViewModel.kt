/*
 * Keeps the device's scanned song list and derives from it a filtered, sorted list for the UI. A
 * browsing mode and its item, a search query and a sort choice feed one pipeline,
 * applyFiltersAndSort, which rewrites filteredSongs after every change. Favourites are stored
 * through PlaylistPrefs, while playlists and recent plays are read through PlaystorePrefs.
 * Playback state comes in from outside via updatePlaybackState. A single sleep-timer coroutine
 * fades volume through a callback before finishing.
 */
package com.evbevex.aura.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evbevex.aura.music.data.MusicScanner
import com.evbevex.aura.music.data.Song
import com.evbevex.aura.music.prefs.PlaylistPrefs
import com.evbevex.aura.music.prefs.PlaystorePrefs
import com.evbevex.aura.music.prefs.SortPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs

    /**
     * Only applyFiltersAndSort writes this, so any change to songs, mode, browse item, query or
     * sort must be followed by a call to it.
     */
    private val _filteredSongs = MutableStateFlow<List<Song>>(emptyList())
    val filteredSongs: StateFlow<List<Song>> = _filteredSongs

    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _browsingMode = MutableStateFlow(BrowsingMode.ALL)
    val browsingMode: StateFlow<BrowsingMode> = _browsingMode

    private val _browseItem = MutableStateFlow<String?>(null)
    val browseItem: StateFlow<String?> = _browseItem

    private val _accentColor = MutableStateFlow(0xFF2DE8D0.toInt())
    val accentColor: StateFlow<Int> = _accentColor

    private val _sortBy = MutableStateFlow(SortPrefs.SortBy.TITLE)
    val sortBy: StateFlow<SortPrefs.SortBy> = _sortBy

    /**
     * Has no public flow; only applyFiltersAndSort reads it.
     */
    private val _sortReversed = MutableStateFlow(false)

    private val _playlistNames = MutableStateFlow<List<String>>(emptyList())
    val playlistNames: StateFlow<List<String>> = _playlistNames

    private val _genreList = MutableStateFlow<List<String>>(emptyList())
    val genreList: StateFlow<List<String>> = _genreList

    private val _folderList = MutableStateFlow<List<String>>(emptyList())
    val folderList: StateFlow<List<String>> = _folderList

    /**
     * This is a plain field rather than a flow, and setSearchQuery is its only writer.
     */
    private var currentSearchQuery: String = ""
    /**
     * Kept so that a new timer or cancelSleepTimer can stop the coroutine already running.
     */
    private var sleepTimerJob: Job? = null

    enum class BrowsingMode {
        ALL, FAVORITES, ALBUM, ARTIST, GENRE, FOLDER, PLAYLIST, RECENTLY_PLAYED
    }

    /**
     * loadSongs returns at once, so filteredSongs stays empty until the scan coroutine finishes
     * and isLoading goes back to false.
     */
    init {
        loadSongs()
        loadPlaylists()
    }

    fun loadSongs() {
        viewModelScope.launch {
            _isLoading.value = true
            // Favourite ids and the scan are read off the main thread, and each song's isFavorite
            // comes from the stored ids; stored ids {5} mark only song 5.
            val scanned = withContext(Dispatchers.IO) {
                val favoriteIds = PlaylistPrefs.getFavoriteIds(getApplication())
                MusicScanner.scan(getApplication()).map { it.copy(isFavorite = it.id in favoriteIds) }
            }
            _songs.value = scanned
            
            // Extract unique, sorted genres
            _genreList.value = scanned.map { it.genre }.filter { it.isNotBlank() }.distinct().sorted()
            
            // Folders as the scanner read them (Song.folder)
            _folderList.value = scanned.map { it.folder }.distinct().sorted()

            // Re-derives the view for the new library while keeping the current mode, query and
            // sort.
            applyFiltersAndSort()
            _isLoading.value = false
        }
    }

    fun setBrowsingMode(mode: BrowsingMode, item: String? = null) {
        _browsingMode.value = mode
        _browseItem.value = item
        applyFiltersAndSort()
    }

    fun setSearchQuery(query: String) {
        currentSearchQuery = query
        applyFiltersAndSort()
    }

    fun setSortBy(sort: SortPrefs.SortBy) {
        _sortBy.value = sort
        applyFiltersAndSort()
    }

    fun toggleSortReversed() {
        _sortReversed.value = !_sortReversed.value
        applyFiltersAndSort()
    }

    /**
     * Runs in the order mode filter, search, then sort. It runs on the caller's thread, including
     * the PlaystorePrefs reads in playlist and recent modes.
     */
    private fun applyFiltersAndSort() {
        var result = _songs.value

        // Apply Mode Filter
        result = when (_browsingMode.value) {
            BrowsingMode.ALL -> result
            BrowsingMode.FAVORITES -> result.filter { it.isFavorite }
            // This is an exact, case-sensitive comparison with the browse item.
            BrowsingMode.ALBUM -> result.filter { it.album == _browseItem.value }
            BrowsingMode.ARTIST -> result.filter { it.artist == _browseItem.value }
            BrowsingMode.GENRE -> result.filter { it.genre == _browseItem.value }
            BrowsingMode.FOLDER -> result.filter { it.folder == _browseItem.value }
            BrowsingMode.PLAYLIST -> {
                // A null browse item is looked up as an empty name.
                val playlistName = _browseItem.value ?: ""
                val playlistSongIds = PlaystorePrefs.getPlaylistSongIds(getApplication(), playlistName)
                // Re-mapping over the stored ids keeps playlist order and drops ids with no
                // scanned song. Stored [7, 3, 9] with only 3 and 7 scanned gives [7, 3], and an id
                // stored twice appears twice.
                result.filter { playlistSongIds.contains(it.id) }.let { filtered ->
                    // Maintain playlist order
                    playlistSongIds.mapNotNull { id -> filtered.find { it.id == id } }
                }
            }
            // Keeps the order getRecent returns and skips ids that are not in the library.
            BrowsingMode.RECENTLY_PLAYED -> PlaystorePrefs.getRecent(getApplication()).mapNotNull { id -> result.find { it.id == id } }
        }

        // Apply Search Query
        if (currentSearchQuery.isNotBlank()) {
            // Case-insensitive substring match on title or artist only, so album is not searched.
            val q = currentSearchQuery.lowercase()
            result = result.filter {
                it.title.lowercase().contains(q) || it.artist.lowercase().contains(q)
            }
        }

        // Sorting (Except inside Playlist, where custom ordering is used by default)
        if (_browsingMode.value != BrowsingMode.PLAYLIST && _browsingMode.value != BrowsingMode.RECENTLY_PLAYED) {
            result = when (_sortBy.value) {
                SortPrefs.SortBy.TITLE -> result.sortedBy { it.title.lowercase() }
                SortPrefs.SortBy.ARTIST -> result.sortedBy { it.artist.lowercase() }
                SortPrefs.SortBy.ALBUM -> result.sortedBy { it.album.lowercase() }
                // Orders by ascending song id.
                SortPrefs.SortBy.DATE_ADDED -> result.sortedBy { it.id }
                SortPrefs.SortBy.DURATION -> result.sortedBy { it.duration }
            }
            // Reversal is applied after the ascending sort, so a reversed TITLE sort runs from Z
            // to A.
            if (_sortReversed.value) {
                result = result.reversed()
            }
        }

        _filteredSongs.value = result
    }

    /**
     * A null id leaves the current song unchanged. An id not found in the library sets it to null.
     */
    fun updatePlaybackState(isPlaying: Boolean, currentId: Long?) {
        _isPlaying.value = isPlaying
        if (currentId != null) {
            // A repeated report for the same id keeps the existing object.
            if (_currentSong.value?.id != currentId) {
                _currentSong.value = _songs.value.find { it.id == currentId }
            }
        }
    }

    fun toggleFavorite(songId: Long) {
        // An unknown id counts as not favourite, so toggling it calls setFavorite with true.
        val currentStatus = _songs.value.find { it.id == songId }?.isFavorite ?: false
        setFavorite(songId, !currentStatus)
    }

    /**
     * Both _songs and _currentSong hold their own copies, so both are updated. The change is then
     * stored and the view re-filtered, which keeps the FAVORITES view current.
     */
    fun setFavorite(songId: Long, isFavorite: Boolean) {
        // Update local state
        _songs.value = _songs.value.map {
            if (it.id == songId) it.copy(isFavorite = isFavorite) else it
        }
        _currentSong.value?.let {
            if (it.id == songId) {
                _currentSong.value = it.copy(isFavorite = isFavorite)
            }
        }
        PlaylistPrefs.setFavorite(getApplication(), songId, isFavorite)
        applyFiltersAndSort()
    }

    fun loadPlaylists() {
        _playlistNames.value = PlaystorePrefs.getPlaylistNames(getApplication())
    }

    fun createPlaylist(name: String) {
        PlaystorePrefs.createPlaylist(getApplication(), name)
        loadPlaylists()
    }

    /**
     * The callback gets the result in both cases, after any state update.
     */
    fun renamePlaylist(oldName: String, newName: String, callback: (Boolean) -> Unit) {
        val success = PlaystorePrefs.renamePlaylist(getApplication(), oldName, newName)
        if (success) {
            loadPlaylists()
            // Update browse item if active
            if (_browsingMode.value == BrowsingMode.PLAYLIST && _browseItem.value == oldName) {
                // Without this, the playlist view would keep looking up the old name.
                _browseItem.value = newName
            }
        }
        callback(success)
    }

    fun deletePlaylist(name: String) {
        PlaystorePrefs.deletePlaylist(getApplication(), name)
        loadPlaylists()
        // Viewing a deleted playlist falls back to ALL.
        if (_browsingMode.value == BrowsingMode.PLAYLIST && _browseItem.value == name) {
            setBrowsingMode(BrowsingMode.ALL)
        }
    }

    fun addSongToPlaylist(playlistName: String, songId: Long) {
        PlaystorePrefs.addSongToPlaylist(getApplication(), playlistName, songId)
        // Only re-filters when that playlist is on screen; other views do not depend on it.
        if (_browsingMode.value == BrowsingMode.PLAYLIST && _browseItem.value == playlistName) {
            applyFiltersAndSort()
        }
    }

    fun removeSongFromPlaylist(playlistName: String, songId: Long) {
        PlaystorePrefs.removeSongFromPlaylist(getApplication(), playlistName, songId)
        if (_browsingMode.value == BrowsingMode.PLAYLIST && _browseItem.value == playlistName) {
            applyFiltersAndSort()
        }
    }

    fun moveSongInPlaylist(playlistName: String, songId: Long, up: Boolean) {
        PlaystorePrefs.moveSongInPlaylist(getApplication(), playlistName, songId, up)
        if (_browsingMode.value == BrowsingMode.PLAYLIST && _browseItem.value == playlistName) {
            applyFiltersAndSort()
        }
    }

    /**
     * Cancels any previous timer first, so at most one runs.
     */
    fun startSleepTimer(minutes: Int, volumeCallback: (Float) -> Unit, onFinish: () -> Unit) {
        sleepTimerJob?.cancel()
        sleepTimerJob = viewModelScope.launch {
            val ms = minutes * 60 * 1000L
            val fadeMs = 30 * 1000L
            // For 1 minute, ms is 60000, so it waits 30000 before fading. Zero or negative minutes
            // skip the wait and fade at once.
            if (ms > fadeMs) {
                delay(ms - fadeMs)
            }
            
            // Smooth 30s fade-out before finishing
            val steps = 30
            // Makes 31 callbacks from 1.0 down to 0.0 in steps of 1/30, each followed by a 1000 ms
            // delay, so the fade takes about 31 seconds.
            for (i in steps downTo 0) {
                val vol = i.toFloat() / steps
                volumeCallback(vol)
                delay(fadeMs / steps)
            }
            // Reached only if the job was not cancelled. A cancel mid-fade leaves volume at the
            // last value sent.
            onFinish()
        }
    }

    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        // Clearing the reference lets a later startSleepTimer begin without a stale job.
        sleepTimerJob = null
    }
}
