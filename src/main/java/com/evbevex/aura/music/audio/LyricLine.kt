package com.evbevex.aura.music.audio

/** Single timestamped lyric line. */
data class LyricLine(val timeMs: Long, val text: String)
