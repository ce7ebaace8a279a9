/*
 * Stores the chosen song-list sort key and a reverse flag in a private SharedPreferences file,
 * defaulting to TITLE in normal order.
 */
package com.evbevex.aura.music.prefs

import android.content.Context

/**
 * Şarkı listesi sıralama tercihlerini SharedPreferences'ta tutar.
 */
object SortPrefs {

    private const val PREFS_NAME   = "sort_prefs"
    private const val KEY_SORT_BY  = "sort_by"
    private const val KEY_REVERSED = "sort_reversed"

    /** Desteklenen sıralama kriterleri. */
    enum class SortBy(val label: String) {
        TITLE("Title"),
        ARTIST("Artist"),
        ALBUM("Album"),
        DATE_ADDED("Date added"),
        DURATION("Duration")
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSortBy(context: Context): SortBy {
        val name = prefs(context).getString(KEY_SORT_BY, SortBy.TITLE.name)
        // A stored name that matches no constant makes valueOf throw, and the catch falls back to
        // TITLE.
        return try { SortBy.valueOf(name!!) } catch (_: Exception) { SortBy.TITLE }
    }

    fun setSortBy(context: Context, sortBy: SortBy) {
        prefs(context).edit().putString(KEY_SORT_BY, sortBy.name).apply()
    }

    /** true → ters sıralama (ör. Z→A) */
    fun isReversed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REVERSED, false)

    fun setReversed(context: Context, reversed: Boolean) {
        prefs(context).edit().putBoolean(KEY_REVERSED, reversed).apply()
    }
}
