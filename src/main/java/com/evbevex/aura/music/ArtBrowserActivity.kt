/*
 * Shows either albums or artists from MusicScanner as a three-column tile grid and returns the
 * tapped name to the launching activity. EXTRA_MODE selects the title, the scan call and the Song
 * field that carries each name. The scan runs on the IO dispatcher inside lifecycleScope, and the
 * grid is filled back on the main thread. Tapping a tile returns RESULT_OK with the name under
 * EXTRA_ITEM. Pressing back or getting an empty scan returns RESULT_CANCELED.
 */
package com.evbevex.aura.music

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.evbevex.aura.music.ads.AdManager
import com.evbevex.aura.music.data.MusicScanner
import com.evbevex.aura.music.data.Song
import com.evbevex.aura.music.databinding.ActivityArtBrowserBinding
import com.evbevex.aura.music.ui.AlbumTileAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Albums/Artists browser shown as a grid of tiles.
 *
 * Returns the selected item's name (under EXTRA_ITEM) to the caller.
 */
class ArtBrowserActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "extra_mode"
        const val EXTRA_ITEM = "extra_item"
        const val MODE_ALBUMS = 0
        const val MODE_ARTISTS = 1
    }

    private lateinit var binding: ActivityArtBrowserBinding
    private lateinit var adManager: AdManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityArtBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adManager = AdManager(this)
        adManager.loadBanner(binding.bannerContainer)

        // If the intent has no mode extra, the screen falls back to the albums view.
        val mode = intent.getIntExtra(EXTRA_MODE, MODE_ALBUMS)
        binding.txtTitle.setText(
            if (mode == MODE_ALBUMS) R.string.albums else R.string.artists
        )

        binding.btnBack.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // 3 tiles per row.
        binding.recyclerGrid.layoutManager = GridLayoutManager(this, 3)
        // The name passed to this callback is the value sent back under EXTRA_ITEM.
        val adapter = AlbumTileAdapter(mode == MODE_ARTISTS) { name ->
            setResult(RESULT_OK, Intent().putExtra(EXTRA_ITEM, name))
            finish()
        }
        binding.recyclerGrid.adapter = adapter
        binding.recyclerGrid.itemAnimator = null

        // The spinner stays visible until the scan finishes and is hidden whether or not anything
        // was found.
        binding.progressLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) {
                if (mode == MODE_ALBUMS) MusicScanner.browseAlbums(this@ArtBrowserActivity)
                else MusicScanner.browseArtists(this@ArtBrowserActivity)
            }
            binding.progressLoading.visibility = View.GONE
            // When the scan finds nothing, the screen shows a toast and closes instead of showing
            // an empty grid.
            if (items.isEmpty()) {
                Toast.makeText(this@ArtBrowserActivity, R.string.no_songs_found, Toast.LENGTH_SHORT).show()
                setResult(RESULT_CANCELED)
                finish()
            } else {
                // Each result becomes a Song that holds only its name and art URI. In artist mode
                // the name goes in the artist slot and in album mode in the album slot; all other
                // fields are zero or empty.
                adapter.submitList(items.map {
                    Song(0, "", if (mode == MODE_ARTISTS) it.name else "",
                        if (mode == MODE_ALBUMS) it.name else "", "", "", 0, 0, "", it.artUri, "")
                })
            }
        }
    }
}
