/*
 * Keeps the lyrics screen in step with the media controller by reacting to player callbacks.
 * Play/pause changes and position jumps push the position plus LyricsActivity.LYRICS_OFFSET_MS
 * into the adapter so the highlighted line matches playback. A track change looks up the new
 * song's metadata on the IO dispatcher, then on the main thread replaces the activity's song
 * fields, texts and artwork and reloads lyrics.
 */
package com.evbevex.aura.music.lyrics

import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.evbevex.aura.music.R
import com.evbevex.aura.music.prefs.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PlayerListener(private val activity: LyricsActivity, private val controller: MediaController) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Refreshes the highlight and swaps the play/pause icon to match the new state.
        activity.adapter.setPlaybackPosition(controller.currentPosition + LyricsActivity.LYRICS_OFFSET_MS)
        activity.findViewById<ImageButton>(R.id.btnLyricsPlayPause).setImageResource(if (isPlaying) R.drawable.ic_pause_white else R.drawable.ic_play_white)
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        // Uses newPosition, so after a seek the line at the destination is highlighted and
        // scrolled to.
        activity.adapter.setPlaybackPosition(newPosition.positionMs + LyricsActivity.LYRICS_OFFSET_MS)
        activity.scrollToActiveLine()
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Missing or non-numeric media ids leave the screen unchanged.
        val newId = mediaItem?.mediaId?.toLongOrNull() ?: return
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val metadata = activity.querySongMetadata(newId)
            withContext(Dispatchers.Main) {
                // When no metadata is found, the previous song's state and lyrics stay shown.
                if (metadata != null) {
                    activity.songId = newId
                    activity.currentTitle = metadata.title
                    activity.currentArtist = metadata.artist
                    activity.currentDuration = metadata.duration
                    // Must follow the songId assignment so the flag is read for the new song.
                    activity.lyricsMarkedWrong = AppPrefs.isLyricsMarkedWrong(activity, activity.songId)
                    activity.updateCorrectnessIndicator()
                    activity.findViewById<TextView>(R.id.txtLyricsTitle).text = activity.currentTitle
                    activity.findViewById<TextView>(R.id.txtLyricsArtist).text = activity.currentArtist
                    activity.findViewById<TextView>(R.id.txtMiniTitle).text = activity.currentTitle
                    activity.findViewById<TextView>(R.id.txtMiniArtist).text = activity.currentArtist
                    activity.loadArtwork(metadata.artUri)
                    // Re-run the lyrics fetch for the new track.
                    activity.loadLyrics()
                }
            }
        }
    }
}
