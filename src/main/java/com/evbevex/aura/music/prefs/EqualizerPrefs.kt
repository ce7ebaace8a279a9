/*
 * Keeps equalizer settings in one private SharedPreferences file: global switches and strengths,
 * ten band levels, per-song band overrides, and named custom presets. The ten bands are stored
 * under separate indexed keys, while custom presets and per-song levels are each stored as a whole
 * JSON document that is read, changed and written back on every update. A per-song override needs
 * two separately written pieces of state, a string set of linked song ids and a JSON object
 * mapping each id to its level array, and getSongSetting returns levels only when both hold the
 * song. Export and import move the custom presets and current band levels as one JSON document.
 */
package com.evbevex.aura.music.prefs

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object EqualizerPrefs {
    private const val PREFS_NAME = "aura_eq_prefs"
    private const val KEY_ENABLED = "eq_enabled"
    private const val KEY_BASS_BOOST = "eq_bass_boost"
    private const val KEY_VIRTUALIZER = "eq_virtualizer"
    private const val KEY_LOUDNESS_ENABLED = "eq_loudness_enabled"
    private const val KEY_LOUDNESS_GAIN = "eq_loudness_gain"
    private const val KEY_10BAND_PREFIX = "eq_10band_"
    private const val KEY_PER_SONG_LINKED = "eq_per_song_linked"
    private const val KEY_PER_SONG_SETTINGS = "eq_per_song"
    private const val KEY_CUSTOM_PRESETS = "eq_custom_presets"

    /**
     * Every read and write in this object goes through here, so all keys share one file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Global EQ state
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)
    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * The value is stored as an Int and narrowed back to Short; with nothing stored it reads as 0.
     */
    fun getBassBoost(context: Context): Short = prefs(context).getInt(KEY_BASS_BOOST, 0).toShort()
    fun setBassBoost(context: Context, strength: Short) {
        prefs(context).edit().putInt(KEY_BASS_BOOST, strength.toInt()).apply()
    }

    fun getVirtualizer(context: Context): Short = prefs(context).getInt(KEY_VIRTUALIZER, 0).toShort()
    fun setVirtualizer(context: Context, strength: Short) {
        prefs(context).edit().putInt(KEY_VIRTUALIZER, strength.toInt()).apply()
    }

    fun isLoudnessEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_LOUDNESS_ENABLED, false)
    fun setLoudnessEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LOUDNESS_ENABLED, enabled).apply()
    }

    fun getLoudnessGain(context: Context): Int = prefs(context).getInt(KEY_LOUDNESS_GAIN, 0)
    fun setLoudnessGain(context: Context, gainMb: Int) {
        prefs(context).edit().putInt(KEY_LOUDNESS_GAIN, gainMb).apply()
    }

    // 10-Band specific
    fun get10BandLevels(context: Context): ShortArray {
        val prefs = prefs(context)
        // Always returns ten levels, and a band with no stored key reads as 0, so a fresh install
        // gives ten zeros.
        return ShortArray(10) { i -> prefs.getInt(KEY_10BAND_PREFIX + i, 0).toShort() }
    }

    fun saveAll10BandLevels(context: Context, levels: ShortArray) {
        val editor = prefs(context).edit()
        // An array shorter than ten leaves the higher bands at their earlier values, and entries
        // past index 9 are written under keys that get10BandLevels never reads.
        levels.forEachIndexed { i, level -> editor.putInt(KEY_10BAND_PREFIX + i, level.toInt()) }
        editor.apply()
    }

    // Per-song overrides
    fun isSongLinked(context: Context, songId: Long): Boolean {
        // The null fallback keeps this a plain membership test even when nothing has been stored.
        val set = prefs(context).getStringSet(KEY_PER_SONG_LINKED, emptySet()) ?: emptySet()
        return set.contains(songId.toString())
    }

    fun setSongLinked(context: Context, songId: Long, linked: Boolean, levels: ShortArray? = null) {
        // Works on a mutable copy rather than changing the set returned by getStringSet in place.
        val set = prefs(context).getStringSet(KEY_PER_SONG_LINKED, emptySet())?.toMutableSet() ?: mutableSetOf()
        if (linked) {
            set.add(songId.toString())
            // Store the given levels for this song if provided
            if (levels != null) {
                // The levels are committed in their own edit, before the linked-id set. Unlinking
                // leaves a stored array in place, so linking the song again with levels null
                // brings the old array back.
                val perSong = getPerSongSettings(context)
                perSong.put(songId.toString(), JSONArray().apply { levels.forEach { put(it.toInt()) } })
                prefs(context).edit().putString(KEY_PER_SONG_SETTINGS, perSong.toString()).apply()
            }
        } else {
            set.remove(songId.toString())
        }
        prefs(context).edit().putStringSet(KEY_PER_SONG_LINKED, set).apply()
    }

    fun getSongSetting(context: Context, songId: Long): ShortArray? {
        if (!isSongLinked(context, songId)) return null
        val perSong = getPerSongSettings(context)
        if (!perSong.has(songId.toString())) return null
        val arr = perSong.getJSONArray(songId.toString())
        // Pads to ten entries: a stored [3, -2] yields 3, -2 and eight zeros.
        return ShortArray(10) { i -> if (i < arr.length()) arr.getInt(i).toShort() else 0 }
    }

    private fun getPerSongSettings(context: Context): JSONObject {
        val json = prefs(context).getString(KEY_PER_SONG_SETTINGS, "{}") ?: "{}"
        return try {
            // Text that is not valid JSON falls back to an empty object, so the next write
            // replaces it.
            JSONObject(json)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    // User-defined Presets
    fun saveCustomPreset(context: Context, name: String, levels: ShortArray) {
        val presets = getCustomPresets(context)
        val array = JSONArray().apply { levels.forEach { put(it.toInt()) } }
        // A preset with the same name is replaced.
        presets.put(name, array)
        prefs(context).edit().putString(KEY_CUSTOM_PRESETS, presets.toString()).apply()
    }

    /**
     * Each call parses a fresh object, so changes to it are not saved unless written back.
     */
    fun getCustomPresets(context: Context): JSONObject {
        val json = prefs(context).getString(KEY_CUSTOM_PRESETS, "{}") ?: "{}"
        return try {
            JSONObject(json)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    fun deleteCustomPreset(context: Context, name: String) {
        val presets = getCustomPresets(context)
        // Removing a name that is not present changes nothing, but the map is still rewritten.
        presets.remove(name)
        prefs(context).edit().putString(KEY_CUSTOM_PRESETS, presets.toString()).apply()
    }

    // JSON Preset Import / Export
    @Throws(JSONException::class)
    fun exportPresetsJson(context: Context): String {
        val root = JSONObject()
        root.put("custom_presets", getCustomPresets(context))
        
        val currentLevels = get10BandLevels(context)
        root.put("current_levels", JSONArray().apply { currentLevels.forEach { put(it.toInt()) } })
        
        // Indents nested values by two spaces.
        return root.toString(2) // Pretty JSON string
    }

    fun importPresetsJson(context: Context, jsonString: String): Boolean {
        // Returns false on any parse or type error. Each section is saved as soon as it is read,
        // so an error in current_levels comes after the custom presets have already been replaced.
        return try {
            val root = JSONObject(jsonString)
            
            // 1. Import custom presets
            if (root.has("custom_presets")) {
                val customPresetsObj = root.getJSONObject("custom_presets")
                // Replaces the whole preset map instead of merging into it.
                prefs(context).edit().putString(KEY_CUSTOM_PRESETS, customPresetsObj.toString()).apply()
            }
            
            // 2. Import current levels
            if (root.has("current_levels")) {
                val levelsArr = root.getJSONArray("current_levels")
                // With four entries, only bands 0 to 3 are written and bands 4 to 9 keep their
                // stored values.
                val count = minOf(10, levelsArr.length())
                val levels = ShortArray(count) { i -> levelsArr.getInt(i).toShort() }
                saveAll10BandLevels(context, levels)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
