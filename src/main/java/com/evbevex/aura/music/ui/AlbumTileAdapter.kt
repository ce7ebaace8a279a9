/*
 * Binds a flat list of Song entries to grid tiles, each showing one name and a cover; submitList
 * replaces the whole list. From Q, a coroutine on the parent's lifecycle scope asks the content
 * resolver for a thumbnail on the IO dispatcher. Each holder keeps that coroutine's Job, so a
 * rebind cancels the previous load before a recycled tile can receive a stale bitmap. On older
 * versions the uri goes to Glide, which tracks requests per ImageView itself.
 */
package com.evbevex.aura.music.ui

import android.net.Uri
import android.os.Build
import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evbevex.aura.music.R
import com.evbevex.aura.music.data.Song
import com.evbevex.aura.music.databinding.ItemAlbumTileBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grid tiles for the album/artist browser. Each entry carries its name in the artist field when
 * [isArtist] is set, else in the album field; a tap hands that name to [onClick]. From API 29 the
 * art is a media-store audio uri, whose thumbnail the store serves; before that an albumart uri.
 */
class AlbumTileAdapter(
    private val isArtist: Boolean,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<AlbumTileAdapter.Holder>() {

    private var items = emptyList<Song>()

    /**
     * scope is the lifecycle scope of the RecyclerView's owner, so pending thumbnail loads are
     * cancelled when that owner is destroyed.
     */
    class Holder(val binding: ItemAlbumTileBinding, val scope: CoroutineScope) : RecyclerView.ViewHolder(binding.root) {
        var thumbnailJob: Job? = null
    }

    fun submitList(list: List<Song>) {
        items = list
        notifyDataSetChanged()
    }

    /**
     * The RecyclerView must have a lifecycle owner above it in the view tree; otherwise the !!
     * throws while the holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAlbumTileBinding.inflate(LayoutInflater.from(parent.context), parent, false), parent.findViewTreeLifecycleOwner()!!.lifecycleScope)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val song = items[position]
        val name = if (isArtist) song.artist else song.album
        holder.binding.txtName.text = name
        val image = holder.binding.imgAlbumArt
        // Cancelling first keeps a slower load for the tile's previous song from overwriting this
        // tile.
        holder.thumbnailJob?.cancel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The logo stays as placeholder and when the store has no thumbnail.
            image.setImageResource(R.drawable.aura_logo)
            holder.thumbnailJob = holder.scope.launch {
                val thumbnail = withContext(Dispatchers.IO) {
                    runCatching { image.context.contentResolver.loadThumbnail(Uri.parse(song.albumArtUri), THUMBNAIL_SIZE, null) }.getOrNull()
                }
                // This runs back on the lifecycle scope's main dispatcher, so the ImageView is
                // touched only on the UI thread.
                thumbnail?.let(image::setImageBitmap)
            }
        } else {
            Glide.with(image)
                .load(song.albumArtUri)
                .placeholder(R.drawable.aura_logo)
                .error(R.drawable.aura_logo)
                .into(image)
        }
        // The name captured at bind time is what the tap reports; each rebind replaces the
        // listener with the new name.
        holder.binding.root.setOnClickListener { onClick(name) }
    }

    override fun getItemCount() = items.size

    private companion object {
        /**
         * A single request size shared by every tile, allocated once.
         */
        val THUMBNAIL_SIZE = Size(512, 512)
    }
}
