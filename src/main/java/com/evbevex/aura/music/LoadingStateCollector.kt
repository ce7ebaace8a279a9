/*
 * Shows the loading progress indicator while the emitted flag is true. Otherwise the indicator is
 * gone and takes no layout space.
 */
package com.evbevex.aura.music

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

class LoadingStateCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.binding.progressLoading.visibility = if (value) View.VISIBLE else View.GONE
    }
}
