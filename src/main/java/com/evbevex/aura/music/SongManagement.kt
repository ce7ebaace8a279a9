/*
 * Lets the user act on songs from the main screen: multi-select actions, playlist menus and
 * dialogs, tag editing and file deletion. The selection comes from songAdapter, and most actions
 * clear it when they are done. Playlist changes go through the view model by name, and the browse
 * mode and item tell whether a playlist is open. Tag writes and deletes run on Dispatchers.IO and
 * then call loadSongs, so the list is rebuilt from the library.
 */
package com.evbevex.aura.music

import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.evbevex.aura.music.data.MusicScanner
import com.evbevex.aura.music.data.Song
import com.evbevex.aura.music.ui.MusicViewModel.BrowsingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Selection bar, playlist management and the song actions that change the library (edit tags,
 * delete). Playlists live in PlaystorePrefs through the view model.
 */
internal fun MainActivity.setupSongManagement() {
    // The bar shows only while at least one song is selected, and it shows the count.
    songAdapter.onSelectionChanged = { count ->
        binding.layoutSelection.visibility = if (count > 0) View.VISIBLE else View.GONE
        binding.txtSelectionCount.text = getString(R.string.selected_count, count)
    }
    with(binding) {
        btnSelPlay.setOnClickListener {
            // The selected songs play as a new queue starting at the first one.
            playQueue(songAdapter.selectedSongs, 0)
            songAdapter.clearSelection()
        }
        btnSelFavorite.setOnClickListener {
            // This only marks songs as favorites; it never unmarks one that is already a favorite.
            songAdapter.selectedSongs.forEach { viewModel.setFavorite(it.id, true) }
            songAdapter.clearSelection()
        }
        btnSelPlaylist.setOnClickListener { showAddToPlaylistDialog(songAdapter.selectedSongs) }
        btnSelDelete.setOnClickListener { confirmDelete(songAdapter.selectedSongs, R.string.delete, R.string.delete_songs_message) }
        btnSelClear.setOnClickListener { songAdapter.clearSelection() }
        // The title of an open playlist leads to renaming or deleting it.
        txtBrowseTitle.setOnClickListener {
            // Tapping the title opens the actions only when a playlist is open and its name is
            // known.
            val name = viewModel.browseItem.value
            if (viewModel.browsingMode.value == BrowsingMode.PLAYLIST && name != null) showPlaylistActions(name)
        }
    }
}

/** Row menu entries shown only inside a playlist. */
internal fun MainActivity.playlistSongActions(song: Song): Map<Int, () -> Unit> {
    // Outside a playlist no entries are added. A linked map keeps the menu order fixed as remove,
    // then move up, then move down.
    val name = viewModel.browseItem.value
    if (viewModel.browsingMode.value != BrowsingMode.PLAYLIST || name == null) return emptyMap()
    return linkedMapOf(
        R.string.remove_from_playlist to { viewModel.removeSongFromPlaylist(name, song.id) },
        R.string.move_up to { viewModel.moveSongInPlaylist(name, song.id, up = true) },
        R.string.move_down to { viewModel.moveSongInPlaylist(name, song.id, up = false) },
    )
}

/** The first entry makes a new playlist for the songs. */
internal fun MainActivity.showAddToPlaylistDialog(songs: List<Song>) {
    // The names are read once when the dialog opens, and item i stands for names[i - 1] because
    // entry 0 is the new-playlist choice.
    val names = viewModel.playlistNames.value
    val addTo = { name: String ->
        songs.forEach { viewModel.addSongToPlaylist(name, it.id) }
        songAdapter.clearSelection()
        Toast.makeText(this, R.string.added_to_playlist, Toast.LENGTH_SHORT).show()
    }
    AlertDialog.Builder(this)
        .setTitle(R.string.add_to_playlist)
        .setItems((listOf(getString(R.string.new_playlist)) + names).toTypedArray()) { _, i ->
            if (i > 0) {
                addTo(names[i - 1])
            } else {
                askPlaylistName(R.string.create_playlist, "") { name ->
                    viewModel.createPlaylist(name)
                    // The songs are added only if the trimmed name is in playlistNames after the
                    // create call. Otherwise nothing is added and the selection stays.
                    name.trim().takeIf { it in viewModel.playlistNames.value }?.let(addTo)
                }
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

private fun MainActivity.showPlaylistActions(name: String) {
    AlertDialog.Builder(this)
        .setTitle(name)
        .setItems(arrayOf(getString(R.string.rename_playlist), getString(R.string.delete_playlist))) { _, i ->
            if (i == 0) {
                // Renaming passes an empty callback, so nothing happens here after the rename.
                askPlaylistName(R.string.rename_playlist, name) { viewModel.renamePlaylist(name, it) {} }
            } else {
                viewModel.deletePlaylist(name)
                Toast.makeText(this, R.string.playlist_deleted, Toast.LENGTH_SHORT).show()
            }
        }
        .show()
}

/**
 * The raw text is passed on untrimmed and may be empty; any trimming or checking is left to the
 * callback.
 */
private fun MainActivity.askPlaylistName(title: Int, current: String, onName: (String) -> Unit) {
    val input = EditText(this).apply {
        hint = getString(R.string.playlist_name)
        inputType = InputType.TYPE_CLASS_TEXT
        setText(current)
    }
    AlertDialog.Builder(this)
        .setTitle(title)
        .setView(input)
        .setPositiveButton(R.string.save) { _, _ -> onName(input.text.toString()) }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/** Writes the tags into the file and the media store, then rescans so the list shows them. */
internal fun MainActivity.showEditMetadataDialog(song: Song) {
    // Each field starts with the song's current value, so saving without an edit writes the same
    // text back.
    fun field(hint: Int, value: String) = EditText(this).apply {
        this.hint = getString(hint)
        inputType = InputType.TYPE_CLASS_TEXT
        setText(value)
    }
    val title = field(R.string.title, song.title)
    val artist = field(R.string.artist, song.artist)
    val fields = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // setPadding takes pixels, so the inset changes with screen density.
        setPadding(48, 16, 48, 0)
        addView(title)
        addView(artist)
    }
    AlertDialog.Builder(this)
        .setTitle(R.string.edit_metadata)
        .setView(fields)
        .setPositiveButton(R.string.save) { _, _ ->
            lifecycleScope.launch {
                // The file write runs off the main thread. Only a true result reloads the list;
                // false shows a toast instead.
                val saved = withContext(Dispatchers.IO) {
                    MusicScanner.updateMetadata(this@showEditMetadataDialog, Uri.parse(song.uriString), title.text.toString(), artist.text.toString())
                }
                if (saved) viewModel.loadSongs()
                else Toast.makeText(this@showEditMetadataDialog, R.string.metadata_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/** Removes the songs' files through the content resolver once confirmed, then rescans. */
internal fun MainActivity.confirmDelete(songs: List<Song>, title: Int, message: Int) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.delete) { _, _ ->
            lifecycleScope.launch {
                val deleted = withContext(Dispatchers.IO) {
                    // Each song counts only when the resolver reports a deleted row. An exception
                    // counts as a failure, so three songs with one refused give 2.
                    songs.count { runCatching { contentResolver.delete(Uri.parse(it.uriString), null, null) > 0 }.getOrDefault(false) }
                }
                // Any shortfall, such as 2 of 3, shows the failure message. The list still
                // reloads, so songs that were deleted disappear.
                Toast.makeText(this@confirmDelete, if (deleted == songs.size) R.string.song_deleted else R.string.failed_to_delete, Toast.LENGTH_SHORT).show()
                songAdapter.clearSelection()
                viewModel.loadSongs()
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
