package com.evbevex.aura.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each observer runs in its own child coroutine, so a collector that never completes cannot block
 * the ones launched after it.
 */
internal suspend fun CoroutineScope.observeViewModelScope(activity: MainActivity) {
    launch { observeViewModelJob1(activity) }
    launch { observeViewModelJob2(activity) }
    launch { observeViewModelJob3(activity) }
    launch { observeViewModelJob4(activity) }
    launch { observeViewModelJob5(activity) }
    launch { observeViewModelJob6(activity) }
    launch {
        // Never completes: browseItem is a StateFlow
        activity.viewModel.browseItem.collect { item ->
            activity.onBrowseItemChanged(item)
        }
    }
}
