package com.evbevex.aura.music

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.evbevex.aura.music.lyrics.LyricsDownloadWorker
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.AppPrefs
import com.google.android.material.color.DynamicColors
import java.util.concurrent.TimeUnit

internal const val LYRICS_DOWNLOAD_WORK = "lyrics_download"

/** Background themes 0..9 in AppPrefs order; 1, the default, is the layout's own gradient. */
private val BACKGROUNDS = intArrayOf(
    R.drawable.bg_aura_gradient_original, R.drawable.bg_aura_gradient,
    R.drawable.bg_theme_emerald_night, R.drawable.bg_theme_graphite_gold, R.drawable.bg_theme_indigo_night,
    R.drawable.bg_theme_midnight_cyan, R.drawable.bg_theme_ocean_blue, R.drawable.bg_theme_rose_noir,
    R.drawable.bg_theme_sunset_ember, R.drawable.bg_theme_teal_glass,
)
private val ACCENTS = listOf(AppPrefs.ACCENT_AUTO, 0xFF2DE8D0, 0xFFBB86FC, 0xFF64B5F6, 0xFF81C784, 0xFFFFC857, 0xFFFF8A65, 0xFFF06292)
    .map(Number::toInt)
private val THEMES = listOf(
    Triple(AppPrefs.THEME_SYSTEM, R.string.theme_follow_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
    Triple(AppPrefs.THEME_LIGHT, R.string.theme_light, AppCompatDelegate.MODE_NIGHT_NO),
    Triple(AppPrefs.THEME_DARK, R.string.theme_dark, AppCompatDelegate.MODE_NIGHT_YES),
)
/** The side drawer's colour in activity_main. */
private const val DRAWER_COLOR = 0xFF15101F.toInt()

private fun nightMode(theme: String) = THEMES.firstOrNull { it.first == theme }?.third ?: AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

/** Before super.onCreate: the saved night mode and dynamic colour, so the first inflation uses them. */
internal fun MainActivity.applyStartTheme() {
    AppCompatDelegate.setDefaultNightMode(nightMode(AppPrefs.getThemeMode(this)))
    if (AppPrefs.isDynamicColor(this)) DynamicColors.applyToActivityIfAvailable(this)
}

/** After the layout is set: background, saved amplify, the lyrics download work. */
internal fun MainActivity.applyDrawerSettings() {
    applyBackground()
    if (AppPrefs.isAmplifyEnabled(this)) sendAmplify(true, AppPrefs.getAmplifyGain(this))
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
        LYRICS_DOWNLOAD_WORK,
        ExistingPeriodicWorkPolicy.KEEP,
        // The worker's own retry ladder starts from 15 minutes, the shortest period WorkManager runs.
        PeriodicWorkRequestBuilder<LyricsDownloadWorker>(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build(),
    )
}

/** AMOLED black wins over the background theme while the dark scheme is in use. */
private fun MainActivity.applyBackground() {
    val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    if (night && AppPrefs.isAmoled(this)) {
        binding.mainContent.setBackgroundColor(Color.BLACK)
        binding.sideDrawer.setBackgroundColor(Color.BLACK)
    } else {
        binding.mainContent.setBackgroundResource(BACKGROUNDS[AppPrefs.getBackgroundTheme(this)])
        binding.sideDrawer.setBackgroundColor(DRAWER_COLOR)
    }
}

internal fun Context.sendAmplify(enabled: Boolean, gain: Int) {
    AppPrefs.setAmplifyEnabled(this, enabled)
    AppPrefs.setAmplifyGain(this, gain)
    startService(
        Intent(this, PlaybackService::class.java).setAction(PlaybackService.ACTION_SET_AMPLIFY)
            .putExtra(PlaybackService.EXTRA_AMPLIFY_ENABLED, enabled)
            .putExtra(PlaybackService.EXTRA_AMPLIFY_GAIN, gain)
    )
}

internal fun MainActivity.exportBackupLauncher() =
    registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@registerForActivityResult
        val written = runCatching {
            contentResolver.openOutputStream(uri)!!.use { it.write(AppPrefs.exportFullBackupJson(this).toByteArray()) }
        }.isSuccess
        Toast.makeText(this, if (written) R.string.backup_exported else R.string.backup_failed, Toast.LENGTH_SHORT).show()
    }

/** A restored backup takes effect through a fresh start of the screen, with the view model's playlists and songs read again. */
internal fun MainActivity.importBackupLauncher() =
    registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        val json = runCatching { contentResolver.openInputStream(uri)!!.use { it.bufferedReader().readText() } }.getOrNull()
        val imported = json != null && AppPrefs.importFullBackupJson(this, json)
        val message = if (json == null) R.string.backup_failed else if (imported) R.string.backup_imported else R.string.backup_invalid
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        if (imported) {
            viewModel.loadPlaylists()
            viewModel.loadSongs()
            recreate()
        }
    }

/**
 * Every choice is saved at once, the two sliders when the dialog closes; the night mode and dynamic colour need a new start of the screen,
 * which follows when the dialog closes.
 */
internal fun MainActivity.showSettingsDialog() {
    val pad = (20 * resources.displayMetrics.density).toInt()
    val column = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad / 2, pad, 0)
    }
    val startTheme = AppPrefs.getThemeMode(this)
    val startDynamic = AppPrefs.isDynamicColor(this)
    fun button(text: String, onClick: () -> Unit) =
        column.addView(Button(this).apply { this.text = text; isAllCaps = false; setOnClickListener { onClick() } })
    fun switch(text: Int, on: Boolean, save: (Boolean) -> Unit) =
        column.addView(SwitchCompat(this).apply { setText(text); isChecked = on; setOnCheckedChangeListener { _, checked -> save(checked) } })
    fun pick(title: String, labels: List<CharSequence>, checked: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, i -> onPick(i); dialog.dismiss() }
            .show()
    }

    button(getString(R.string.theme)) {
        pick(getString(R.string.theme), THEMES.map { getString(it.second) }, THEMES.indexOfFirst { it.first == AppPrefs.getThemeMode(this) }) {
            AppPrefs.setThemeMode(this, THEMES[it].first)
        }
    }
    switch(R.string.amoled_black, AppPrefs.isAmoled(this)) { AppPrefs.setAmoled(this, it); applyBackground() }
    switch(R.string.dynamic_color, startDynamic) { AppPrefs.setDynamicColor(this, it) }
    button(getString(R.string.accent_color)) {
        val labels = ACCENTS.map { color ->
            if (color == AppPrefs.ACCENT_AUTO) getString(R.string.auto_accent)
            else SpannableString("● #%06X".format(color and 0xFFFFFF)).apply { setSpan(ForegroundColorSpan(color), 0, 1, 0) }
        }
        pick(getString(R.string.accent_color), labels, ACCENTS.indexOf(AppPrefs.getAccentColor(this))) {
            AppPrefs.setAccentColor(this, ACCENTS[it])
            updateUiColors(viewModel.accentColor.value)
        }
    }
    button("Background") {
        val labels = BACKGROUNDS.map { resources.getResourceEntryName(it).removePrefix("bg_").removePrefix("theme_").replace('_', ' ') }
        pick("Background", labels, AppPrefs.getBackgroundTheme(this)) {
            AppPrefs.setBackgroundTheme(this, it)
            applyBackground()
        }
    }
    switch(R.string.gapless_playback, AppPrefs.isGaplessEnabled(this)) { AppPrefs.setGaplessEnabled(this, it) }
    val crossfadeLabel = TextView(this).also(column::addView)
    val crossfade = SeekBar(this).apply {
        max = 12
        val listener = CrossfadeSeekBarListener(crossfadeLabel, this@showSettingsDialog)
        setOnSeekBarChangeListener(listener)
        progress = AppPrefs.getCrossfadeDuration(this@showSettingsDialog)
        listener.onProgressChanged(this, progress, false)
    }.also(column::addView)
    switch(R.string.replay_gain, AppPrefs.isReplayGainEnabled(this)) { AppPrefs.setReplayGainEnabled(this, it) }
    column.addView(SwitchCompat(this).apply {
        text = "Shake to skip"
        isChecked = AppPrefs.isShakeEnabled(this@showSettingsDialog)
        setOnCheckedChangeListener { _, on -> AppPrefs.setShakeEnabled(this@showSettingsDialog, on) }
    })
    val gain = SeekBar(this).apply {
        max = 2000
        progress = AppPrefs.getAmplifyGain(this@showSettingsDialog)
        contentDescription = getString(R.string.amplify_desc)
    }
    switch(R.string.amplify, AppPrefs.isAmplifyEnabled(this)) { sendAmplify(it, gain.progress) }
    column.addView(TextView(this).apply { setText(R.string.amplify_desc) })
    column.addView(gain)
    button(getString(R.string.export_backup)) { exportBackup.launch("aura_backup.json") }
    button(getString(R.string.import_backup)) { importBackup.launch(arrayOf("*/*")) }

    AlertDialog.Builder(this)
        .setTitle(R.string.settings)
        .setView(ScrollView(this).apply { addView(column) })
        .setPositiveButton(R.string.done, null)
        .setOnDismissListener {
            AppPrefs.setCrossfadeDuration(this, crossfade.progress)
            if (gain.progress != AppPrefs.getAmplifyGain(this)) sendAmplify(AppPrefs.isAmplifyEnabled(this), gain.progress)
            when {
                AppPrefs.getThemeMode(this) != startTheme -> AppCompatDelegate.setDefaultNightMode(nightMode(AppPrefs.getThemeMode(this)))
                AppPrefs.isDynamicColor(this) != startDynamic -> recreate()
            }
        }
        .show()
}
