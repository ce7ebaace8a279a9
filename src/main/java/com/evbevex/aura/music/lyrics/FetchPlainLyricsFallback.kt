package com.evbevex.aura.music.lyrics

/** Fallback: fetches plain lyrics via LyricsRepository for the current title and artist. */
internal suspend fun fetchPlainLyricsFallback(activity: LyricsActivity): String? =
    LyricsRepository.fetchFallbackPlainLyrics(activity.currentTitle, activity.currentArtist)
