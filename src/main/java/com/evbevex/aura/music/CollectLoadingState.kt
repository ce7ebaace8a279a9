/*
 * Collects the view model's loading flag into the activity, suspending while the flow emits.
 */
package com.evbevex.aura.music

suspend fun MainActivity.collectLoadingState() {
    viewModel.isLoading.collect(LoadingStateCollector(this))
}
