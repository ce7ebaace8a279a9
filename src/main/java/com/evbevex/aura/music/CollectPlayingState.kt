/*
 * Collects the view model's playing flag into the activity, suspending while the flow emits.
 */
package com.evbevex.aura.music

suspend fun MainActivity.collectPlayingState() {
    viewModel.isPlaying.collect(PlayingStateCollector(this))
}
