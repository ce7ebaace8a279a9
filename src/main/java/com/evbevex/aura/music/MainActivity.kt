package com.evbevex.aura.music

import android.Manifest
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.evbevex.aura.music.ads.AdFrequencyManager
import com.evbevex.aura.music.ads.AdManager
import com.evbevex.aura.music.audio.AudioSessionHolder
import com.evbevex.aura.music.audio.VisualizerManager
import com.evbevex.aura.music.data.Song
import com.evbevex.aura.music.databinding.ActivityMainBinding
import com.evbevex.aura.music.iap.LicenseValidator
import com.evbevex.aura.music.iap.TrialManager
import com.evbevex.aura.music.lyrics.LyricsActivity
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.AppPrefs
import com.evbevex.aura.music.prefs.PlaystorePrefs
import com.evbevex.aura.music.prefs.SessionPrefs
import com.evbevex.aura.music.prefs.SortPrefs
import com.evbevex.aura.music.ui.MusicViewModel
import com.evbevex.aura.music.ui.MusicViewModel.BrowsingMode
import com.evbevex.aura.music.ui.SongAdapter
import com.evbevex.aura.music.util.formatDurationMs
import com.evbevex.aura.music.widget.AuraWidgetProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object {
        private const val SKIP_MS = 10_000L
        private const val PROGRESS_INTERVAL_MS = 500L
        private const val DISC_TURN_MS = 20_000L
        private const val VISUALIZER_BARS = 32
        private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        private val LETTER_SORTS = setOf(SortPrefs.SortBy.TITLE, SortPrefs.SortBy.ARTIST, SortPrefs.SortBy.ALBUM)
    }

    internal lateinit var binding: ActivityMainBinding
    private val viewModelLazy = ViewModelLazy(MusicViewModel::class, ViewModelStoreProvider(this), ViewModelFactoryProvider(this), ViewModelExtrasProvider(null, this))
    internal val viewModel: MusicViewModel by viewModelLazy
    internal lateinit var songAdapter: SongAdapter
    internal lateinit var trialManager: TrialManager
    internal lateinit var adManager: AdManager
    internal var fastScrollSongs: List<Song> = emptyList()
    internal var visualizerManager: VisualizerManager? = null

    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var sessionRestoreChecked = false
    private var isUserSeeking = false
    private var accentColor = Color.WHITE
    private var discAnimator: ObjectAnimator? = null

    private val audioPermission =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            observeLibrary(applySavedSort = true)
        } else {
            binding.progressLoading.visibility = View.GONE
            binding.txtEmptyState.visibility = View.VISIBLE
        }
    }

    internal val exportBackup = exportBackupLauncher()
    internal val importBackup = importBackupLauncher()
    private val openAlbums = artBrowserLauncher(BrowsingMode.ALBUM, ArtBrowserActivity.MODE_ALBUMS)
    private val openArtists = artBrowserLauncher(BrowsingMode.ARTIST, ArtBrowserActivity.MODE_ARTISTS)

    private val tabs by lazy {
        mapOf(
            BrowsingMode.ALL to binding.btnTabAll,
            BrowsingMode.FAVORITES to binding.btnTabFavs,
            BrowsingMode.ALBUM to binding.btnTabAlbums,
            BrowsingMode.ARTIST to binding.btnTabArtists,
            BrowsingMode.GENRE to binding.btnTabGenres,
            BrowsingMode.FOLDER to binding.btnTabFolders,
            BrowsingMode.PLAYLIST to binding.btnTabPlaylists,
            BrowsingMode.RECENTLY_PLAYED to binding.btnTabRecent,
        )
    }

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // A song counts as played only when it starts with play intended, not when a paused queue is restored.
            if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION) && player.playWhenReady) {
                player.currentMediaItem?.mediaId?.toLongOrNull()?.let {
                    PlaystorePrefs.addRecent(this@MainActivity, it)
                    PlaystorePrefs.incrementPlayCount(this@MainActivity, it)
                }
            }
            if (events.contains(Player.EVENT_PLAYER_ERROR)) {
                Toast.makeText(this@MainActivity, R.string.playback_error, Toast.LENGTH_SHORT).show()
            }
            syncPlayerState()
            if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_TIMELINE_CHANGED)) {
                saveSession()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyStartTheme()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        trialManager = TrialManager(this)
        adManager = AdManager(this)

        setupSongList()
        setupPlayerControls()
        setupBrowsing()
        setupDrawer()
        applyDrawerSettings()

        lifecycleScope.launch {
            trialManager.initializeTrial()
            updatePremiumButtons()
        }
        adManager.loadInterstitial()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    updateProgress()
                    delay(PROGRESS_INTERVAL_MS)
                }
            }
        }
        if (ContextCompat.checkSelfPermission(this, audioPermission) == PackageManager.PERMISSION_GRANTED) {
            observeLibrary(applySavedSort = savedInstanceState == null)
        } else {
            permissionRequest.launch(audioPermission)
        }
    }

    /** Creating the view model starts the scan, so it happens only once the media permission is held. */
    private fun observeLibrary(applySavedSort: Boolean) {
        if (applySavedSort) {
            viewModel.setSortBy(SortPrefs.getSortBy(this))
            if (SortPrefs.isReversed(this)) viewModel.toggleSortReversed()
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeViewModelScope(this@MainActivity)
                launch { viewModel.browseItem.collect(BrowseTitleCollector(this@MainActivity)) }
                launch { AudioSessionHolder.sessionId.collect(VisualizerCollector(this@MainActivity)) }
                // An equal (empty) list is not emitted again, so the list check reruns once loading ends.
                launch { viewModel.isLoading.collect { if (!it) SongListCollector(this@MainActivity).emit(viewModel.filteredSongs.value) } }
                // A sort or browse change can leave the shown list equal, so the letter strip is checked on those too.
                launch { merge(viewModel.sortBy, viewModel.browsingMode).collect { updateFastScrollVisibility() } }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val future = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java))).buildAsync()
        controllerFuture = future
        future.addListener({
            if (controllerFuture !== future) return@addListener
            controller = runCatching { future.get() }.getOrNull()?.also { it.addListener(playerListener) }
            syncPlayerState()
            tryRestoreSession()
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStop() {
        saveSession()
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        controller = null
        super.onStop()
    }

    override fun onDestroy() {
        visualizerManager?.release()
        discAnimator?.cancel()
        super.onDestroy()
    }

    private fun setupSongList() {
        songAdapter = SongAdapter({ position -> playQueue(songAdapter.currentList, position) }, ::showSongMenu)
        binding.recyclerSongs.layoutManager = LinearLayoutManager(this)
        binding.recyclerSongs.adapter = songAdapter
        binding.alphabetIndex.onLetterSelected = ::scrollToLetter
        setupSongManagement()
    }

    private fun setupPlayerControls() {
        with(binding) {
            btnPlayAll.setOnClickListener { playQueue(songAdapter.currentList, 0, shuffle = false) }
            btnShuffle.setOnClickListener { playQueue(songAdapter.currentList, C.INDEX_UNSET, shuffle = true) }
            btnPlayPause.setOnClickListener { controller?.let { if (it.isPlaying) it.pause() else it.play() } }
            btnNext.setOnClickListener { skip { it.seekToNext() } }
            btnPrevious.setOnClickListener { skip { it.seekToPrevious() } }
            btnSkipBack.setOnClickListener { seekBy(-SKIP_MS) }
            btnSkipForward.setOnClickListener { seekBy(SKIP_MS) }
            btnPlaybackMode.setOnClickListener { cyclePlaybackMode() }
            btnSpeed.setOnClickListener { showSpeedDialog() }
            btnVolume.setOnClickListener { showVolumeDialog() }
            btnQueue.setOnClickListener { showQueueDialog() }
            btnFavorite.setOnClickListener { viewModel.currentSong.value?.let { viewModel.toggleFavorite(it.id) } }
            txtSongTitle.setOnClickListener { viewModel.currentSong.value?.let(::openLyrics) }
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) txtCurrentTime.text = formatDurationMs(progress.toLong())
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    isUserSeeking = true
                }
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    isUserSeeking = false
                    controller?.seekTo(seekBar?.progress?.toLong() ?: 0L)
                }
            })
        }
    }

    private fun setupBrowsing() {
        with(binding) {
            btnTabAll.setOnClickListener { viewModel.setBrowsingMode(BrowsingMode.ALL) }
            btnTabFavs.setOnClickListener { viewModel.setBrowsingMode(BrowsingMode.FAVORITES) }
            btnTabRecent.setOnClickListener { viewModel.setBrowsingMode(BrowsingMode.RECENTLY_PLAYED) }
            btnTabAlbums.setOnClickListener { withPremium(openAlbums) }
            btnTabArtists.setOnClickListener { withPremium(openArtists) }
            btnTabGenres.setOnClickListener { pickBrowseItem(BrowsingMode.GENRE, R.string.genres, viewModel.genreList.value) }
            btnTabFolders.setOnClickListener { pickBrowseItem(BrowsingMode.FOLDER, R.string.folders, viewModel.folderList.value) }
            btnTabPlaylists.setOnClickListener { pickBrowseItem(BrowsingMode.PLAYLIST, R.string.playlists, viewModel.playlistNames.value) }
            edtQueueSearch.doAfterTextChanged { viewModel.setSearchQuery(it?.toString().orEmpty()) }
        }
    }

    private fun setupDrawer() {
        with(binding) {
            imgAuraLogo.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
            btnEqualizer.setOnClickListener { withPremium { startActivity(Intent(this@MainActivity, EqualizerActivity::class.java)) } }
            btnHandsFree.setOnClickListener { withPremium { startActivity(Intent(this@MainActivity, HandsFreeActivity::class.java)) } }
            btnSortSide.setOnClickListener { showSortDialog() }
            btnVisualizerToggleSide.setOnClickListener { if (visualizerManager != null) setVisualizerEnabled(false) else withPremium { setVisualizerEnabled(true) } }
            btnSettingsSide.setOnClickListener { showSettingsDialog() }
            btnTimerSide.setOnClickListener { showSleepTimerDialog() }
            btnGetPremiumAd.setOnClickListener {
                lifecycleScope.launch {
                    if (trialManager.isExpired()) showPaywallDialog()
                    else adManager.showExtensionLockDialog { lifecycleScope.launch { updatePremiumButtons() } }
                }
            }
        }
    }

    private fun artBrowserLauncher(mode: BrowsingMode, browserMode: Int): () -> Unit {
        val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.data?.getStringExtra(ArtBrowserActivity.EXTRA_ITEM)
                ?.takeIf { result.resultCode == RESULT_OK }
                ?.let { viewModel.setBrowsingMode(mode, it) }
        }
        return { launcher.launch(Intent(this, ArtBrowserActivity::class.java).putExtra(ArtBrowserActivity.EXTRA_MODE, browserMode)) }
    }

    private fun pickBrowseItem(mode: BrowsingMode, title: Int, items: List<String>) {
        if (items.isEmpty()) {
            val empty = if (mode == BrowsingMode.PLAYLIST) R.string.no_playlists else R.string.no_songs_found
            Toast.makeText(this, empty, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, i -> viewModel.setBrowsingMode(mode, items[i]) }
            .show()
    }

    // ── Collector callbacks ──────────────────────────────────────────────

    internal fun onBrowseItemChanged(item: String?) {
        binding.recyclerSongs.scrollToPosition(0)
    }

    internal fun updateTabStyles(mode: BrowsingMode) {
        tabs.forEach { (tabMode, button) ->
            val selected = tabMode == mode
            button.backgroundTintList = ColorStateList.valueOf(if (selected) accentColor else Color.TRANSPARENT)
            button.setTextColor(if (selected) Color.BLACK else Color.WHITE)
        }
    }

    /** A chosen accent in the settings wins over the view model's default. */
    internal fun updateUiColors(color: Int) {
        accentColor = AppPrefs.getAccentColor(this).takeIf { it != AppPrefs.ACCENT_AUTO } ?: color
        val tint = ColorStateList.valueOf(accentColor)
        binding.seekBar.progressTintList = tint
        binding.seekBar.thumbTintList = tint
        binding.progressLoading.indeterminateTintList = tint
        binding.btnPlayAll.backgroundTintList = tint
        songAdapter.accentColor = accentColor
        updateTabStyles(viewModel.browsingMode.value)
        updatePlaybackModeUi()
    }

    internal fun updateFastScrollVisibility() {
        val usable = fastScrollSongs.isNotEmpty() &&
            viewModel.browsingMode.value != BrowsingMode.PLAYLIST && viewModel.browsingMode.value != BrowsingMode.RECENTLY_PLAYED &&
            viewModel.sortBy.value in LETTER_SORTS
        binding.alphabetIndex.visibility = if (usable) View.VISIBLE else View.GONE
    }

    private fun scrollToLetter(letter: Char) {
        val index = fastScrollSongs.indexOfFirst {
            when (viewModel.sortBy.value) {
                SortPrefs.SortBy.ARTIST -> it.artist
                SortPrefs.SortBy.ALBUM -> it.album
                else -> it.title
            }.startsWith(letter, ignoreCase = true)
        }
        if (index >= 0) (binding.recyclerSongs.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
    }

    internal fun updateDiscUi(song: Song?) {
        binding.txtSongTitle.text = song?.title ?: getString(R.string.no_song_playing)
        binding.txtSongArtist.text = song?.artist.orEmpty()
        binding.txtTrackInfo.text = song?.let { listOf(it.codec, it.sampleRate, it.bitrate).filter(String::isNotBlank).joinToString(" • ") }.orEmpty()
        binding.btnFavorite.setImageResource(if (song?.isFavorite == true) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline)
        listOf(binding.imgAlbumArtDisc, binding.imgAlbumArtDiscBack).forEach {
            Glide.with(this).load(song?.albumArtUri).placeholder(R.drawable.aura_logo).error(R.drawable.aura_logo).into(it)
        }
    }

    internal fun updateDiscRotation(playing: Boolean) {
        val animator = discAnimator ?: ObjectAnimator.ofFloat(binding.discFront, View.ROTATION, 0f, 360f).apply {
            duration = DISC_TURN_MS
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }.also { discAnimator = it }
        when {
            !playing -> animator.pause()
            animator.isPaused -> animator.resume()
            !animator.isStarted -> animator.start()
        }
    }

    internal fun updateWidgetState() {
        val song = viewModel.currentSong.value
        AuraWidgetProvider.updateAllWidgets(
            this,
            song?.title ?: getString(R.string.widget_title),
            song?.artist ?: getString(R.string.widget_subtitle),
            viewModel.isPlaying.value,
            song?.albumArtUri?.let(Uri::parse)
        )
    }

    internal fun updatePlaybackModeUi() {
        val c = controller
        val (icon, description) = when {
            c?.shuffleModeEnabled == true -> R.drawable.ic_shuffle_white to R.string.cd_shuffle
            c?.repeatMode == Player.REPEAT_MODE_ONE -> R.drawable.ic_repeat_one_white to R.string.cd_repeat_one
            else -> R.drawable.ic_repeat_white to R.string.cd_repeat
        }
        val active = c != null && (c.shuffleModeEnabled || c.repeatMode != Player.REPEAT_MODE_OFF)
        binding.btnPlaybackMode.setImageResource(icon)
        binding.btnPlaybackMode.contentDescription = getString(description)
        binding.btnPlaybackMode.imageTintList = ColorStateList.valueOf(if (active) accentColor else 0x88FFFFFF.toInt())
        val next = c?.nextMediaItemIndex?.takeIf { it != C.INDEX_UNSET }?.let { c.getMediaItemAt(it).mediaMetadata }
        binding.txtNextSongMarquee.text = next?.let { "${it.title} • ${it.artist}" } ?: getString(R.string.no_upcoming_track)
        binding.txtNextSongMarquee.isSelected = true
    }

    // ── Playback ─────────────────────────────────────────────────────────

    /** Restores the saved queue once, when both the songs and the controller are there. */
    internal fun tryRestoreSession() {
        val c = controller ?: return
        if (sessionRestoreChecked || !viewModelLazy.isInitialized() || viewModel.songs.value.isEmpty()) return
        sessionRestoreChecked = true
        if (c.mediaItemCount > 0) return
        val savedIds = SessionPrefs.getQueue(this)
        val byId = viewModel.songs.value.associateBy { it.id }
        val queue = savedIds.mapNotNull(byId::get)
        if (queue.isEmpty()) return
        val currentId = savedIds.getOrNull(SessionPrefs.getCurrentIndex(this))
        val index = queue.indexOfFirst { it.id == currentId }
        c.setMediaItems(queue.map { it.toMediaItem() }, index.coerceAtLeast(0), if (index >= 0) SessionPrefs.getPosition(this) else 0L)
        c.prepare()
        if (SessionPrefs.getPlayWhenReady(this)) c.play()
    }

    private fun saveSession() {
        val c = controller ?: return
        if (c.mediaItemCount == 0) return
        SessionPrefs.saveQueue(this, (0 until c.mediaItemCount).mapNotNull { c.getMediaItemAt(it).mediaId.toLongOrNull() })
        SessionPrefs.saveState(this, c.currentMediaItemIndex, c.currentPosition, c.playWhenReady)
    }

    private fun syncPlayerState() {
        val c = controller ?: return
        updatePlaybackModeUi()
        if (viewModelLazy.isInitialized()) viewModel.updatePlaybackState(c.isPlaying, c.currentMediaItem?.mediaId?.toLongOrNull())
    }

    private fun updateProgress() {
        val c = controller ?: return
        val duration = c.duration
        if (duration <= 0 || isUserSeeking) return
        binding.seekBar.max = duration.toInt()
        binding.seekBar.progress = c.currentPosition.toInt()
        binding.txtCurrentTime.text = formatDurationMs(c.currentPosition)
        binding.txtTotalTime.text = formatDurationMs(duration)
    }

    private fun Song.toMediaItem() = MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(uriString)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setArtworkUri(albumArtUri?.let(Uri::parse))
                .build()
        )
        .build()

    /** A null [shuffle] keeps the player's shuffle mode; an unset [index] starts at the head of the player's (shuffle) order. */
    internal fun playQueue(songs: List<Song>, index: Int, shuffle: Boolean? = null) {
        val c = controller ?: return
        if (songs.isEmpty()) return
        shuffle?.let { c.shuffleModeEnabled = it }
        val items = songs.map { it.toMediaItem() }
        if (index == C.INDEX_UNSET) c.setMediaItems(items, true) else c.setMediaItems(items, index, 0L)
        c.prepare()
        c.play()
    }

    private fun playNext(song: Song) {
        val c = controller ?: return
        if (c.mediaItemCount == 0) playQueue(listOf(song), 0) else c.addMediaItem(c.currentMediaItemIndex + 1, song.toMediaItem())
    }

    private fun skip(move: (MediaController) -> Unit) {
        controller?.let(move)
        if (AdFrequencyManager.incrementSkipCount()) adManager.showInterstitialIfReady()
    }

    private fun seekBy(deltaMs: Long) {
        val c = controller ?: return
        val end = c.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        c.seekTo((c.currentPosition + deltaMs).coerceIn(0L, end))
    }

    /** Off → repeat all → repeat one → shuffle → off. */
    private fun cyclePlaybackMode() {
        val c = controller ?: return
        when {
            c.shuffleModeEnabled -> c.shuffleModeEnabled = false
            c.repeatMode == Player.REPEAT_MODE_OFF -> c.repeatMode = Player.REPEAT_MODE_ALL
            c.repeatMode == Player.REPEAT_MODE_ALL -> c.repeatMode = Player.REPEAT_MODE_ONE
            else -> {
                c.repeatMode = Player.REPEAT_MODE_OFF
                c.shuffleModeEnabled = true
            }
        }
    }

    // ── Dialogs ──────────────────────────────────────────────────────────

    private fun showSpeedDialog() {
        val c = controller ?: return
        val labels = SPEEDS.map { getString(R.string.speed_format, it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.playback_speed)
            .setSingleChoiceItems(labels, SPEEDS.indexOf(c.playbackParameters.speed)) { dialog, i ->
                c.setPlaybackSpeed(SPEEDS[i])
                dialog.dismiss()
            }
            .show()
    }

    private fun showVolumeDialog() {
        val audioManager = getSystemService(AudioManager::class.java)
        val volume = SeekBar(this).apply {
            max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            setPadding(48, 32, 48, 32)
            setOnSeekBarChangeListener(VolumeSeekBarListener(audioManager))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.volume_control)
            .setView(volume)
            .setPositiveButton(R.string.done, null)
            .show()
    }

    /** Lists the player's queue, narrowed by the search box text. */
    private fun showQueueDialog() {
        val c = controller ?: return
        val query = binding.edtQueueSearch.text.toString().trim()
        val entries = (0 until c.mediaItemCount)
            .map { it to c.getMediaItemAt(it).mediaMetadata }
            .filter { (_, m) -> query.isEmpty() || "${m.title} ${m.artist}".contains(query, ignoreCase = true) }
        if (entries.isEmpty()) {
            Toast.makeText(this, R.string.no_songs_found, Toast.LENGTH_SHORT).show()
            return
        }
        val labels = entries.map { (_, m) -> "${m.title} • ${m.artist}" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.select_song_from_queue)
            .setItems(labels) { _, pick ->
                val index = entries[pick].first
                AlertDialog.Builder(this)
                    .setTitle(labels[pick])
                    .setItems(arrayOf(getString(R.string.play), getString(R.string.remove_from_queue))) { _, action ->
                        if (action == 0) {
                            c.seekTo(index, 0L)
                            c.play()
                        } else {
                            c.removeMediaItem(index)
                        }
                    }
                    .show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showSortDialog() {
        val options = SortPrefs.SortBy.entries
        val labels = listOf(R.string.sort_title, R.string.sort_artist, R.string.sort_album, R.string.sort_date_added, R.string.sort_duration)
            .map(::getString).toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.sort_by)
            .setSingleChoiceItems(labels, options.indexOf(viewModel.sortBy.value)) { dialog, i ->
                SortPrefs.setSortBy(this, options[i])
                viewModel.setSortBy(options[i])
                dialog.dismiss()
            }
            .setNeutralButton(R.string.sort_reverse) { _, _ ->
                SortPrefs.setReversed(this, !SortPrefs.isReversed(this))
                viewModel.toggleSortReversed()
            }
            .show()
    }

    private fun showSongMenu(song: Song, anchor: View) {
        val actions = linkedMapOf(
            R.string.play_next to { playNext(song) },
            (if (song.isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites) to { viewModel.toggleFavorite(song.id) },
            R.string.add_to_playlist to { showAddToPlaylistDialog(listOf(song)) },
            R.string.lyrics to { openLyrics(song) },
            R.string.edit_metadata to { showEditMetadataDialog(song) },
            R.string.details to { showSongDetails(song) },
            R.string.share_song to { shareSong(song) },
            R.string.delete_song to { confirmDelete(listOf(song), R.string.delete_song_confirm, R.string.delete_song_message) },
        ) + playlistSongActions(song)
        PopupMenu(this, anchor).apply {
            actions.keys.forEach { menu.add(0, it, 0, it) }
            setOnMenuItemClickListener { item -> actions[item.itemId]?.invoke(); true }
            show()
        }
    }

    private fun openLyrics(song: Song) {
        startActivity(
            Intent(this, LyricsActivity::class.java)
                .putExtra(LyricsActivity.EXTRA_TITLE, song.title)
                .putExtra(LyricsActivity.EXTRA_ARTIST, song.artist)
                .putExtra(LyricsActivity.EXTRA_ART_URI, song.albumArtUri)
                .putExtra(LyricsActivity.EXTRA_SONG_ID, song.id)
                .putExtra(LyricsActivity.EXTRA_DURATION, song.duration)
        )
    }

    private fun shareSong(song: Song) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("audio/*")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse(song.uriString))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.share_song)))
    }

    private fun showSongDetails(song: Song) {
        val details = TextView(this).apply {
            setPadding(48, 24, 48, 0)
            text = "Title: ${song.title}\nArtist: ${song.artist}\nAlbum: ${song.album}\nGenre: ${song.genre}" +
                "\nDuration: ${formatDurationMs(song.duration)}\nFormat: ${song.codec}\nFile: ${song.uriString}"
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.song_details)
            .setView(details)
            .setPositiveButton(R.string.ok, null)
            .show()
        lifecycleScope.launch { appendSongDetails(details, song) }
    }

    // ── Premium ──────────────────────────────────────────────────────────

    internal suspend fun updatePremiumButtons() {
        binding.btnGetPremiumAd.visibility = if (trialManager.isPremiumActive()) View.GONE else View.VISIBLE
        adManager.loadBanner(binding.bannerContainerDrawer)
    }

    /** Same gate as the lyrics screen: paywall once expired, ad unlock in the extension. */
    private fun withPremium(action: () -> Unit) {
        lifecycleScope.launch {
            when {
                trialManager.isExpired() -> showPaywallDialog()
                !trialManager.isPremiumActive() -> adManager.showExtensionLockDialog {
                    lifecycleScope.launch { updatePremiumButtons() }
                    action()
                }
                else -> action()
            }
        }
    }

    private fun showPaywallDialog() {
        val keyInput = EditText(this).apply {
            hint = "License Key (if you have one)"
            inputType = InputType.TYPE_CLASS_TEXT
        }
        AlertDialog.Builder(this)
            .setTitle("Aura Premium")
            .setMessage("Unlock permanently for just \$2.99:\n\n• 10-Band Equalizer & Audio Effects\n• Synced Lyrics / Karaoke Mode\n" +
                "• Hands-Free Voice Control\n• Album Art Browser\n• Full-Screen Visualizer\n• 100% Ad-free forever")
            .setView(keyInput)
            .setPositiveButton("Activate Key") { _, _ ->
                if (LicenseValidator.validate(keyInput.text.toString())) {
                    lifecycleScope.launch { unlockPremium() }
                } else {
                    Toast.makeText(this, "Invalid license key", Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton("Buy \$2.99 (PayPal)") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TrialManager.PAYPAL_PAYMENT_URL)))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun setVisualizerEnabled(enabled: Boolean) {
        visualizerManager?.release()
        visualizerManager = if (enabled) {
            VisualizerManager(VISUALIZER_BARS) { binding.visualizerView.setMagnitudes(it) }
                .also { it.attach(AudioSessionHolder.sessionId.value) }
        } else {
            null
        }
        binding.visualizerView.visibility = if (enabled) View.VISIBLE else View.GONE
    }
}
