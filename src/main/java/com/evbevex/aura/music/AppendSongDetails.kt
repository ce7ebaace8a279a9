/*
 * Looks up a song's bitrate and sample rate on an IO thread and appends them as two lines to a
 * TextView, or one unavailable line if reading fails.
 */
package com.evbevex.aura.music

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.widget.TextView
import com.evbevex.aura.music.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.appendSongDetails(textView: TextView, song: Song) {
    val detail = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this@appendSongDetails, Uri.parse(song.uriString))
            // A missing or non-numeric bitrate becomes null; 1411200 shows as 1.4 Mbps and 320000
            // as 320 kbps.
            val bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull()
            // The sample-rate key needs Android 10, so older releases show it as unavailable.
            val sampleRate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)
            } else {
                null
            }
            "\nBitrate: ${bitrate?.let { if (it >= 1_000_000) String.format("%.1f Mbps", it / 1_000_000.0) else "${it / 1000} kbps" } ?: getString(R.string.metadata_unavailable)}" +
            "\nSample rate: ${sampleRate?.let { "$it Hz" } ?: getString(R.string.metadata_unavailable)}"
        } catch (e: Exception) {
            "\n${getString(R.string.metadata_unavailable)}"
        } finally {
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }
    // This runs back in the caller's context, not on the IO thread.
    textView.append(detail)
}
