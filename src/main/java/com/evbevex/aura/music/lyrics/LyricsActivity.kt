/*
 * Shows the lyrics of the playing song in a list that follows playback through a media controller
 * connected to PlaybackService, and lets the user time lines by hand and save them. loadLyrics
 * fetches lines on the IO dispatcher, drops results for a song that has since changed, fits them
 * to the track length and starts the position sync job. The nested adapter holds the rendered
 * lines and the active index, and reports presses back so the activity can write start times into
 * lines and lengths into manualDurations. Without lyrics, the dot tries other sources, then a web
 * search.
 */
package com.evbevex.aura.music.lyrics

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evbevex.aura.music.R
import com.evbevex.aura.music.ads.AdManager
import com.evbevex.aura.music.audio.LrcParser
import com.evbevex.aura.music.audio.LyricLine
import com.evbevex.aura.music.iap.LicenseValidator
import com.evbevex.aura.music.iap.TrialManager
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.AppPrefs
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Many fields are internal rather than private, so code that receives this activity, as
 * handleManualSyncClick and syncLyricsPosition do, can reach them.
 */
class LyricsActivity : AppCompatActivity() {

    /**
     * Row read from MediaStore by querySongMetadata; artUri is a content URI built from the album
     * id, and duration is in milliseconds as the DURATION column gives it.
     */
    internal data class SongMetadata(val title: String, val artist: String, val artUri: String, val duration: Long)
    internal lateinit var adapter: LyricsAdapter
    private lateinit var lyricsList: RecyclerView
    internal lateinit var adManager: AdManager
    internal lateinit var trialManager: TrialManager
    internal var controller: MediaController? = null
    /**
     * Raw lines in playback order with times in milliseconds; the adapter gets the
     * pronunciation-rendered copy from renderedLines, while save writes these raw lines.
     */
    internal var lines: List<LyricLine> = emptyList()
    /**
     * Stays -1 when the intent has no id; together with title and artist it keys the cache, and on
     * its own it keys the marked-wrong flag.
     */
    internal var songId = -1L
    internal var currentTitle = ""
    internal var currentArtist = ""
    internal var currentDuration = 0L
    /**
     * When true, row presses record timing instead of seeking; the adapter reads it through its
     * isManualMode lambda on every touch.
     */
    internal var manualSyncMode = false
    /**
     * Gates the save button; set when a load finishes and when editor or fallback text is entered.
     */
    internal var manualSyncAvailable = false
    /**
     * Set only when the fallback sources return nothing, and consumed by the next onResume.
     */
    internal var awaitingGoogleLyricsCopy = false
    /**
     * Index of the row currently held down, or -1 when no press is being recorded.
     */
    private var recordingLineIndex = -1
    private var recordingStartMs = 0L
    /**
     * Hand-recorded length in milliseconds of each line, keyed by line index; reloaded from the
     * cache on every load and used by progressAt before the next line's time.
     */
    private val manualDurations = mutableMapOf<Int, Long>()
    private var clipboardBeforeGoogleSearch = ""
    private var pronunciationLanguage = PronunciationLanguage.ENGLISH
    /**
     * The sync job is launched inside the load job, so cancelling a load also stops the sync it
     * started.
     */
    private var lyricsLoadJob: Job? = null
    private var syncJob: Job? = null
    internal var lyricsMarkedWrong = false
    private var correctnessIndicator: View? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lyrics)
        trialManager = TrialManager(this)
        adManager = AdManager(this)
        // Missing string extras become empty strings; song id and duration fall back to -1 and 0.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val artist = intent.getStringExtra(EXTRA_ARTIST) ?: ""
        val artUri = intent.getStringExtra(EXTRA_ART_URI)
        songId = intent.getLongExtra(EXTRA_SONG_ID, -1L)
        currentDuration = intent.getLongExtra(EXTRA_DURATION, 0L)
        currentTitle = title
        currentArtist = artist
        // A stored code that matches no language falls back to English.
        pronunciationLanguage = PronunciationLanguage.entries
            .firstOrNull { it.code == AppPrefs.getLyricsPronunciationLanguage(this) }
            ?: PronunciationLanguage.ENGLISH
        findViewById<TextView>(R.id.txtLyricsTitle).text = title
        findViewById<TextView>(R.id.txtLyricsArtist).text = artist
        findViewById<TextView>(R.id.txtMiniTitle).text = title
        findViewById<TextView>(R.id.txtMiniArtist).text = artist
        loadArtwork(artUri)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnLyricsPrevious).setOnClickListener { controller?.seekToPrevious() }
        findViewById<ImageButton>(R.id.btnLyricsNext).setOnClickListener { controller?.seekToNext() }
        findViewById<ImageButton>(R.id.btnLyricsPlayPause).setOnClickListener {
            controller?.let { player -> if (player.isPlaying) player.pause() else player.play() }
        }
        findViewById<View>(R.id.lyricsMiniPlayer).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnLyricsPronunciation).setOnClickListener { showPronunciationLanguagePicker() }
        correctnessIndicator = findViewById<View>(R.id.lyricsCorrectnessDot)
        // The stored flag decides the dot's colour before any tap.
        lyricsMarkedWrong = AppPrefs.isLyricsMarkedWrong(this, songId)
        // Every tap marks the lyrics wrong and stores that; nothing on this screen clears the flag
        // again.
        correctnessIndicator?.setOnClickListener {
            lyricsMarkedWrong = true
            AppPrefs.setLyricsMarkedWrong(this, songId, true)
            updateCorrectnessIndicator()
            if (lines.isNotEmpty()) {
                // With lyrics loaded, the dot toggles manual line-sync mode.
                manualSyncMode = !manualSyncMode
                // The save button is shown only while sync mode is on.
                findViewById<Button>(R.id.btnLyricsSaveSync).visibility = if (manualSyncMode) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.txtLyricsStatus).text = getString(if (manualSyncMode) R.string.lyrics_sync_mode else R.string.lyrics_manual_sync)
            } else {
                // Without lyrics, the dot tries the other sources, then opens a web search and waits for copied text.
                fetchLyricsFromFallbackSources(findViewById(R.id.btnLyricsManualSync), findViewById(R.id.btnLyricsSaveSync))
            }
        }
        updateCorrectnessIndicator()
        // Hidden at start, and hidden again after each load.
        val manualSync = findViewById<Button>(R.id.btnLyricsManualSync).apply { visibility = View.GONE }
        val saveSync = findViewById<Button>(R.id.btnLyricsSaveSync)
        // Runs inside lifecycleScope, so the work is cancelled when the activity is destroyed.
        manualSync.setOnClickListener { lifecycleScope.launch {
    handleManualSyncClick(this@LyricsActivity, manualSync, saveSync)
} }
        saveSync.setOnClickListener {
            // Ignored until a load, the editor or the fallback path has made manual timing
            // available.
            if (!manualSyncAvailable) return@setOnClickListener
            // Lines and per-line lengths are stored under the same song keys; loadLyrics reads the
            // lengths back under those keys.
            LyricsCache.putLines(this, songId, currentTitle, currentArtist, lines, currentDuration)
            LyricsCache.putDurations(this, songId, currentTitle, currentArtist, manualDurations)
            manualSyncMode = false
            manualSync.text = getString(R.string.lyrics_manual_sync)
            saveSync.visibility = View.GONE
            findViewById<TextView>(R.id.txtLyricsStatus).text = getString(R.string.lyrics_sync_saved)
        }
        adapter = LyricsAdapter(
            isManualMode = { manualSyncMode },
            durationFor = { position -> manualDurations[position] },
            onManualTouch = { position, line, action ->
                val player = controller ?: return@LyricsAdapter
                val now = player.currentPosition + LYRICS_OFFSET_MS
                val recorded = lines.getOrNull(position) ?: line
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        // A press at player position 12000 records a start of 13000.
                        recordingLineIndex = position
                        recordingStartMs = now
                        findViewById<TextView>(R.id.txtLyricsStatus).text = getString(R.string.lyrics_recording_line)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (recordingLineIndex == position) {
                            // A release at 15500 gives now 16500, so the stored length is 3500 and
                            // the line moves to start at 13000; only the row whose press began the
                            // recording finishes it.
                            manualDurations[position] = (now - recordingStartMs).coerceAtLeast(0L)
                            // A new list replaces lines rather than being changed in place, and
                            // the adapter then gets a freshly rendered copy.
                            lines = lines.toMutableList().apply {
                                set(position, recorded.copy(timeMs = recordingStartMs))
                            }
                            adapter.submitList(renderedLines())
                            // Updates the highlight and progress against the new start time.
                            adapter.setPlaybackPosition(now)
                            findViewById<TextView>(R.id.txtLyricsStatus).text = getString(R.string.lyrics_sync_mode)
                            recordingLineIndex = -1
                        }
                    }
                }
            },
            onClick = { _, line ->
                if (!manualSyncMode) {
                    // Seeking one second before the line start makes the offset position equal the
                    // line time, so that line becomes active; a line at 500 seeks to 0.
                    controller?.seekTo((line.timeMs - LYRICS_OFFSET_MS).coerceAtLeast(0L))
                    // The highlight moves at once instead of waiting for the next position update.
                    adapter.setActiveAt(line.timeMs)
                    scrollToActiveLine()
                }
            }
        )
        lyricsList = findViewById(R.id.recyclerLyrics)
        lyricsList.layoutManager = LinearLayoutManager(this)
        lyricsList.adapter = adapter
        loadLyrics()
        connectController()
    }
    /**
     * Cancels any earlier load and sync first so only one pair runs; forceRefresh is passed
     * straight to getOrFetchLyrics.
     */
    internal fun loadLyrics(forceRefresh: Boolean = false) {
        val status = findViewById<TextView>(R.id.txtLyricsStatus)
        status.text = getString(R.string.lyrics_loading)
        lyricsLoadJob?.cancel()
        syncJob?.cancel()
        adapter.submitList(emptyList()) // Clear the list while loading.
        lyricsLoadJob = lifecycleScope.launch {
            // The song keys are copied before switching threads so the result can be checked
            // against the song that is current when it returns.
            val requestSongId = songId
            val requestTitle = currentTitle
            val requestArtist = currentArtist
            val durationMs = currentDuration
            // Blocking metadata and cache I/O stays off the UI thread.
            val loaded = withContext(Dispatchers.IO) {
                getOrFetchLyrics(this@LyricsActivity, requestSongId, requestTitle, requestArtist, durationMs, forceRefresh)
            }
            // A quick skip must never let an older async result repaint stale lyrics.
            if (requestSongId != songId || requestTitle != currentTitle || requestArtist != currentArtist) return@launch
            manualDurations.clear()
            // Lengths recorded for this song replace those of the previous song.
            manualDurations.putAll(LyricsCache.getDurations(this@LyricsActivity, requestSongId, requestTitle, requestArtist))
            // The controller's duration is used once it is known and positive; otherwise the
            // intent duration.
            val accurateDuration = controller?.duration?.takeIf { it > 0L } ?: currentDuration
            lines = adaptToTrackDuration(loaded, accurateDuration)
            adapter.submitList(renderedLines())
            // An empty result leaves the list blank and shows the not-found status, and a tap on
            // the dot then takes the fallback path.
            status.text = if (lines.isEmpty()) getString(R.string.lyrics_not_found) else getString(R.string.lyrics_tap_to_seek)
            val manualSync = findViewById<Button>(R.id.btnLyricsManualSync)
            // Each finished load leaves sync mode off but allows saving.
            manualSyncMode = false; manualSyncAvailable = true
            manualSync.visibility = View.GONE
            manualSync.text = getString(R.string.lyrics_manual_sync)
            findViewById<Button>(R.id.btnLyricsSaveSync).visibility = View.GONE; syncJob?.cancel()
            // Launched in the load coroutine's scope, so it is a child of lyricsLoadJob.
            syncJob = launch { syncLyricsPosition(this@LyricsActivity) }
        }
    }
    /**
     * Touch handling indexes lines by adapter position, so it relies on this rendered list keeping
     * the order and count of lines.
     */
    private fun renderedLines() = LyricsPronunciation.render(lines, pronunciationLanguage)

    private fun showPronunciationLanguagePicker() {
        val languages = PronunciationLanguage.entries
        // indexOf gives -1 for a value not in the list, which is clamped to the first item.
        val current = languages.indexOf(pronunciationLanguage).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.lyrics_pronunciation_title)
            .setSingleChoiceItems(languages.map { it.label }.toTypedArray(), current) { dialog, which ->
                pronunciationLanguage = languages[which]
                AppPrefs.setLyricsPronunciationLanguage(this, pronunciationLanguage.code)
                adapter.submitList(renderedLines())
                findViewById<TextView>(R.id.txtLyricsStatus).text = getString(R.string.lyrics_pronunciation_saved, pronunciationLanguage.label)
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Builds the upgrade dialog in code, with a message above a key field.
     */
    internal fun showPaywallDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }
        val msg = TextView(this).apply {
            text = "Unlock permanently for just " + "$2.99" + ":\n\n" +
                "• 10-Band Equalizer & Audio Effects\n" +
                "• Synced Lyrics / Karaoke Mode\n" +
                "• Hands-Free Voice Control\n" +
                "• Album Art Browser\n" +
                "• Full-Screen Visualizer\n" +
                "• 100% Ad-free forever"
            textSize = 15f
        }
        val keyInput = EditText(this).apply {
            hint = "License Key (if you have one)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        layout.addView(msg)
        layout.addView(keyInput)
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Aura Premium")
            .setView(layout)
            .setPositiveButton("Buy $2.99 (PayPal)") { _, _ ->
                val payLink = "YOUR_PAYPAL_PAYMENT_URL"
                // Opens the payment link in whatever app handles ACTION_VIEW for it.
                startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(payLink)))
            }
            .setNeutralButton("Activate Key") { _, _ ->
                val userKey = keyInput.text.toString()
                // An empty key is rejected before validation; a key that passes LicenseValidator
                // starts activatePremium in a coroutine, and anything else shows a toast.
                if (userKey.isNotEmpty() && LicenseValidator.validate(userKey)) {
                    lifecycleScope.launch { activatePremium(this@LyricsActivity) }
                } else {
                    android.widget.Toast.makeText(this, "Invalid license key", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Lets the user paste LRC or plain text; prefilledText comes from onResume when the clipboard
     * changed during the web search.
     */
    private fun showLyricsTextEditor(manualSync: Button, saveSync: Button, prefilledText: String = "") {
        val editor = EditText(this).apply {
            hint = getString(R.string.lyrics_paste_hint)
            setText(prefilledText)
            // Places the cursor after any prefilled text.
            setSelection(text.length)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 12; maxLines = 20; setSingleLine(false); setHorizontallyScrolling(false)
            isVerticalScrollBarEnabled = true; overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            gravity = Gravity.TOP
            setPadding(24, 16, 24, 16)
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.lyrics_manual_sync)
            .setView(editor)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val pastedText = editor.text.toString()
                // Text with at least two timed LRC lines keeps its times; otherwise the non-blank
                // lines are spread evenly over the track.
                val parsed = LrcParser.parse(pastedText)
                val plainLines = pastedText.lineSequence().map { it.trim() }.filter(String::isNotBlank).toList()
                // Blank input closes the dialog without changing anything.
                if (plainLines.isEmpty()) return@setPositiveButton
                val duration = (controller?.duration?.takeIf { it > 0L } ?: currentDuration).coerceAtLeast(plainLines.size * 4_000L)
                // The even spread multiplies before dividing, so rounding does not build up across
                // lines.
                lines = if (parsed.size >= 2) parsed
                else plainLines.mapIndexed { index, text -> LyricLine(index * duration / plainLines.size, text) }
                adapter.submitList(renderedLines())
                // Entered text turns sync mode on at once so the user can time the spread lines.
                manualSyncMode = true; manualSyncAvailable = true
                manualSync.text = getString(R.string.lyrics_sync_mode)
                saveSync.visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtLyricsStatus).text = getString(R.string.lyrics_sync_mode)
            }
            .show()
    }

    internal fun openLyricsGoogleSearch() {
        // Remember the clipboard so only text copied during the search is picked up later.
        clipboardBeforeGoogleSearch = currentClipboardText()
        // Title and artist are encoded as one query, so spaces and symbols survive in the URL.
        val query = "$currentTitle $currentArtist lyrics"
        val uri = Uri.parse("https://www.google.com/search?q=${Uri.encode(query)}")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun onResume() {
        super.onResume()
        // On return from the search, open the manual lyrics editor right away.
        if (!awaitingGoogleLyricsCopy) return
        // Cleared first so a later resume does not reopen the editor.
        awaitingGoogleLyricsCopy = false
        val copied = currentClipboardText()
        // Prefill only with clipboard text that changed since the search was opened.
        val prefilled = copied.takeIf { it.isNotBlank() && it != clipboardBeforeGoogleSearch }.orEmpty()
        clipboardBeforeGoogleSearch = ""
        // Makes the text entered in the editor savable.
        manualSyncAvailable = true
        showLyricsTextEditor(findViewById(R.id.btnLyricsManualSync), findViewById(R.id.btnLyricsSaveSync), prefilled)
    }

    /**
     * Reads only the first clip item as text; any exception yields an empty string.
     */
    private fun currentClipboardText() = runCatching {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty().trim()
    }.getOrDefault("")

    /**
     * The lookup in fetchPlainLyricsFallback runs on the IO dispatcher, and the result is applied
     * back on the main thread.
     */
    private fun fetchLyricsFromFallbackSources(manualSync: Button, saveSync: Button) {
        findViewById<TextView>(R.id.txtLyricsStatus).text = getString(R.string.lyrics_searching_sources)
        lifecycleScope.launch {
            val plainText = withContext(Dispatchers.IO) { fetchPlainLyricsFallback(this@LyricsActivity) }
            // A null result means no source had text: the status says so, the flag arms onResume,
            // and the browser search opens.
            if (plainText == null) {
                findViewById<TextView>(R.id.txtLyricsStatus).text = getString(R.string.lyrics_sources_not_found)
                awaitingGoogleLyricsCopy = true
                openLyricsGoogleSearch()
                return@launch
            }
            // Fallback text has no times, so it gets the same even spread and four-second minimum
            // as pasted plain text; an all-blank result yields an empty list.
            val plainLines = plainText.lineSequence().map { it.trim() }.filter(String::isNotBlank).toList()
            val duration = (controller?.duration?.takeIf { it > 0L }
                ?: currentDuration).coerceAtLeast(plainLines.size * 4_000L)
            lines = plainLines.mapIndexed { index, text -> LyricLine(index * duration / plainLines.size, text) }
            adapter.submitList(renderedLines())
            manualSyncMode = true; manualSyncAvailable = true
            manualSync.text = getString(R.string.lyrics_sync_mode); saveSync.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtLyricsStatus).text = getString(R.string.lyrics_sync_mode)
        }
    }

    /**
     * Posting defers the work until pending layout is done, so a just-submitted list has rows to
     * find.
     */
    internal fun scrollToActiveLine() {
        lyricsList.post {
            // A line that is not laid out yet is first jumped to, then centered once
            // RecyclerView has measured it.
            val layoutManager = lyricsList.layoutManager as? LinearLayoutManager ?: return@post
            val target = adapter.activePosition()
            // An empty list has no valid target; activePosition has already turned -1 into 0.
            if (target !in 0 until adapter.itemCount) return@post
            if (lyricsList.findViewHolderForAdapterPosition(target) == null) {
                // The row is first scrolled near the top so it gets laid out, then a second post
                // centres it.
                layoutManager.scrollToPositionWithOffset(target, lyricsList.paddingTop)
                lyricsList.post(::centerActiveLine)
                return@post
            }
            centerActiveLine()
        }
    }

    /**
     * Scrolls by the distance between the active row's centre and the centre of the padded area;
     * does nothing while the row is not laid out.
     */
    internal fun centerActiveLine() {
        (lyricsList.layoutManager as? LinearLayoutManager) ?: return
        val activeLine = lyricsList.findViewHolderForAdapterPosition(adapter.activePosition())?.itemView ?: return
        val lineCenter = (activeLine.top + activeLine.bottom) / 2
        val base = lyricsList.paddingTop
        val visibleHeight = lyricsList.height - lyricsList.paddingTop - lyricsList.paddingBottom
        val listCenter = base + visibleHeight / 2
        // A row from 400 to 480 has centre 440; a 1000-high list with 40 padding top and bottom
        // has centre 40 + 460 = 500, so it scrolls by -60.
        val delta = lineCenter - listCenter
        if (delta != 0) lyricsList.scrollBy(0, delta)
    }
    private fun connectController() {
        // Connects asynchronously to the session of PlaybackService; controller stays null until
        // then, which is why every control above checks for null.
        val future = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, PlaybackService::class.java))
        ).buildAsync()

        future.addListener(
            {
                // get returns at once, since the listener runs only after the future has
                // completed.
                val player = future.get()
                // A screen closed before the connection completed lets the late controller go at once.
                if (isDestroyed) { player.release(); return@addListener }
                // PlayerListener gets this activity and the player before the controller is
                // published to the field.
                player.addListener(PlayerListener(this, player))
                controller = player
            },
            MoreExecutors.directExecutor()
        )
    }
    override fun onDestroy() {
        // Cancelling the load also stops its child sync job; releasing the controller ends the
        // connection with the screen.
        lyricsLoadJob?.cancel(); syncJob?.cancel(); controller?.release(); super.onDestroy()
    }
    /**
     * Looks up title, artist, album id and duration for one MediaStore audio row by _ID; columns
     * are read by their position in the projection.
     */
    internal fun querySongMetadata(songId: Long): SongMetadata? {
        val projection = arrayOf(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION)
        return contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "${MediaStore.Audio.Media._ID}=?", arrayOf(songId.toString()), null)?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val title = cursor.getString(0).orEmpty(); val artist = cursor.getString(1).orEmpty()
            // The artwork URI is the album-art content path with the album id appended.
            val artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), cursor.getLong(2)).toString()
            title.takeIf(String::isNotBlank)?.let { SongMetadata(it, artist, artUri, cursor.getLong(3)) }
        }
    }
    /**
     * Stretches or shrinks the timeline so the last line lands on the track end, but only when the
     * lyrics nearly fit already.
     */
    private fun adaptToTrackDuration(source: List<LyricLine>, trackDurationMs: Long): List<LyricLine> {
        // Fewer than two lines or an unknown duration leave the list unchanged.
        if (source.size < 2 || trackDurationMs <= 0L) return source
        val first = source.first().timeMs
        val last = source.last().timeMs
        val leadMs = trackDurationMs - last
        // The gap after the last line must lie between -5000 and the larger of 8% of the track or
        // 8000; a 200000 track with its last line at 180000 has a 20000 gap, over 16000, so it is
        // kept.
        if (last <= first || leadMs < -5_000L || leadMs > (trackDurationMs * 0.08f).toLong().coerceAtLeast(8_000L)) {
            // Only lyrics that end close to the end of the track are rescaled.
            return source
        }
        // Maps the span from first to last line onto first line to track end: track 100000, first
        // 20000, last 92000 gives 80000 / 72000, about 1.11.
        val scale = (trackDurationMs - first).toDouble() / (last - first).toDouble()
        // Only scales from 0.85 up to 0.90 or from just over 1.10 up to 1.15 are applied; smaller
        // and larger mismatches are left alone.
        if (scale !in 0.85..1.15 || abs(scale - 1.0) <= 0.10) return source
        // The first line stays put and the rest move in proportion: at about 1.11, a line at 56000
        // moves to about 60000 and the last to about the track end.
        return source.map { line -> line.copy(timeMs = (first + ((line.timeMs - first) * scale).toLong()).coerceAtLeast(0L)) }
    }
    /**
     * Both the mini-player art and the backdrop load the same URI with the logo as placeholder.
     */
    internal fun loadArtwork(uri: String?) {
        val backdrop = findViewById<ImageView>(R.id.imgLyricsBackdrop)
        val miniArt = findViewById<ImageView>(R.id.imgLyricsMiniArt)
        Glide.with(this).load(uri?.let { Uri.parse(it) }).placeholder(R.drawable.aura_logo).into(miniArt)
        Glide.with(this).load(uri?.let { Uri.parse(it) }).placeholder(R.drawable.aura_logo).into(backdrop)
        // Blur the backdrop where RenderEffect is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Radius 28 on both axes, with edges clamped.
            backdrop.setRenderEffect(RenderEffect.createBlurEffect(28f, 28f, Shader.TileMode.CLAMP))
        }
    }
    /**
     * Redraws the dot red when the lyrics are marked wrong and grey otherwise, and sets its spoken
     * description to match.
     */
    internal fun updateCorrectnessIndicator() {
        val indicator = correctnessIndicator ?: return
        indicator.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 14f
            orientation = GradientDrawable.Orientation.TL_BR
            colors = if (lyricsMarkedWrong) intArrayOf(0xFFFF6B61.toInt(), 0xFFB71C1C.toInt())
            else intArrayOf(0xFFBDBDBD.toInt(), 0xFF616161.toInt())
            setStroke(1, if (lyricsMarkedWrong) 0xFFFF9A93.toInt() else 0xFFE0E0E0.toInt())
        }
        indicator.contentDescription = getString(
            if (lyricsMarkedWrong) R.string.lyrics_correctness_wrong else R.string.lyrics_correctness_correct
        )
    }
    /**
     * Shows the lines with one active row; mode, lengths and touch handling come in as lambdas, so
     * the adapter holds no reference to the activity.
     */
    internal class LyricsAdapter(
        private val isManualMode: () -> Boolean,
        private val durationFor: (Int) -> Long?,
        private val onManualTouch: (Int, LyricLine, Int) -> Unit,
        private val onClick: (Int, LyricLine) -> Unit
    ) : RecyclerView.Adapter<LyricsAdapter.Holder>() {
        /**
         * -1 means no active line: the position is before the first line's time, or the list is
         * empty.
         */
        private var items = emptyList<LyricLine>()
        private var active = -1
        private var playbackPositionMs = 0L

        class Holder(val lineView: KaraokeLineView) : RecyclerView.ViewHolder(lineView)
        /**
         * Every submission rebinds all rows, which also refreshes the positions the listeners
         * captured.
         */
        fun submitList(value: List<LyricLine>) { items = value; notifyDataSetChanged() }
        fun setActiveAt(positionMs: Long) = setPlaybackPosition(positionMs)
        /**
         * Picks the last line whose time is at or before the position: with lines at 0, 5000 and
         * 9000, position 7000 makes index 1 active. Returns whether the active index changed.
         */
        fun setPlaybackPosition(positionMs: Long): Boolean {
            playbackPositionMs = positionMs
            val nextIndex = items.indexOfLast { it.timeMs <= positionMs }
            val previous = active
            val changed = nextIndex != previous
            if (changed) { active = nextIndex }
            // Rebind the old and new rows when the line changes; otherwise only refresh the
            // active line's progress.
            if (changed) {
                if (previous in items.indices) notifyItemChanged(previous)
                if (active in items.indices) notifyItemChanged(active)
            } else if (active in items.indices) notifyItemChanged(active, PROGRESS_PAYLOAD)
            return changed
        }
        /**
         * Fraction of the active line already played, from 0 to 1; every other row gets 0.
         */
        fun progressAt(position: Int, positionMs: Long): Float {
            if (position !in items.indices || position != active) return 0f
            val start = items[position].timeMs
            // The line ends at its recorded length, else at the next line's start, else 4000 after
            // it begins: start 5000 and next 9000 at position 7000 give 0.5.
            val end = durationFor(position)?.let { start + it }
                ?: items.getOrNull(position + 1)?.timeMs
                ?: start + 4_000L
            // The divisor is at least 1, so two lines with the same time do not divide by zero.
            return ((positionMs - start).toFloat() / (end - start).coerceAtLeast(1L)).coerceIn(0f, 1f)
        }
        /**
         * Never negative, so scroll code can use it directly.
         */
        fun activePosition() = active.coerceAtLeast(0)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(KaraokeLineView(parent.context))
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val isActive = position == active
            holder.lineView.bind(items[position].text, isActive, progressAt(position, playbackPositionMs))
            holder.lineView.alpha = if (isActive) 1f else .78f
            holder.lineView.background = if (isActive) GradientDrawable().apply {
                setColor(0x222DE8D0)
                cornerRadius = 28f
                setStroke(1, 0x662DE8D0)
            } else null
            // Listeners capture the bound position; the full rebind on each submitList keeps it
            // current.
            holder.lineView.setOnClickListener { onClick(position, items[position]) }
            holder.lineView.setOnTouchListener { _, event ->
                // In manual sync mode, press and release record the line's timing.
                if (!isManualMode()) return@setOnTouchListener false
                val lineParent = holder.lineView.parent
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // On press the parent list is asked not to take the gesture for scrolling;
                        // release and cancel hand it back.
                        lineParent?.requestDisallowInterceptTouchEvent(event.actionMasked == MotionEvent.ACTION_DOWN)
                        onManualTouch(position, items[position], event.actionMasked)
                    }
                }
                // Consuming every event in sync mode keeps the click listener from seeking while a
                // line is timed.
                true
            }
        }
        /**
         * A progress payload only updates the text and progress, keeping the current background,
         * alpha and listeners.
         */
        override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(PROGRESS_PAYLOAD)) {
                holder.lineView.bind(items[position].text, position == active, progressAt(position, playbackPositionMs))
            } else {
                onBindViewHolder(holder, position)
            }
        }
        override fun getItemCount() = items.size

        private companion object {
            // Payload marking a progress-only rebind of the active line.
            val PROGRESS_PAYLOAD = Any()
        }
    }
    /**
     * Intent extra keys read in onCreate.
     */
    companion object {
        const val EXTRA_TITLE = "lyrics_title"
        const val EXTRA_ARTIST = "lyrics_artist"
        const val EXTRA_ART_URI = "lyrics_art_uri"
        const val EXTRA_SONG_ID = "lyrics_song_id"
        const val EXTRA_DURATION = "lyrics_duration"
        /**
         * Lyrics run one second ahead of the player: positions get this added, and seeks subtract
         * it.
         */
        internal const val LYRICS_OFFSET_MS = 1_000L
    }
}
