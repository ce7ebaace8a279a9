/*
 * Runs the app's background music playback: one ExoPlayer backs a media library session that
 * controllers, the home-screen widget and start intents drive, and a second, standby ExoPlayer
 * plays the next queue item while a crossfade is running. A coroutine loop on the main thread
 * polls the main player every 100 ms. It starts and finishes crossfades and writes both players'
 * volumes as the product of the crossfade fraction, each track's ReplayGain factor and the
 * fade-out multiplier. Browse and set-items requests run on one background thread and read a
 * scanned song list that is reused for 30 seconds. onCreate sets up the sensor listeners, the
 * noisy-audio receiver and the audio effects bound to the main player's audio session, and
 * onDestroy releases them.
 */
package com.evbevex.aura.music.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.evbevex.aura.music.R
import com.evbevex.aura.music.audio.AmplifyProcessor
import com.evbevex.aura.music.audio.AudioSessionHolder
import com.evbevex.aura.music.audio.EqualizerEngine
import com.evbevex.aura.music.audio.ReplayGainReader
import com.evbevex.aura.music.audio.ReverbEngine
import com.evbevex.aura.music.data.MusicScanner
import com.evbevex.aura.music.data.Song
import com.evbevex.aura.music.prefs.AppPrefs
import com.evbevex.aura.music.prefs.PlaylistPrefs
import com.evbevex.aura.music.prefs.PlaystorePrefs
import com.evbevex.aura.music.widget.AuraWidgetProvider
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackService : MediaLibraryService() {
    companion object {
        /**
         * Intent actions and extras read by onStartCommand; the three COMMAND_ strings are the
         * values of EXTRA_WIDGET_COMMAND that handleWidgetCommand matches, and any other value
         * does nothing.
         */
        const val ACTION_FADE_OUT = "com.evbevex.aura.music.ACTION_FADE_OUT"
        const val ACTION_SET_AMPLIFY = "com.evbevex.aura.music.ACTION_SET_AMPLIFY"
        const val EXTRA_AMPLIFY_ENABLED = "extra_amplify_enabled"
        const val EXTRA_AMPLIFY_GAIN = "extra_amplify_gain"
        const val ACTION_WIDGET_COMMAND = "com.evbevex.aura.music.ACTION_WIDGET_COMMAND"
        const val EXTRA_WIDGET_COMMAND = "extra_widget_command"
        const val COMMAND_PLAY_PAUSE = "play_pause"
        const val COMMAND_PREV = "prev"
        const val COMMAND_NEXT = "next"
        /**
         * Media IDs of the browse tree: the root holds two browsable nodes, and each playlist
         * node's ID is PLAYLIST_PREFIX followed by the playlist name, which onGetChildren strips
         * off again to look the playlist up.
         */
        private const val ROOT_ID = "aura_root"
        private const val ALL_SONGS_ID = "aura_all_songs"
        private const val PLAYLISTS_ID = "aura_playlists"

        private const val PLAYLIST_PREFIX = "aura_playlist:"
        /**
         * How long getBrowserSongs reuses a scan before scanning the device again.
         */
        private const val BROWSER_CACHE_TTL_MS = 30_000L
        /**
         * Custom session commands: onConnect offers every one of them to each controller, and
         * onCustomCommand dispatches on these names, reading arguments from the command's Bundle.
         */
        const val CMD_EQ_SET_BAND = "aura.cmd.eq.set_band"
        const val CMD_EQ_SET_ENABLED = "aura.cmd.eq.set_enabled"
        const val CMD_EQ_SET_BASS = "aura.cmd.eq.set_bass"
        const val CMD_EQ_SET_VIRTUALIZER = "aura.cmd.eq.set_virtualizer"
        const val CMD_EQ_SET_LOUDNESS = "aura.cmd.eq.set_loudness"
        const val CMD_EQ_APPLY_PRESET = "aura.cmd.eq.apply_preset"
        const val CMD_TOGGLE_FAVORITE = "aura.cmd.toggle_favorite"
    }

    /**
     * Effect engines attached to the main player's audio session; they are null before onCreate
     * and after onDestroy, so every call on them goes through a safe call.
     */
    private var eqEngine: EqualizerEngine? = null
    private var reverbEngine: ReverbEngine? = null
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var proximitySensor: Sensor? = null
    /**
     * Wall-clock times of the last shake skip and wave skip; each gesture skips at most once per
     * 1500 ms.
     */
    private var lastShakeTime = 0L
    private var lastWaveTime = 0L
    private val sensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
                // Dividing by standard gravity gives each axis in g, so a device at rest has a
                // magnitude near 1.
                val x = event.values[0] / SensorManager.GRAVITY_EARTH
                val y = event.values[1] / SensorManager.GRAVITY_EARTH
                val z = event.values[2] / SensorManager.GRAVITY_EARTH
                val gForce = sqrt(x * x + y * y + z * z)
                // Example: readings of 0, 9.81 and 26.5 m/s² give about 0, 1 and 2.7 g, so the
                // magnitude is about 2.88 and passes the 2.7 threshold. The shake preference is
                // read only after the threshold passes.
                if (gForce > 2.7f && AppPrefs.isShakeEnabled(this@PlaybackService)) {
                    val now = System.currentTimeMillis()
                    if (now - lastShakeTime > 1500) {
                        lastShakeTime = now
                        player?.seekToNextMediaItem()
                    }
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event?.sensor?.type == Sensor.TYPE_PROXIMITY) {
                val distance = event.values[0]
                // Unlike the shake listener, this check reads no preference, so a near reading
                // skips whenever the listener is registered.
                if (distance < 5f) { // Hand near
                    val now = System.currentTimeMillis()
                    if (now - lastWaveTime > 1500) {
                        lastWaveTime = now
                        player?.seekToNextMediaItem()
                    }
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged).
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                player?.pause()
            }
        }
    }

    private var mediaLibrarySession: MediaLibrarySession? = null
    private var player: ExoPlayer? = null
    /**
     * Standby player that plays the next item during a crossfade. It is built without audio-focus
     * handling, so only the main player requests focus.
     */
    private var crossfadePlayer: ExoPlayer? = null
    /**
     * Main.immediate keeps player calls on the main thread. SupervisorJob keeps one failing child,
     * such as a ReplayGain read, from cancelling the crossfade loop.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var crossfadeJob: Job? = null
    private var replayGainJob: Job? = null
    /**
     * Linear volume factor from the current track's ReplayGain, clamped to 0.25..1.5. It is 1 when
     * the feature is off, the item has no URI or no gain was read.
     */
    var replayGainVolume: Float = 1f
        private set
    /**
     * The same factor for the track loaded in the standby player. It is reset to 1 whenever a
     * crossfade ends or is cancelled.
     */
    var crossfadeReplayGainVolume: Float = 1f
        private set
    /**
     * Scale set by startFadeOutAndPause, stepping from 1 to 0. The crossfade loop multiplies it
     * into both players' volumes on each tick.
     */
    private var fadeMultiplier: Float = 1f
    /**
     * Main-player item index whose ending is being crossfaded into the next item, or -1 when none
     * is. It stops a second start for the same item and tells the loop when to hand over.
     */
    private var crossfadeStartedForIndex: Int = -1
    /**
     * The cache is written on browserExecutor and also from the main thread through
     * pushWidgetUpdate, so both fields are volatile. They are written one after the other, not as
     * a pair.
     */
    @Volatile private var browserSongs: List<Song>? = null
    @Volatile private var browserSongsLoadedAtMs: Long = 0L
    /**
     * One thread runs browse and set-items work in order, so those requests never scan the library
     * at the same time.
     */
    private val browserExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    var amplifyProcessor: AmplifyProcessor? = null
        private set

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        sensorManager?.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager?.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)

        // If registration fails, the exception is swallowed and the service runs on without
        // pausing on noisy output.
        try {
            val noisyFilter = android.content.IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            // From API 33 the three-argument form is used, which marks the receiver as not
            // exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(noisyReceiver, noisyFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(noisyReceiver, noisyFilter)
            }
        } catch (e: Exception) {
            // ignore
        }

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // The main player is built with audio-focus handling on, so it pauses and resumes on focus
        // changes, and the session reports this player to controllers.
        val exoPlayer = ExoPlayer.Builder(this, CustomRenderersFactory(this))
            .setAudioAttributes(audioAttributes, true)
            .build()
        // Pauses at the end of every item unless crossfade is off and gapless is on. A crossfade
        // needs the main player to stop at the end so the monitor loop can hand over; without
        // gapless the player's listener plays on. The loop recomputes this every tick from the
        // crossfade duration.
        exoPlayer.setPauseAtEndOfMediaItems(
            !(!AppPrefs.isCrossfadeEnabled(this) && AppPrefs.isGaplessEnabled(this))
        )
        player = exoPlayer

        val standbyPlayer = ExoPlayer.Builder(this, CustomRenderersFactory(this))
            .setAudioAttributes(audioAttributes, false)
            .build()
        crossfadePlayer = standbyPlayer

        // Controllers see only the main player; the standby player is driven entirely by the
        // crossfade loop.
        mediaLibrarySession = MediaLibrarySession.Builder(this, exoPlayer, object : MediaLibrarySession.Callback {
            override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
                // Starts from the default command sets and adds the custom commands, so
                // controllers keep the standard transport controls.
                val connectionResult = super.onConnect(session, controller)
                val availableSessionCommands = connectionResult.availableSessionCommands.buildUpon()
                    .add(SessionCommand(CMD_TOGGLE_FAVORITE, Bundle.EMPTY))
                    .add(SessionCommand(CMD_EQ_SET_BAND, Bundle.EMPTY))
                    .add(SessionCommand(CMD_EQ_SET_ENABLED, Bundle.EMPTY))
                    .add(SessionCommand(CMD_EQ_SET_BASS, Bundle.EMPTY))
                    .add(SessionCommand(CMD_EQ_SET_VIRTUALIZER, Bundle.EMPTY))
                    .add(SessionCommand(CMD_EQ_SET_LOUDNESS, Bundle.EMPTY))
                    .add(SessionCommand(CMD_EQ_APPLY_PRESET, Bundle.EMPTY))
                    .build()
                return MediaSession.ConnectionResult.accept(availableSessionCommands, connectionResult.availablePlayerCommands)
            }

            override fun onCustomCommand(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                customCommand: SessionCommand,
                args: Bundle
            ): ListenableFuture<SessionResult> {
                when (customCommand.customAction) {
                    CMD_TOGGLE_FAVORITE -> {
                        // Toggles the favorite state of the session's current item; the Bundle is
                        // not read, so a controller cannot name another song.
                        val songId = session.player.currentMediaItem?.mediaId
                        if (songId != null) handleFavoriteToggle(songId)
                    }
                    CMD_EQ_SET_BAND -> {
                        // -1 marks a missing band and the call is skipped; a missing level is sent
                        // as 0.
                        val band = args.getInt("band", -1)
                        val level = args.getShort("level", 0)
                        if (band != -1) eqEngine?.set10BandLevel(band, level)
                    }
                    CMD_EQ_SET_ENABLED -> {
                        val enabled = args.getBoolean("enabled", false)
                        eqEngine?.setEnabled(enabled)
                    }
                    CMD_EQ_SET_BASS -> {
                        val strength = args.getShort("strength", 0)
                        eqEngine?.setBassBoost(strength)
                    }
                    CMD_EQ_SET_VIRTUALIZER -> {
                        val strength = args.getShort("strength", 0)
                        eqEngine?.setVirtualizer(strength)
                    }
                    CMD_EQ_SET_LOUDNESS -> {
                        val gain = args.getInt("gain", 0)
                        eqEngine?.setLoudnessGain(gain)
                    }
                    CMD_EQ_APPLY_PRESET -> {
                        val presetName = args.getString("name")
                        if (presetName != null) eqEngine?.applyPreset(presetName)
                    }
                }
                // Success is returned for every command, including unknown actions and ones
                // skipped for missing arguments.
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }

            override fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                params: LibraryParams?
            ): ListenableFuture<LibraryResult<MediaItem>> {
                val root = browsableItem(ROOT_ID, getString(R.string.app_name))
                return Futures.immediateFuture(LibraryResult.ofItem(root, params))
            }

            override fun onGetChildren(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
                // Runs on browserExecutor because getBrowserSongs may do a full scan.
                return Futures.submit(Callable {
                    val songs = getBrowserSongs()
                    val all = when (parentId) {
                        ROOT_ID -> listOf(
                            browsableItem(ALL_SONGS_ID, getString(R.string.all_songs)),
                            browsableItem(PLAYLISTS_ID, getString(R.string.playlists))
                        )
                        ALL_SONGS_ID -> songs.map(::playableItem)
                        PLAYLISTS_ID -> {
                            val names = PlaystorePrefs.getPlaylistNames(this@PlaybackService)
                            names.map { name ->
                                browsableItem("$PLAYLIST_PREFIX$name", name)
                            }
                        }
                        else -> {
                            if (parentId.startsWith(PLAYLIST_PREFIX)) {
                                val playlistName = parentId.removePrefix(PLAYLIST_PREFIX)
                                // The ID set is used only for membership, so the children follow
                                // library scan order, not playlist order, and IDs with no scanned
                                // song are left out.
                                val ids = PlaystorePrefs.getPlaylistSongIds(this@PlaybackService, playlistName).toSet()
                                songs.filter { it.id in ids }.map(::playableItem)
                            } else {
                                emptyList()
                            }
                        }
                    }
                    // Example: 45 items with pageSize 20 give indices 0..19 for page 0, 20..39 for
                    // page 1 and 40..44 for page 2; page 3 clamps both ends to 45 and returns an
                    // empty page.
                    val fromIndex = (page * pageSize).coerceAtMost(all.size)
                    val toIndex = (fromIndex + pageSize).coerceAtMost(all.size)
                    LibraryResult.ofItemList(ImmutableList.copyOf(all.subList(fromIndex, toIndex)), params)
                }, browserExecutor)
            }

            override fun onSetMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>,
                startIndex: Int,
                startPositionMs: Long
            ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
                return Futures.submit(Callable {
                    // Only single-item requests can be widened into the whole library queue.
                    // Anything else, or a single item with no match, falls through to per-item
                    // resolution below.
                    if (mediaItems.size == 1) {
                        val singleItem = mediaItems[0]
                        
                        // 1. Handle a search request
                        if (singleItem.requestMetadata.searchQuery != null) {
                            // Takes the first song, in scan order, whose title or artist contains
                            // the query, ignoring case. The whole library becomes the queue,
                            // starting at that song.
                            val query = singleItem.requestMetadata.searchQuery!!
                            val songs = getBrowserSongs()
                            val matchIndex = songs.indexOfFirst { 
                                it.title.contains(query, ignoreCase = true) || it.artist.contains(query, ignoreCase = true)
                            }
                            if (matchIndex != -1) {
                                return@Callable MediaSession.MediaItemsWithStartPosition(songs.map(::playableItem), matchIndex, startPositionMs)
                            }
                        } else if (singleItem.mediaId.isNotEmpty() && singleItem.localConfiguration == null) {
                            // 2. Handle "Play this song" (Library index matching)
                            val songs = getBrowserSongs()
                            // Song IDs are longs and media IDs are strings, so IDs are compared in
                            // string form.
                            val matchIndex = songs.indexOfFirst { it.id.toString() == singleItem.mediaId }
                            if (matchIndex != -1) {
                                return@Callable MediaSession.MediaItemsWithStartPosition(songs.map(::playableItem), matchIndex, startPositionMs)
                            }
                        }
                    }
                    
                    // 3. Resolve individual items
                    val songs = getBrowserSongs()
                    // Items that have no URI but do have a media ID are swapped for the full
                    // library item. Unknown IDs and items that already have a URI pass through
                    // unchanged.
                    val resolvedItems = mediaItems.map { item ->
                        if (item.localConfiguration == null && item.mediaId.isNotEmpty()) {
                            songs.find { it.id.toString() == item.mediaId }?.let(::playableItem) ?: item
                        } else {
                            item
                        }
                    }
                    // The caller's start index and position are kept, because items here map one
                    // to one.
                    MediaSession.MediaItemsWithStartPosition(resolvedItems, startIndex, startPositionMs)
                }, browserExecutor)
            }
        }).build()
        // Amplification is bound to the main player's audio session only; the standby player gets
        // no effects from this service.
        amplifyProcessor = AmplifyProcessor(exoPlayer.audioSessionId)

        val reverb = ReverbEngine(this)
        reverb.attach(exoPlayer.audioSessionId)
        reverbEngine = reverb

        val eq = EqualizerEngine(this)
        eq.attach(exoPlayer.audioSessionId)

        // Apply per-song EQ for the song that's playing right now (if any).
        exoPlayer.currentMediaItem?.mediaId?.toLongOrNull()?.let { eq.applySongSettings(it) }

        eqEngine = eq
        // Makes the session ID available to other app code; AudioSessionHolder.clear in onDestroy
        // withdraws it.
        AudioSessionHolder.publish(exoPlayer.audioSessionId)
        
        // Returns early when the player has no current item yet, which is the usual case at
        // creation.
        updateNotificationLayout()
        // The job runs until the scope is cancelled in onDestroy.
        crossfadeJob = serviceScope.launch { monitorCrossfade(exoPlayer) }

        exoPlayer.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // A move to any item other than the one being crossfaded, such as a manual skip,
                // stops and empties the standby player.
                if (crossfadeStartedForIndex >= 0 && exoPlayer.currentMediaItemIndex != crossfadeStartedForIndex) {
                    cancelCrossfade()
                }
                // ReplayGain, the widget and the favorite button are refreshed on every
                // transition, including the jump made when a crossfade finishes.
                applyReplayGain(exoPlayer, mediaItem)
                pushWidgetUpdate(mediaItem)
                updateNotificationLayout()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The widget's play state follows isPlaying, so it also updates on buffering
                // stalls and focus pauses.
                pushWidgetUpdate(exoPlayer.currentMediaItem)
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // With gapless off and no crossfade to hand over, the pause at the end of an item
                // is only a break between songs: the queue plays on.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && AppPrefs.getCrossfadeDuration(this@PlaybackService) <= 0) exoPlayer.play()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors are only logged; the player is not prepared again here.
                android.util.Log.e("PlaybackService", "Playback failed: ${error.errorCodeName}", error)
            }
        })
    }

    fun setAmplifyEnabled(enabled: Boolean) {
        amplifyProcessor?.setEnabled(enabled)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_FADE_OUT -> startFadeOutAndPause()
            ACTION_SET_AMPLIFY -> {
                // A missing gain extra reads as -1, which leaves extraGainMillibels unchanged. The
                // enabled flag is still applied, and a missing flag means off.
                val enabled = intent?.getBooleanExtra(EXTRA_AMPLIFY_ENABLED, false) ?: false
                val gain = intent?.getIntExtra(EXTRA_AMPLIFY_GAIN, -1) ?: -1
                if (gain >= 0) amplifyProcessor?.extraGainMillibels = gain
                setAmplifyEnabled(enabled)
            }
            ACTION_WIDGET_COMMAND -> {
                val command = intent?.getStringExtra(EXTRA_WIDGET_COMMAND)
                handleWidgetCommand(command)
            }
        }
        // Delegates so the base service's start handling and return value are kept.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Example: 11 steps set the multiplier to 1.0, 0.9 … 0.0, 120 ms apart, about 1.3 s in all.
     * The loop's 100 ms ticks carry each step into the volumes, and the multiplier is restored to
     * 1 after the pause. Nothing happens if the player is not playing.
     */
    private fun startFadeOutAndPause() {
        serviceScope.launch {
            try {
                val p = player ?: return@launch
                if (!p.isPlaying) return@launch
                repeat(11) { step ->
                    fadeMultiplier = (10 - step) / 10f
                    delay(120)
                }
                p.pause()
                fadeMultiplier = 1f
            } catch (_: Exception) {
                fadeMultiplier = 1f
                player?.pause()
            }
        }
    }

    private fun handleWidgetCommand(command: String?) {
        // The commands are ignored before the player exists or after it is cleared.
        val p = player ?: return
        when (command) {
            COMMAND_PLAY_PAUSE -> {
                if (p.isPlaying) p.pause() else p.play()
            }
            // seekToPrevious and seekToNext follow the Player's own rules, so previous may restart
            // the current item instead of moving back.
            COMMAND_PREV -> p.seekToPrevious()
            COMMAND_NEXT -> p.seekToNext()
        }
    }

    private suspend fun monitorCrossfade(exoPlayer: ExoPlayer) {
        while (true) {
            // Preferences are read on every tick, so a changed crossfade or gapless setting takes
            // effect within about 100 ms.
            val crossfadeSec = AppPrefs.getCrossfadeDuration(this)
            val durationMs = exoPlayer.duration
            exoPlayer.setPauseAtEndOfMediaItems(crossfadeSec > 0 || !AppPrefs.isGaplessEnabled(this))

            // Hand-over happens once a crossfade was started for the current item and its position
            // has reached the duration. While crossfading, the main player pauses there instead of
            // advancing.
            if (crossfadeSec > 0 && durationMs > 0 && exoPlayer.currentMediaItemIndex == crossfadeStartedForIndex && exoPlayer.currentPosition >= durationMs) {
                finishNextTrackCrossfade(exoPlayer)
            }

            // duration is negative while unknown, so every use of remainingMs below also requires
            // durationMs > 0.
            val remainingMs = durationMs - exoPlayer.currentPosition
            val crossfadeMs = crossfadeSec * 1000L
            // Example: a 5 s crossfade with 2000 ms left gives 0.4 for the main player and 1 − 0.4
            // = 0.6 for the standby player; outside the last 5 s the main factor is 1.
            val fadeStartedVolume = if (crossfadeSec > 0 && exoPlayer.isPlaying && durationMs > 0) {
                if (remainingMs in 1..crossfadeMs) {
                    // Called on every tick inside the window; it returns at once after the first
                    // start for this item.
                    startNextTrackCrossfade(exoPlayer, crossfadeMs, remainingMs)
                }
                if (remainingMs in 1..crossfadeMs) {
                    (remainingMs / crossfadeMs.toFloat()).coerceIn(0f, 1f)
                } else {
                    1f
                }
            } else {
                1f
            }
            val standbyPlayer = crossfadePlayer
            // While a crossfade is active, the standby player mirrors the main player's playing
            // state, so pausing mid-fade pauses both.
            if (crossfadeStartedForIndex >= 0) {
                when {
                    exoPlayer.isPlaying && standbyPlayer?.isPlaying == false -> standbyPlayer.play()
                    !exoPlayer.isPlaying -> standbyPlayer?.pause()
                }
            }
            // Example: fraction 0.4, ReplayGain 0.8 and fade 1 give a main volume of 0.32.
            exoPlayer.volume = (fadeStartedVolume * replayGainVolume * fadeMultiplier).coerceIn(0f, 1.5f)
            // The standby player is audible only while the crossfade belongs to the current item;
            // at all other times it is held at 0.
            standbyPlayer?.volume = if (
                crossfadeSec > 0 &&
                durationMs > 0 &&
                exoPlayer.currentMediaItemIndex == crossfadeStartedForIndex
            ) {
                ((1f - fadeStartedVolume) * crossfadeReplayGainVolume * fadeMultiplier).coerceIn(0f, 1.5f)
            } else {
                0f
            }
            delay(100)
        }
    }

    /**
     * Loads the next queue item into the standby player muted and marks the current index. From
     * then on the loop raises the standby volume as the main volume falls.
     */
    private fun startNextTrackCrossfade(
        exoPlayer: ExoPlayer,
        crossfadeMs: Long,
        remainingMs: Long
    ) {
        val nextIndex = exoPlayer.currentMediaItemIndex + 1
        // The last item in the queue never crossfades, and a crossfade already started for this
        // index is not restarted.
        if (nextIndex >= exoPlayer.mediaItemCount || crossfadeStartedForIndex == exoPlayer.currentMediaItemIndex) return

        crossfadePlayer?.apply {
            // The standby player gets the next queue item directly, so both players hold the same
            // item until the hand-over.
            setMediaItem(exoPlayer.getMediaItemAt(nextIndex))
            prepare()
            volume = 0f
            play()
            // Until this read finishes, the standby player uses the previous
            // crossfadeReplayGainVolume, which is 1 after a cancel or finish. The player itself is
            // only read on the main thread.
            val nextUri = exoPlayer.getMediaItemAt(nextIndex).localConfiguration?.uri
            serviceScope.launch(Dispatchers.IO) {
                val gainDb = nextUri?.let { ReplayGainReader.readTrackGainDb(this@PlaybackService, it) }
                withContext(Dispatchers.Main) {
                    crossfadeReplayGainVolume = if (gainDb == null || !AppPrefs.isReplayGainEnabled(this@PlaybackService)) {
                        1f
                    } else {
                        // Decibels to a linear factor, 10^(dB/20): −6 dB gives about 0.50, +6 dB
                        // gives about 2.0 and is clamped to 1.5, and −20 dB gives 0.1 and is
                        // raised to 0.25.
                        10.0.pow(gainDb / 20.0).toFloat().coerceIn(0.25f, 1.5f)
                    }
                }
            }
            // Marked at once, before the gain read finishes, so the next tick does not start a
            // second crossfade.
            crossfadeStartedForIndex = exoPlayer.currentMediaItemIndex
        }
    }

    /**
     * Ends a crossfade by moving the main player to the next item at the position the standby
     * player had reached, so listening continues from there on the main player.
     */
    private fun finishNextTrackCrossfade(exoPlayer: ExoPlayer) {
        val standbyPlayer = crossfadePlayer ?: return
        // The position is read before stop, which would reset it.
        val startPositionMs = standbyPlayer.currentPosition
        standbyPlayer.pause()
        standbyPlayer.stop()
        standbyPlayer.clearMediaItems()
        exoPlayer.seekToNextMediaItem()
        exoPlayer.seekTo(exoPlayer.currentMediaItemIndex, startPositionMs)
        exoPlayer.play()
        // The crossfade fraction is left out here; volume goes straight to the track's gain and
        // fade level, and the next tick recomputes it. This sets the previous track's ReplayGain
        // factor, and the new track's factor arrives when applyReplayGain's read completes.
        exoPlayer.volume = (replayGainVolume * fadeMultiplier).coerceIn(0f, 1.5f)
        crossfadeReplayGainVolume = 1f
        crossfadeStartedForIndex = -1
    }

    /**
     * Returns the standby player to an empty, silent state and clears the crossfade marker;
     * calling it with no crossfade running leaves the same state.
     */
    private fun cancelCrossfade() {
        crossfadePlayer?.pause()
        crossfadePlayer?.stop()
        crossfadePlayer?.clearMediaItems()
        crossfadePlayer?.volume = 0f
        crossfadeReplayGainVolume = 1f
        crossfadeStartedForIndex = -1
    }

    private fun applyReplayGain(exoPlayer: ExoPlayer, mediaItem: MediaItem?) {
        // A read still running for an earlier track must not set its gain on this one.
        replayGainJob?.cancel()
        // Re-arm per-song equalizer settings whenever the current track changes.
        mediaItem?.mediaId?.toLongOrNull()?.let { eqEngine?.applySongSettings(it) }

        // With ReplayGain off the factor resets to 1 at once and no tag is read.
        if (!AppPrefs.isReplayGainEnabled(this)) {
            replayGainVolume = 1f
            return
        }

        val uri = mediaItem?.localConfiguration?.uri ?: run {
            replayGainVolume = 1f
            return
        }

        // The job is kept so the next transition can cancel this read before it applies its gain.
        replayGainJob = serviceScope.launch(Dispatchers.IO) {
            val gainDb = ReplayGainReader.readTrackGainDb(this@PlaybackService, uri)
            withContext(Dispatchers.Main) {
                // A null result, meaning no gain was read, gives unity volume.
                replayGainVolume = if (gainDb == null) 1f else {
                    10.0.pow(gainDb / 20.0).toFloat().coerceIn(0.25f, 1.5f)
                }
            }
        }
    }

    /**
     * Returns the cached list when it is younger than 30 s and otherwise scans again. Example: a
     * scan at t = 0 is reused at t = 29 s and replaced at t = 30 s. Callers on different threads
     * may each scan when the cache is stale.
     */
    private fun getBrowserSongs(): List<Song> {
        val nowMs = System.currentTimeMillis()
        val cached = browserSongs
        if (cached != null && nowMs - browserSongsLoadedAtMs < BROWSER_CACHE_TTL_MS) {
            return cached
        }
        return MusicScanner.scan(this).also {
            browserSongs = it
            browserSongsLoadedAtMs = nowMs
        }
    }

    /**
     * Folder-like node: it can be browsed but not played.
     */
    private fun browsableItem(id: String, title: String): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()

    /**
     * The song ID becomes the media ID that onSetMediaItems and the favorite command read back. A
     * song with no album art gets the app logo as a resource URI.
     */
    private fun playableItem(song: Song): MediaItem =
        MediaItem.Builder()
            .setMediaId(song.id.toString())
            .setUri(song.uriString)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(song.title)
                    .setArtist(song.artist)
                    .setAlbumTitle(song.album)
                    .setArtworkUri(
                        if (song.albumArtUri.isNullOrEmpty())
                            Uri.parse("android.resource://${packageName}/${R.drawable.aura_logo}")
                        else
                            Uri.parse(song.albumArtUri)
                    )
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .build()
            )
            .build()

    private fun pushWidgetUpdate(mediaItem: MediaItem?) {
        // A null item leaves the widget as it is.
        if (mediaItem == null) return
        val metadata = mediaItem.mediaMetadata
        val title = metadata.title?.toString() ?: getString(R.string.widget_title)
        val subtitle = metadata.artist?.toString() ?: getString(R.string.widget_subtitle)
        val isPlaying = player?.isPlaying == true
        // playableItem always sets artwork, so this lookup only runs for items built elsewhere. It
        // may scan the library on the calling thread when the cache is stale.
        val art = metadata.artworkUri ?: run {
            val songId = mediaItem.mediaId.toLongOrNull() ?: return@run null
            getBrowserSongs().firstOrNull { it.id == songId }?.albumArtUri?.let(Uri::parse)
        }
        AuraWidgetProvider.updateAllWidgets(this, title, subtitle, isPlaying, art)
    }

    /**
     * Every controller gets the same session, which is null after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        return mediaLibrarySession
    }

    private fun handleFavoriteToggle(mediaId: String) {
        // Non-numeric media IDs, such as browse-node IDs, are ignored.
        val songId = mediaId.toLongOrNull() ?: return
        serviceScope.launch {
            withContext(Dispatchers.IO) {
                PlaylistPrefs.toggleFavorite(this@PlaybackService, songId)
            }
            // Runs after the write completes, so the heart icon shows the new state.
            updateNotificationLayout()
        }
    }

    /**
     * Shows a favorite button whose heart is filled or outlined from the stored favorites. It does
     * nothing without a session, a current item or a numeric media ID.
     */
    private fun updateNotificationLayout() {
        val session = mediaLibrarySession ?: return
        val mediaItem = session.player.currentMediaItem ?: return
        val songId = mediaItem.mediaId.toLongOrNull() ?: return
        
        serviceScope.launch {
            val isFavorite = withContext(Dispatchers.IO) {
                PlaylistPrefs.getFavoriteIds(this@PlaybackService).contains(songId)
            }
                // The preference read runs on IO, and the layout is set back on the main thread.
                val iconRes = if (isFavorite) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline
                val customLayout = ImmutableList.of(
                    CommandButton.Builder()
                        .setDisplayName("Favorite")
                        .setSessionCommand(SessionCommand(CMD_TOGGLE_FAVORITE, Bundle.EMPTY))
                        .setIconResId(iconRes)
                        .build()
                )
                session.setCustomLayout(customLayout)
            }
    }


    /**
     * Sensors and the receiver are released first. The scope is then cancelled, which stops the
     * crossfade loop before the players it writes to are released.
     */
    override fun onDestroy() {
        sensorManager?.unregisterListener(sensorEventListener)
        sensorManager?.unregisterListener(proximityListener)
        try { unregisterReceiver(noisyReceiver) } catch (e: Exception) {}
        
        serviceScope.cancel()
        crossfadeJob?.cancel()
        // Queued browse work is dropped; a callable already running may still finish its scan.
        browserExecutor.shutdownNow()
        browserSongs = null
        amplifyProcessor?.release()
        reverbEngine?.release(); reverbEngine = null
        eqEngine?.release(); eqEngine = null
        AudioSessionHolder.clear()
        // Both players are released before the session that wraps the main player.
        mediaLibrarySession?.apply {
            crossfadePlayer?.release()
            player.release()
            release()
        }
        mediaLibrarySession = null
        super.onDestroy()
    }
}
