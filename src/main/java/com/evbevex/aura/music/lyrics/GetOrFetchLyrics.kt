package com.evbevex.aura.music.lyrics

/** Resolves lyrics for the given song through LyricsRepository. */
internal suspend fun getOrFetchLyrics(activity: LyricsActivity, songId: Long, title: String, artist: String, durationMs: Long, forceRefresh: Boolean = false) =
    LyricsRepository.getOrFetch(activity, songId, title, artist, durationMs, forceRefresh)
