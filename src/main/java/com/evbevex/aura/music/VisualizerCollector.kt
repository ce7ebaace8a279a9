/*
 * Attaches the visualizer to each non-zero audio session id that is emitted, and does nothing when
 * the activity has no visualizer manager.
 */
package com.evbevex.aura.music

import kotlinx.coroutines.flow.FlowCollector

class VisualizerCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // 0 means no audio session yet
        if (value != 0) {
            activity.visualizerManager?.attach(value)
        }
    }
}
