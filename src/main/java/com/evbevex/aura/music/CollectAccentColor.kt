/*
 * Collects the view model's accent color flow into the activity, suspending while the flow emits.
 */
package com.evbevex.aura.music

suspend fun MainActivity.collectAccentColor() {
    viewModel.accentColor.collect(AccentColorCollector(this))
}
