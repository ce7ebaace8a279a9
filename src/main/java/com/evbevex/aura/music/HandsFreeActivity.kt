/*
 * Runs a hands-free music screen: it connects to the playback service through a Media3 controller,
 * mirrors track, progress, shuffle, repeat and favorite state, and takes spoken commands. Voice
 * control runs in two stages. Once the microphone is allowed, an offline Vosk model is unpacked
 * and a single worker thread reads microphone audio, listening for the wake word. On a hit the
 * wake listener tears itself down and, 400 ms later, the platform SpeechRecognizer takes one
 * command with the volume ducked. It then restores the volume and goes back to wake-word
 * listening. onDestroy undoes timers, recorders, models, volume and controller in a fixed order.
 */
package com.evbevex.aura.music

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.bumptech.glide.Glide
import com.evbevex.aura.music.databinding.ActivityHandsFreeBinding
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.PlaylistPrefs
import com.evbevex.aura.music.util.formatDurationMs
import com.google.common.util.concurrent.MoreExecutors

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.StorageService

class HandsFreeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHandsFreeBinding
    /**
     * Null until connectController's future completes; every use goes through ?. so taps before
     * the connection do nothing.
     */
    private var controller: MediaController? = null
    /**
     * Kept so onDestroy can remove the self-reposting progress tick.
     */
    private var progressSyncJob: Runnable? = null
    /**
     * Main-looper handler shared by the progress tick and the delayed hand-off to startListening;
     * onDestroy clears all its messages at once.
     */
    private val voiceHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed favorite lookup from cancelling the others, and
     * Dispatchers.Main lets the results touch views directly.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Loaded once and reused for every wake-word restart; only onDestroy closes it.
     */
    private var voskModel: Model? = null
    /**
     * Holds the recognizer for the command in progress; each new one destroys the previous one
     * first.
     */
    private var recognizer: SpeechRecognizer? = null
    private var micPulseSet: AnimatorSet? = null
    /**
     * True while the thumb is dragged, so the progress tick does not overwrite it.
     */
    private var isUserSeeking = false
    /**
     * The wake recognizer, recorder and executor below are created together in
     * startWakeWordListener and freed together in stopWakeWordListener.
     */
    private var wakeRecognizer: Recognizer? = null
    private var wakeAudioRecord: AudioRecord? = null
    private var wakeExecutor: ExecutorService? = null
    /**
     * Guards against a second start, and is the worker loop's condition; stopWakeWordListener
     * clears it first so the loop exits.
     */
    private var wakeWordEnabled = false
    /**
     * Stops a second unpack from starting while one is still running.
     */
    private var wakeWordModelLoading = false
    /**
     * Ducking and restoring each happen once. A second startListening while still ducked keeps the
     * saved volume instead of overwriting it with 0.2.
     */
    private var voiceVolumeDucked = false
    private var volumeBeforeVoice = 1f

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires. A denial only changes the hint, and no voice control
     * starts.
     */
    private val audioPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            loadWakeWordModel()
        } else {
            binding.txtModeHint.text = "Microphone permission required"
        }
    }

    /**
     * Added only after the controller connects and removed in onDestroy; it redraws only the parts
     * each event changes.
     */
    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            updateTrack()
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updatePlayPauseIcon(isPlaying)
            binding.bottomVisualizer.setPlaying(isPlaying)
            binding.miniWave.setPlaying(isPlaying)
        }
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = updateShuffleRepeatUi()
        override fun onRepeatModeChanged(repeatMode: Int) = updateShuffleRepeatUi()
    }

    /**
     * The binding must be set before any of the calls below touch views; checkPermissions can go
     * straight on to load the model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHandsFreeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupClickListeners()
        setupAnimations()
        connectController()
        checkPermissions()
    }

    private fun connectController() {
        val future = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, PlaybackService::class.java)),
        ).buildAsync()
        // directExecutor runs this on the thread that completes the future, and get() does not
        // block because the future is already done.
        future.addListener({
            controller = future.get()
            // A screen closed before the connection completed lets the late controller go at once.
            if (isDestroyed) { controller?.release(); return@addListener }
            // Listener, track, modes and the progress tick are set up only once a controller
            // exists, so the tick always finds one.
            controller?.addListener(playerListener)
            updateTrack()
            updateShuffleRepeatUi()
            startProgressSync()
        }, MoreExecutors.directExecutor())
    }

    private fun setupClickListeners() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnPrevious.setOnClickListener { controller?.seekToPrevious() }
        binding.btnNext.setOnClickListener { controller?.seekToNext() }
        binding.btnPlayPause.setOnClickListener {
            controller?.let { if (it.isPlaying) it.pause() else it.play() }
        }
        binding.btnShuffle.setOnClickListener {
            controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
        }
        binding.btnRepeat.setOnClickListener {
            // Repeat cycles OFF → ALL → ONE → OFF; the else branch covers ONE and any other value.
            controller?.let { it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }}
        }
        binding.btnSideEq.setOnClickListener {
            startActivity(Intent(this, EqualizerActivity::class.java))
        }
        binding.btnSideMusic.setOnClickListener { finish() }
        binding.btnSideFav.setOnClickListener {
            // Only items whose mediaId parses as a Long can be favorited: "42" toggles id 42,
            // while a non-numeric id makes the tap do nothing.
            controller?.currentMediaItem?.mediaId?.toLongOrNull()?.let { id ->
                activityScope.launch {
                    // The toggle runs off the main thread and returns the new state, which then
                    // drives the icon.
                    val isFav = withContext(Dispatchers.IO) { PlaylistPrefs.toggleFavorite(this@HandsFreeActivity, id) }
                    updateFavoriteIcon(isFav)
                }
            }
        }

        // While dragging, only the time label follows the thumb; the actual seek happens once, on
        // release.
        binding.handsFreeSeekBar.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    binding.txtCurrentTime.text = formatDurationMs(progress.toLong())
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {
                isUserSeeking = true
            }
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {
                isUserSeeking = false
                // A null seek bar seeks to 0.
                controller?.seekTo(seekBar?.progress?.toLong() ?: 0L)
            }
        })
    }

    /**
     * The rings pulse together over 1.5 s: ring1 grows to 1.4x while fading from 0.3 to 0, and
     * ring2 grows to 1.2x while fading from 0.5 to 0.1. The set's duration and interpolator apply
     * to all six animators. It is built here but started only on a wake-word hit.
     */
    private fun setupAnimations() {
        val pulse1x = ObjectAnimator.ofFloat(binding.ring1, "scaleX", 1f, 1.4f).apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.RESTART }
        val pulse1y = ObjectAnimator.ofFloat(binding.ring1, "scaleY", 1f, 1.4f).apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.RESTART }
        val alpha1 = ObjectAnimator.ofFloat(binding.ring1, "alpha", 0.3f, 0f).apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.RESTART }
        
        val pulse2x = ObjectAnimator.ofFloat(binding.ring2, "scaleX", 1f, 1.2f).apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.RESTART }
        val pulse2y = ObjectAnimator.ofFloat(binding.ring2, "scaleY", 1f, 1.2f).apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.RESTART }
        val alpha2 = ObjectAnimator.ofFloat(binding.ring2, "alpha", 0.5f, 0.1f).apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.RESTART }

        micPulseSet = AnimatorSet().apply {
            playTogether(pulse1x, pulse1y, alpha1, pulse2x, pulse2y, alpha2)
            duration = 1500L
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    /**
     * Runs once a second on the main looper. The seek bar and times update only when the duration
     * is known (above 0) and no drag is in progress; e.g. duration 215000 ms sets max 215000.
     */
    private fun startProgressSync() {
        progressSyncJob = object : Runnable {
            override fun run() {
                controller?.let {
                    if (it.duration > 0 && !isUserSeeking) {
                        binding.handsFreeSeekBar.max = it.duration.toInt()
                        binding.handsFreeSeekBar.progress = it.currentPosition.toInt()
                        binding.txtTotalTime.text = formatDurationMs(it.duration)
                        binding.txtCurrentTime.text = formatDurationMs(it.currentPosition)
                    }
                    
                    // Clock update
                    val now = System.currentTimeMillis()
                    // 24-hour hours and minutes in the default locale; like the seek bar, the
                    // clock changes only while a controller exists.
                    val sdf = java.text.SimpleDateFormat("HH:mm", Locale.getDefault())
                    binding.txtClock.text = sdf.format(java.util.Date(now))
                }
                // Reposts unconditionally; only removeCallbacks in onDestroy ends the loop.
                voiceHandler.postDelayed(this, 1000)
            }
        }
        voiceHandler.post(progressSyncJob!!)
    }

    /**
     * With the permission already granted the model loads at once; otherwise the launcher's
     * callback decides.
     */
    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            loadWakeWordModel()
        }
    }

    /**
     * A missing item shows the fallback texts; the favorite state is looked up asynchronously and
     * may arrive after the rest of the screen.
     */
    private fun updateTrack() {
        val mediaItem = controller?.currentMediaItem
        binding.txtHandsFreeTrack.text = mediaItem?.mediaMetadata?.title ?: "No song playing"
        binding.txtHandsFreeArtist.text = mediaItem?.mediaMetadata?.artist ?: "Unknown Artist"
        binding.txtHandsFreeAlbum.text = mediaItem?.mediaMetadata?.albumTitle ?: "Unknown Album"
        
        mediaItem?.mediaId?.toLongOrNull()?.let { id ->
            activityScope.launch {
                // Reads the whole favorite id set on IO and checks membership.
                val isFav = withContext(Dispatchers.IO) { PlaylistPrefs.getFavoriteIds(this@HandsFreeActivity).contains(id) }
                updateFavoriteIcon(isFav)
            }
        }

        // The logo shows while the artwork loads and if it fails to load.
        Glide.with(this)
            .load(mediaItem?.mediaMetadata?.artworkUri)
            .placeholder(R.drawable.aura_logo)
            .error(R.drawable.aura_logo)
            .into(binding.imgAlbumArt)
        // The play state is refreshed here too, because a fresh connection can already be playing
        // with no change event.
        updatePlayPauseIcon(controller?.isPlaying == true)
        binding.bottomVisualizer.setPlaying(controller?.isPlaying == true)
        binding.miniWave.setPlaying(controller?.isPlaying == true)
    }

    private fun updatePlayPauseIcon(isPlaying: Boolean) {
        binding.btnPlayPause.setImageResource(if (isPlaying) R.drawable.ic_pause_white else R.drawable.ic_play_white)
    }

    private fun updateShuffleRepeatUi() {
        val c = controller ?: return
        // Uses the same on/off tint pair as the favorite icon; repeat counts as on for both ALL
        // and ONE.
        binding.btnShuffle.imageTintList = ColorStateList.valueOf(if (c.shuffleModeEnabled) 0xFFFF3B3B.toInt() else 0x88FFFFFF.toInt())
        binding.btnRepeat.imageTintList = ColorStateList.valueOf(if (c.repeatMode != Player.REPEAT_MODE_OFF) 0xFFFF3B3B.toInt() else 0x88FFFFFF.toInt())
        binding.btnRepeat.setImageResource(if (c.repeatMode == Player.REPEAT_MODE_ONE) R.drawable.ic_repeat_one_white else R.drawable.ic_repeat_white)
    }

    /**
     * A loaded model goes straight to listening; the loading flag makes concurrent calls return
     * until the unpack ends either way.
     */
    private fun loadWakeWordModel() {
        if (voskModel != null) {
            startWakeWordListener()
            return
        }
        if (wakeWordModelLoading) return
        wakeWordModelLoading = true
        binding.txtModeHint.text = "Initializing voice..."
        
        try {
            // Unpacks the "model" assets folder into storage and loads it; success starts
            // listening, and failure resets the flag so a later call can retry.
            StorageService.unpack(
                this,
                "model",
                "model",
                { model ->
                    wakeWordModelLoading = false
                    voskModel = model
                    startWakeWordListener()
                },
                { _ ->
                    wakeWordModelLoading = false
                    binding.txtModeHint.text = "Voice unavailable"
                },
            )
        } catch (e: Exception) {
            wakeWordModelLoading = false
            binding.txtModeHint.text = "Voice unavailable"
        }
    }

    /**
     * Requires a loaded model and no running listener; stopWakeWordListener then clears any
     * leftovers before new objects are made.
     */
    private fun startWakeWordListener() {
        val model = voskModel ?: return
        if (wakeWordEnabled) return
        stopWakeWordListener()
        try {
            // 16 kHz mono 16-bit PCM, matching the rate handed to the recognizer.
            val sampleRate = 16000
            val bufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // The grammar limits recognition to these words plus [unk], so other speech comes out
            // as unknown.
            wakeRecognizer = Recognizer(model, sampleRate.toFloat(), "[\"aura\", \"ora\", \"our\", \"[unk]\"]")
            wakeAudioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 4,
            )
            // Set before the worker starts, so its loop condition is already true.
            wakeWordEnabled = true
            binding.txtModeHint.text = "Say “Aura” for voice control"
            // Idle visuals: the waveform stops and both rings are hidden until a wake word is
            // heard.
            binding.voiceWaveform.setPlaying(false)
            micPulseSet?.cancel()
            binding.ring1.alpha = 0f
            binding.ring2.alpha = 0f

            // Captured as locals so the worker keeps its own references even after
            // stopWakeWordListener nulls the fields.
            val audioRecord = wakeAudioRecord ?: return
            val vosk = wakeRecognizer ?: return
            wakeExecutor = Executors.newSingleThreadExecutor().also { executor ->
                executor.execute {
                    try {
                        audioRecord.startRecording()
                        val buffer = ByteArray(bufferSize * 2)
                        while (wakeWordEnabled && !Thread.currentThread().isInterrupted) {
                            val bytesRead = audioRecord.read(buffer, 0, buffer.size)
                            // Reads of 0 or negative codes are skipped and the loop reads again.
                            if (bytesRead <= 0) continue
                            
                            // acceptWaveForm returns true at the end of an utterance; final
                            // results carry "text" and partial results carry "partial".
                            val isFinal = vosk.acceptWaveForm(buffer, bytesRead)
                            val jsonStr = if (isFinal) vosk.result else vosk.partialResult
                            val json = JSONObject(jsonStr)
                            val text = if (isFinal) {
                                json.optString("text")
                            } else {
                                json.optString("partial")
                            }.lowercase(Locale.US)

                            // Word boundaries make a whole-word match: "our song" matches, "flora"
                            // does not.
                            if (text.contains(Regex("\\b(aura|ora|our)\\b"))) {
                                // The flag is checked again on the main thread, because a stop may
                                // have happened since the hit was posted.
                                runOnUiThread {
                                    if (!wakeWordEnabled) return@runOnUiThread
                                    binding.txtModeHint.text = "Listening..."
                                    binding.voiceWaveform.setPlaying(true)
                                    micPulseSet?.start()
                                    // The worker breaks right after posting, so the wait in
                                    // stopWakeWordListener is short here.
                                    stopWakeWordListener()
                                    // Posting through voiceHandler lets onDestroy cancel the
                                    // command start if the screen closes within the 400 ms.
                                    voiceHandler.postDelayed({ startListening() }, 400L)
                                }
                                // Ends the loop, and with it the worker's task on the executor.
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // A failed recorder or recognizer ends this listener, so that a later
                        // start can make a new one.
                        runOnUiThread {
                            // The identity check means only the listener that failed tears down;
                            // an error from a listener already replaced is ignored.
                            if (wakeExecutor !== executor) return@runOnUiThread
                            stopWakeWordListener()
                            binding.txtModeHint.text = "Voice unavailable"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A setup failure frees whatever was partly created, leaving the hint unchanged.
            stopWakeWordListener()
        }
    }

    /**
     * Called on the main thread; it can block for up to one second while the worker finishes.
     */
    private fun stopWakeWordListener() {
        wakeWordEnabled = false
        try {
            // stop() can throw when recording never started, and that is ignored so teardown
            // continues.
            wakeAudioRecord?.stop()
        } catch (e: Exception) {
        }
        // The worker may be inside read or acceptWaveForm: it finishes before what it uses is freed.
        wakeExecutor?.shutdown()
        wakeExecutor?.awaitTermination(1, TimeUnit.SECONDS)
        wakeAudioRecord?.release()
        wakeAudioRecord = null
        wakeRecognizer?.close()
        wakeRecognizer = null
        // Interrupts a worker still running after the timeout; the loop checks isInterrupted.
        wakeExecutor?.shutdownNow()
        wakeExecutor = null
    }

    private fun startListening() {
        // Without a recognizer no command can be heard: the wake word is listened for again.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { startWakeWordListener(); return }
        // Ducks to 20% once: e.g. a volume of 1.0 is saved and set to 0.2, then restored by
        // cleanup on a result or an error.
        controller?.let {
            if (!voiceVolumeDucked) {
                volumeBeforeVoice = it.volume
                it.volume = 0.2f
                voiceVolumeDucked = true
            }
        }
        recognizer?.destroy()
        val sr = SpeechRecognizer.createSpeechRecognizer(this)
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            // Any error code follows the same path: free the recognizer, restore the volume and
            // listen for the wake word again.
            override fun onError(error: Int) {
                cleanup()
                binding.txtModeHint.text = "No command heard"
                startWakeWordListener()
            }
            override fun onResults(results: Bundle) {
                // The hypotheses are alternatives, best first: only the best one is the command.
                val fullText = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.lowercase(Locale.getDefault())
                    .orEmpty()
                
                // A wake word anywhere in the text triggers stripping, but substringAfterWakeWord
                // removes it only as a prefix: "aura next" becomes "next", while "four songs"
                // comes back whole.
                val speech = if (fullText.contains("aura") || 
                                 fullText.contains("aur") || 
                                 fullText.contains("ora") || 
                                 fullText.contains("our") ||
                                 fullText.contains("औरा") ||
                                 fullText.contains("और")) {
                    substringAfterWakeWord(fullText)
                } else {
                    fullText
                }
                
                // The command runs before cleanup, so a play command starts while the volume is
                // still ducked and the restore follows right after.
                executeVoiceCommand(speech)
                cleanup()
                startWakeWordListener()
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
            
            // Both exits call this so the recognizer is freed and the volume restored exactly once
            // per command.
            private fun cleanup() {
                recognizer?.destroy()
                recognizer = null
                restorePlaybackVolume()
            }
        })
        // Free-form dictation in the device's default language; results arrive through the
        // listener above.
        sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        })
        recognizer = sr
    }

    /**
     * The flag makes this a no-op unless ducked, so the call in onDestroy after a cleanup changes
     * nothing.
     */
    private fun restorePlaybackVolume() {
        if (!voiceVolumeDucked) return
        controller?.volume = volumeBeforeVoice
        voiceVolumeDucked = false
    }

    /**
     * Punctuation becomes spaces and runs of whitespace collapse. The first matching branch wins,
     * so "play next" skips to the next track and "stop playing" pauses. Text that matches no
     * branch is ignored.
     */
    private fun executeVoiceCommand(command: String) {
        val clean = command.replace(Regex("[^\\p{L}\\p{N}\\s]"), " ").replace(Regex("\\s+"), " ").trim()
        val lower = clean.lowercase(Locale.getDefault())
        when {
            lower.contains("next") || lower.contains("अगला") -> controller?.seekToNext()
            lower.contains("previous") || lower.contains("पिछला") -> controller?.seekToPrevious()
            lower.contains("pause") || lower.contains("stop") || lower.contains("रोको") || lower.contains("रुको") || lower.contains("रोकें") || lower.contains("रोक") -> controller?.pause()
            lower.contains("play") || lower.contains("चलाओ") || lower.contains("लगाओ") || lower.contains("बजाओ") || lower.contains("चलो") -> {
                // Keywords are removed as substrings anywhere: "play the song believer" loses
                // "play", then "the song", and trims to "believer".
                val query = lower
                    .replace("play", "")
                    .replace("चलाओ", "")
                    .replace("लगाओ", "")
                    .replace("बजाओ", "")
                    .replace("चलो", "")
                    .replace("the song", "")
                    .replace("song", "")
                    .replace("गाना", "")
                    .trim()
                if (query.isNotEmpty()) {
                    // Holds only a search query; setMediaItem replaces the current playlist and
                    // leaves resolving the query to the session.
                    val item = MediaItem.Builder()
                        .setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery(query).build())
                        .build()
                    controller?.setMediaItem(item)
                    controller?.prepare()
                    controller?.play()
                } else {
                    // A bare "play" with nothing left over just resumes.
                    controller?.play()
                }
            }
        }
    }

    /**
     * Only a leading wake word followed by a space is stripped, tested in list order; a lone
     * "aura" has no space and comes back unchanged.
     */
    private fun substringAfterWakeWord(text: String): String {
        val wakeWords = listOf("aura ", "aur ", "ora ", "our ", "औरा ", "और ")
        wakeWords.forEach { word ->
            if (text.startsWith(word)) {
                return text.substring(word.length).trim()
            }
        }
        return text
    }

    /**
     * Shared by the favorite toggle and updateTrack; uses the same tints as the shuffle and repeat
     * buttons.
     */
    internal fun updateFavoriteIcon(isFavorite: Boolean) {
        binding.btnSideFav.setImageResource(if (isFavorite) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline)
        binding.btnSideFav.imageTintList = ColorStateList.valueOf(if (isFavorite) 0xFFFF3B3B.toInt() else 0x88FFFFFF.toInt())
    }

    override fun onDestroy() {
        // Teardown order: the progress callbacks and a pending voice start stop, the recorder and
        // wake recognizer are released before the model closes, and the volume is restored before
        // the controller is released.
        progressSyncJob?.let { voiceHandler.removeCallbacks(it) }
        voiceHandler.removeCallbacksAndMessages(null)
        // Can block the main thread for up to one second while the worker ends.
        stopWakeWordListener()
        recognizer?.destroy()
        voskModel?.close()
        restorePlaybackVolume()
        controller?.removeListener(playerListener)
        controller?.release()
        super.onDestroy()
    }
}
