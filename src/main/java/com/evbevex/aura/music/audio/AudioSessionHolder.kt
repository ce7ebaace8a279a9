package com.evbevex.aura.music.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A lightweight, process-wide holder for the current audio session id.
 *
 * Audio effects must share the session id of the audio being played, so effect-owning
 * components can observe this flow to (re)attach to the current session.
 */
object AudioSessionHolder {

    /**
     * 0 means no session is known yet.
     */
    private val _sessionId = MutableStateFlow(0)
    val sessionId: StateFlow<Int> = _sessionId

    /** Publish a new audio session id. */
    fun publish(sessionId: Int) {
        // StateFlow skips equal values, so republishing the current id does not notify collectors.
        _sessionId.value = sessionId
    }

    /** Reset the session id to 0. */
    fun clear() {
        _sessionId.value = 0
    }
}
