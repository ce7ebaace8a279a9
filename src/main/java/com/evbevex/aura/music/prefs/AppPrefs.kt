/*
 * Keeps the app's user settings in one private SharedPreferences file, and moves that file, plus
 * the equalizer and playlist files, to and from a JSON backup. Getters supply a default when a key
 * is absent, and some setters clamp values into range before storing. Every setter writes through
 * apply(), which updates the in-memory map at once and saves to disk in the background. Export
 * reads all three files into one JSON object keyed by file name, and import clears and refills
 * each file whose section is present.
 */
package com.evbevex.aura.music.prefs

import android.content.Context
import android.content.SharedPreferences

object AppPrefs {
    private const val PREFS_NAME = "music_player_prefs"

    // ── Theme keys ────────────────────────────────────────────────────────
    const val THEME_SYSTEM = "system"
    const val THEME_LIGHT  = "light"
    const val THEME_DARK   = "dark"

    // ── Accent colour keys ────────────────────────────────────────────────
    /** Special value: let dynamic colour drive the palette. */
    const val ACCENT_AUTO = -1

    // ── Private preference keys ───────────────────────────────────────────
    private const val KEY_THEME_MODE  = "theme_mode"
    private const val KEY_AMOLED      = "amoled_black"
    private const val KEY_DYNAMIC_COLOR = "dynamic_color"
    private const val KEY_ACCENT      = "accent_color"
    private const val KEY_GAPLESS     = "gapless_playback"
    private const val KEY_CROSSFADE   = "crossfade_duration"   // 0..12 seconds, 0 = off
    private const val KEY_LYRICS_WRONG_PREFIX = "lyrics_wrong_"
    private const val KEY_LYRICS_PRONUNCIATION_LANGUAGE = "lyrics_pronunciation_language"
    private const val KEY_SHAKE_ENABLED = "shake_to_skip_enabled"
    private const val KEY_BACKGROUND_THEME = "background_theme"

    /**
     * Android caches SharedPreferences per file name, so each call returns the same shared
     * instance that every getter and setter here reads and writes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Amplify (extra playback gain) ─────────────────────────────────────
    private const val KEY_AMPLIFY = "amplify_enabled"
    /**
     * Stored in millibels, 100 per decibel, so the 2000 cap applied below is 20 dB.
     */
    private const val KEY_AMPLIFY_GAIN = "amplify_extra_gain_mb"

    fun isAmplifyEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AMPLIFY, false)

    fun setAmplifyEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AMPLIFY, enabled).apply()
    }

    /** Playback extra gain in millibels (0..2000). */
    fun getAmplifyGain(context: Context): Int =
        prefs(context).getInt(KEY_AMPLIFY_GAIN, 0)

    /**
     * Out-of-range input is clamped rather than rejected: 2500 is stored as 2000 and -50 as 0.
     */
    fun setAmplifyGain(context: Context, gainMb: Int) {
        prefs(context).edit().putInt(KEY_AMPLIFY_GAIN, gainMb.coerceIn(0, 2000)).apply()
    }

    // ── Theme mode ────────────────────────────────────────────────────────

    /** Returns one of [THEME_SYSTEM], [THEME_LIGHT], [THEME_DARK]. */
    fun getThemeMode(context: Context): String =
        prefs(context).getString(KEY_THEME_MODE, THEME_SYSTEM) ?: THEME_SYSTEM

    /**
     * The mode string is stored as given, without checking it against the three theme constants; a
     * missing value reads back as THEME_SYSTEM.
     */
    fun setThemeMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_THEME_MODE, mode).apply()
    }

    // ── AMOLED pure black ─────────────────────────────────────────────────

    /** When true the dark colour scheme uses pure black backgrounds. Default: false. */
    fun isAmoled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AMOLED, false)

    fun setAmoled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AMOLED, enabled).apply()
    }

    // ── Dynamic / Material You colour ────────────────────────────────────

    /** True (default) = use the dynamic palette. */
    fun isDynamicColor(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DYNAMIC_COLOR, true)

    fun setDynamicColor(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DYNAMIC_COLOR, enabled).apply()
    }

    // ── Accent / seed colour ──────────────────────────────────────────────

    /**
     * User-chosen accent seed colour as an ARGB integer.
     * [ACCENT_AUTO] (-1, the default) means follow the dynamic palette.
     */
    fun getAccentColor(context: Context): Int =
        prefs(context).getInt(KEY_ACCENT, ACCENT_AUTO)

    /**
     * Any Int is stored as given, including ACCENT_AUTO to return to the dynamic palette.
     */
    fun setAccentColor(context: Context, color: Int) {
        prefs(context).edit().putInt(KEY_ACCENT, color).apply()
    }

    // ── Background theme (0..9, default 1) ───────────────────────────────
    fun getBackgroundTheme(context: Context): Int =
        prefs(context).getInt(KEY_BACKGROUND_THEME, 1).coerceIn(0, 9)

    /**
     * Both this setter and the getter clamp to 0..9, so a value of 15 restored from a backup still
     * reads back as 9.
     */
    fun setBackgroundTheme(context: Context, theme: Int) {
        prefs(context).edit().putInt(KEY_BACKGROUND_THEME, theme.coerceIn(0, 9)).apply()
    }

    // ── Gapless playback ──────────────────────────────────────────────────
    // Default ON.

    fun isGaplessEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GAPLESS, true)

    fun setGaplessEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_GAPLESS, enabled).apply()
    }

    /**
     * Crossfade length in seconds (0..12); 0 = off.
     */
    fun getCrossfadeDuration(context: Context): Int =
        prefs(context).getInt(KEY_CROSSFADE, 0)

    /**
     * Derived from the stored duration rather than a separate flag: true for any value from 1 to
     * 12 seconds.
     */
    fun isCrossfadeEnabled(context: Context): Boolean =
        getCrossfadeDuration(context) > 0

    /**
     * Clamped to 0..12, so 20 becomes 12; the getter does not clamp, so values that arrive by
     * import are read back unchanged.
     */
    fun setCrossfadeDuration(context: Context, seconds: Int) {
        prefs(context).edit().putInt(KEY_CROSSFADE, seconds.coerceIn(0, 12)).apply()
    }

    // ── ReplayGain ────────────────────────────────────────────────────────
    // Disabled by default.

    private const val KEY_REPLAY_GAIN = "replay_gain_enabled"

    fun isReplayGainEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REPLAY_GAIN, false)

    fun setReplayGainEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_REPLAY_GAIN, enabled).apply()
    }

    // ── Lyrics "mark as wrong" per-song ───────────────────────────────────

    fun isLyricsMarkedWrong(context: Context, songId: Long): Boolean =
        prefs(context).getBoolean(KEY_LYRICS_WRONG_PREFIX + songId, false)

    /**
     * Uses one key per song, built by appending the id to the prefix: song 42 uses
     * lyrics_wrong_42, and songs never marked read as false.
     */
    fun setLyricsMarkedWrong(context: Context, songId: Long, wrong: Boolean) {
        prefs(context).edit().putBoolean(KEY_LYRICS_WRONG_PREFIX + songId, wrong).apply()
    }

    // ── Lyrics pronunciation language ─────────────────────────────────────
    fun getLyricsPronunciationLanguage(context: Context): String =
        prefs(context).getString(KEY_LYRICS_PRONUNCIATION_LANGUAGE, "en") ?: "en"

    /**
     * The code is stored without validation; when it is absent the getter returns en.
     */
    fun setLyricsPronunciationLanguage(context: Context, language: String) {
        prefs(context).edit().putString(KEY_LYRICS_PRONUNCIATION_LANGUAGE, language).apply()
    }

    // ── Shake to skip ─────────────────────────────────────────────────────
    fun isShakeEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHAKE_ENABLED, true)

    fun setShakeEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHAKE_ENABLED, enabled).apply()
    }

    // ── Import / Export ──────────────────────────────────────────────────

    fun exportFullBackupJson(context: Context): String {
        // Each file's full map is wrapped as a nested object, and string sets become JSON arrays,
        // which restorePreferences turns back into sets.
        val root = org.json.JSONObject()
        // 1. AppPrefs
        root.put("music_player_prefs", org.json.JSONObject(prefs(context).all))
        // 2. EqPrefs
        val eqPrefs = context.applicationContext.getSharedPreferences("aura_eq_prefs", Context.MODE_PRIVATE)
        root.put("aura_eq_prefs", org.json.JSONObject(eqPrefs.all))
        // 3. Playlists
        val playlistPrefs = context.applicationContext.getSharedPreferences("aura_playlists", Context.MODE_PRIVATE)
        root.put("aura_playlists", org.json.JSONObject(playlistPrefs.all))
        
        // Pretty-printed with a two-space indent.
        return root.toString(2)
    }

    /**
     * Returns false if the string is not a JSON object or any restore step throws; a malformed
     * string fails in the parser before any file is touched.
     */
    fun importFullBackupJson(context: Context, jsonString: String): Boolean {
        return try {
            val root = org.json.JSONObject(jsonString)
            
            // 1. AppPrefs
            restorePreferences(context, prefs(context), root.optJSONObject("music_player_prefs"))
            // 2. EqPrefs
            val eqPrefs = context.getSharedPreferences("aura_eq_prefs", Context.MODE_PRIVATE)
            // A missing section yields null from optJSONObject, which leaves that file unchanged
            // rather than cleared.
            restorePreferences(context, eqPrefs, root.optJSONObject("aura_eq_prefs"))
            // 3. Playlists
            val playlistPrefs = context.getSharedPreferences("aura_playlists", Context.MODE_PRIVATE)
            restorePreferences(context, playlistPrefs, root.optJSONObject("aura_playlists"))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Replaces the target file's contents with the entries of values in a single edit, so keys
     * absent from the backup are removed.
     */
    private fun restorePreferences(context: Context, target: SharedPreferences, values: org.json.JSONObject?) {
        if (values == null) return
        // The editor applies clear() before its puts when it commits, so all old keys go and only
        // the backup's entries remain.
        val editor = target.edit().clear()
        val keys = values.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // The type follows what the JSON parser produced. Whole numbers come back as Int when
            // they fit and as Long otherwise, and fractional numbers come back as Double and are
            // stored as Float. Values of other types, such as nested objects or JSON null, are
            // skipped.
            when (val value = values.get(key)) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Double -> editor.putFloat(key, value.toFloat())
                is String -> editor.putString(key, value)
                is org.json.JSONArray -> {
                    // Sets are stored as JSONArrays
                    val set = mutableSetOf<String>()
                    for (i in 0 until value.length()) {
                        // Each element is converted with toString(), so non-string elements are
                        // stored as their text.
                        set.add(value.get(i).toString())
                    }
                    editor.putStringSet(key, set)
                }
            }
        }
        // apply() commits the clear and all puts together, in memory at once and to disk in the
        // background.
        editor.apply()
    }
}
