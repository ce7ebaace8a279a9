/*
 * Collects the view model's browsing mode flow into the activity, suspending while it emits.
 */
package com.evbevex.aura.music

suspend fun MainActivity.collectBrowsingMode() {
    viewModel.browsingMode.collect(BrowsingModeCollector(this))
}
