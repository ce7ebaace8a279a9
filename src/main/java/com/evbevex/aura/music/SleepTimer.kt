/*
 * Runs the sleep timer's choices from a dialog: a timed stop with a fade, a custom number of
 * minutes, stopping after the current track, or cancelling. A timed stop lowers the music stream
 * on each tick from the view model, asks PlaybackService to fade and pause, and then puts the
 * stream volume back. Stopping after the track builds a MediaController of its own and pauses it
 * on the next automatic or repeat transition. Both modes keep their state in the file-level
 * variables, so cancelling undoes both.
 */
package com.evbevex.aura.music

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evbevex.aura.music.playback.PlaybackService
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.roundToInt

/** The service's own fade-out before its pause (11 steps of 120 ms) ends within this. */
private const val SERVICE_FADE_MS = 1_500L
/**
 * Indexes 0 to 2 match the first three dialog labels, so a tap on item i starts TIMER_MINUTES[i]
 * minutes.
 */
private val TIMER_MINUTES = intArrayOf(15, 30, 60)

/** Stream volume when the sleep fade began, given back once the player is paused; -1 when none. */
private var volumeBeforeFade = -1
/** A controller of its own, so "stop after this track" holds while the screen is stopped. */
private var stopAfterFuture: ListenableFuture<MediaController>? = null

/**
 * Labels are built in the order the click handler's indexes expect: 0 to 2 are presets, 3 is
 * custom, 4 is stop-after-track and 5 is cancel.
 */
internal fun MainActivity.showSleepTimerDialog() {
    val labels = listOf(
        R.string.timer_minutes_15, R.string.timer_minutes_30, R.string.timer_minutes_60,
        R.string.timer_minutes_custom, R.string.stop_after_current_track, R.string.cancel_timer,
    ).map(::getString).toTypedArray()
    AlertDialog.Builder(this)
        .setTitle(R.string.set_sleep_timer)
        .setItems(labels) { _, i ->
            when (i) {
                in TIMER_MINUTES.indices -> startSleepTimer(TIMER_MINUTES[i])
                3 -> askTimerMinutes()
                4 -> stopAfterCurrentTrack()
                else -> cancelSleepTimer()
            }
        }
        .show()
}

/** An empty or non-numeric entry keeps the dialog open. */
private fun MainActivity.askTimerMinutes() {
    val input = EditText(this).apply {
        hint = getString(R.string.timer_custom_prompt)
        inputType = InputType.TYPE_CLASS_NUMBER
    }
    val dialog = AlertDialog.Builder(this)
        .setTitle(R.string.sleep_timer)
        .setView(input)
        .setPositiveButton(R.string.ok, null)
        .setNegativeButton(R.string.cancel, null)
        .show()
    // The positive button gets its listener only after show(), because getButton returns the
    // button only then; a click handled here does not dismiss the dialog on its own.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // toIntOrNull also gives null for digits that overflow Int, such as "99999999999", so such
        // an entry keeps the dialog open too.
        val minutes = input.text.toString().trim().toIntOrNull()
        if (minutes == null) {
            input.error = getString(R.string.timer_custom_prompt)
        } else {
            dialog.dismiss()
            startSleepTimer(minutes)
        }
    }
}

/**
 * The fade lowers the music stream (the player's own volume is set by the service every tick), then
 * the service pauses; the callbacks hold the application only, so the timer outlives this screen.
 */
private fun MainActivity.startSleepTimer(minutes: Int) {
    val app = applicationContext
    val audio = app.getSystemService(AudioManager::class.java)
    // Undoing an earlier fade first clears the saved level, so this timer records a fresh starting
    // volume.
    restoreVolume(audio)
    // The first tick saves the stream volume, and each tick sets it to that saved level times the
    // level passed in: a saved 10 at level 0.3 gives 3, with flag 0 so no volume UI shows.
    viewModel.startSleepTimer(minutes, { level ->
        if (volumeBeforeFade < 0) volumeBeforeFade = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (volumeBeforeFade * level).roundToInt(), 0)
    }) {
        // With nothing playing the service may not be running, and there is nothing to pause.
        runCatching { app.startService(Intent(app, PlaybackService::class.java).setAction(PlaybackService.ACTION_FADE_OUT)) }
        // The saved volume comes back only after the service's own fade and pause have finished,
        // so the music does not jump back to full loudness just before it pauses.
        Handler(Looper.getMainLooper()).postDelayed({ restoreVolume(audio) }, SERVICE_FADE_MS)
        Toast.makeText(app, R.string.sleep_timer_finished, Toast.LENGTH_LONG).show()
    }
    Toast.makeText(this, getString(R.string.timer_set, minutes), Toast.LENGTH_SHORT).show()
}

/**
 * A value of -1 means nothing is saved, so extra calls do nothing.
 */
private fun restoreVolume(audio: AudioManager) {
    if (volumeBeforeFade < 0) return
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeFade, 0)
    volumeBeforeFade = -1
}

/**
 * Releases the controller or the build still pending and forgets it, so a later stop-after request
 * starts from nothing.
 */
private fun releaseStopAfter() {
    stopAfterFuture?.let(MediaController::releaseFuture)
    stopAfterFuture = null
}

/**
 * Cancelling also ends a pending stop-after-track, and not only the timed stop.
 */
private fun MainActivity.cancelSleepTimer() {
    viewModel.cancelSleepTimer()
    restoreVolume(getSystemService(AudioManager::class.java))
    releaseStopAfter()
}

/** Pauses when the playing song ends on its own (the next one starts, or repeat-one begins again). */
private fun MainActivity.stopAfterCurrentTrack() {
    val app = applicationContext
    // Only one stop-after controller may live at a time, or two listeners would each pause and
    // release.
    releaseStopAfter()
    val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
    stopAfterFuture = future
    future.addListener({
        // If the controller cannot be built, stop-after mode quietly does nothing.
        val c = runCatching { future.get() }.getOrNull() ?: return@addListener
        c.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Skips, seeks and queue changes by the user are other transition reasons, so they
                // do not pause.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && reason != Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) return
                c.pause()
                // The identity check keeps a callback from an older controller from releasing a
                // newer request.
                if (stopAfterFuture === future) releaseStopAfter()
            }

            override fun onPlaybackStateChanged(state: Int) {
                // The queue ran out: playback has stopped already.
                if (state == Player.STATE_ENDED && stopAfterFuture === future) releaseStopAfter()
            }
        })
    }, ContextCompat.getMainExecutor(app))
    Toast.makeText(this, R.string.stopping_after_track, Toast.LENGTH_SHORT).show()
}
