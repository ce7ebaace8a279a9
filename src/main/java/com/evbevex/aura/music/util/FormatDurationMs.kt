/*
 * Truncates to whole seconds and formats with Locale.US so the digits are always ASCII; for
 * example, 3,725,000 ms gives 1:02:05.
 */
package com.evbevex.aura.music.util

import java.util.Locale

/** Formats a duration as m:ss, or h:mm:ss from one hour on. */
fun formatDurationMs(ms: Long): String {
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = totalSec % 3600 / 60
    val s = totalSec % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}
