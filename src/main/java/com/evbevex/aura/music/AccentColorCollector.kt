/*
 * Forwards each accent color emitted by a flow to the activity's UI color update.
 */
package com.evbevex.aura.music

import kotlinx.coroutines.flow.FlowCollector

class AccentColorCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.updateUiColors(value)
    }
}
