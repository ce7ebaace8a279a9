/*
 * Collects the view model's filtered song list into the activity, suspending while it emits.
 */
package com.evbevex.aura.music

suspend fun MainActivity.collectFilteredSongs() {
    viewModel.filteredSongs.collect(SongListCollector(this))
}
