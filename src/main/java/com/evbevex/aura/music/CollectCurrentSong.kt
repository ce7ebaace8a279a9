/*
 * Collects the view model's current song flow into the activity, suspending while it emits.
 */
package com.evbevex.aura.music

suspend fun MainActivity.collectCurrentSong() {
    viewModel.currentSong.collect(CurrentSongCollector(this))
}
