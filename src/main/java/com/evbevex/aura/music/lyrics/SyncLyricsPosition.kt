/*
 * Polls every 100 ms until its coroutine is cancelled, feeding the offset playback position to the
 * adapter.
 */
package com.evbevex.aura.music.lyrics

import kotlinx.coroutines.delay

internal suspend fun syncLyricsPosition(activity: LyricsActivity) {
    while (true) {
        activity.controller?.let { ctrl ->
            // Always call setPlaybackPosition; it reports whether the active line changed.
            if (activity.adapter.setPlaybackPosition(ctrl.currentPosition + LyricsActivity.LYRICS_OFFSET_MS)) {
                // Scrolls only when the active line changed; otherwise the current line is just
                // re-centred.
                activity.scrollToActiveLine()
            } else {
                activity.centerActiveLine()
            }
        }
        delay(100)
    }
}
