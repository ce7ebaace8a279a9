/*
 * Keeps at most one PresetReverb tied to one audio session; attach replaces it when the session
 * changes, setPreset changes its preset, and release frees it and clears the session id.
 */
package com.evbevex.aura.music.audio

import android.content.Context
import android.util.Log

/**
 * Reverb effect using PresetReverb.
 * Presets: 0=NONE, 1=SMALLROOM, 2=MEDIUMROOM, 3=LARGEROOM, 4=MEDIUMHALL,
 *          5=LARGEHALL, 6=PLATE
 */
class ReverbEngine(private val context: Context) {

    private var reverb: android.media.audiofx.PresetReverb? = null
    private var currentSessionId: Int = 0

    fun attach(sessionId: Int) {
        // Session 0 is ignored, and a repeated call for the current session keeps the existing
        // effect.
        if (sessionId == 0 || currentSessionId == sessionId) return
        release()
        currentSessionId = sessionId
        try {
            reverb = android.media.audiofx.PresetReverb(0, sessionId).apply {
                enabled = true
                preset = android.media.audiofx.PresetReverb.PRESET_LARGEHALL
            }
        } catch (e: Exception) {
            // The session id stays set here, so a repeated attach for this session returns early
            // while reverb is null.
            Log.e("ReverbEngine", "Failed to init PresetReverb", e)
        }
    }

    fun setPreset(preset: Short) {
        try { reverb?.setPreset(preset) } catch (_: Exception) {}
    }

    fun release() {
        try { reverb?.release() } catch (_: Exception) {}
        reverb = null
        // Clearing the id lets a later attach to the same session build a new effect.
        currentSessionId = 0
    }
}
