/*
 * Keeps the playback queue, current index, position and play-when-ready flag in its own private
 * SharedPreferences file so a session can be restored later. The queue is a comma-joined id
 * string, while the other three values are written together by saveState and read back with
 * defaults of 0, 0 and false.
 */
package com.evbevex.aura.music.prefs

import android.content.Context

/**
 * Kuyruk + çalma durumunu persist eden singleton.
 * Uygulama kill edilse bile son dinlenen kuyruk ve konum korunur.
 */
object SessionPrefs {

    private const val PREFS_NAME             = "aura_session"
    private const val KEY_QUEUE              = "session_queue_ids"
    private const val KEY_INDEX              = "session_current_index"
    private const val KEY_POSITION           = "session_position_ms"
    private const val KEY_PLAYING            = "session_play_when_ready"
    private const val MAX_QUEUE              = 200

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Kuyruk ────────────────────────────────────────────────────────────────

    fun saveQueue(context: Context, songIds: List<Long>) {
        // Only the first 200 ids are kept; any later ids are dropped.
        prefs(context).edit()
            .putString(KEY_QUEUE, songIds.take(MAX_QUEUE).joinToString(","))
            .apply()
    }

    fun getQueue(context: Context): List<Long> {
        val raw = prefs(context).getString(KEY_QUEUE, "") ?: return emptyList()
        // An unset key gives "", whose single empty piece toLongOrNull drops, leaving an empty
        // list.
        return raw.split(",").mapNotNull { it.toLongOrNull() }
    }

    // ── Çalma konumu ──────────────────────────────────────────────────────────

    fun saveState(context: Context, currentIndex: Int, positionMs: Long, playWhenReady: Boolean) {
        prefs(context).edit()
            .putInt(KEY_INDEX, currentIndex)
            .putLong(KEY_POSITION, positionMs)
            .putBoolean(KEY_PLAYING, playWhenReady)
            .apply()
    }

    fun getCurrentIndex(context: Context): Int = prefs(context).getInt(KEY_INDEX, 0)
    fun getPosition(context: Context): Long     = prefs(context).getLong(KEY_POSITION, 0L)
    fun getPlayWhenReady(context: Context): Boolean = prefs(context).getBoolean(KEY_PLAYING, false)
    /**
     * Decided by the queue alone; the index and position are not checked.
     */
    fun hasSession(context: Context): Boolean   = getQueue(context).isNotEmpty()

    fun clear(context: Context) {
        // Wipes every key in this file only; the other preference files are untouched.
        prefs(context).edit().clear().apply()
    }
}
