package com.evbevex.aura.music.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evbevex.aura.music.R
import com.evbevex.aura.music.data.Song
import com.evbevex.aura.music.databinding.ItemSongBinding
import com.evbevex.aura.music.util.formatDurationMs

/**
 * Rows of item_song; the current song's title is drawn in the accent colour.
 */
class SongAdapter(
    private val onClick: (position: Int) -> Unit,
    private val onMore: (Song, View) -> Unit
) : ListAdapter<Song, SongAdapter.Holder>(SongDiff) {

    private var currentSongId: Long? = null

    var accentColor = 0
        set(value) {
            field = value
            notifyItemRangeChanged(0, itemCount)
        }

    class Holder(val binding: ItemSongBinding) : RecyclerView.ViewHolder(binding.root) {
        val titleColors = binding.txtTitle.textColors
    }

    fun setCurrentSongId(id: Long?) {
        if (id == currentSongId) return
        val old = currentSongId
        currentSongId = id
        currentList.forEachIndexed { i, song -> if (song.id == old || song.id == id) notifyItemChanged(i) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(ItemSongBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        holder.binding.root.setOnClickListener {
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onClick)
        }
        holder.binding.btnMore.setOnClickListener { v ->
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onMore(getItem(it), v) }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val song = getItem(position)
        val current = song.id == currentSongId
        with(holder.binding) {
            txtTitle.text = song.title
            txtArtist.text = song.artist
            txtDuration.text = formatDurationMs(song.duration)
            if (current) txtTitle.setTextColor(accentColor) else txtTitle.setTextColor(holder.titleColors)
            root.isActivated = current
            layoutCheck.visibility = View.GONE
            Glide.with(imgAlbumArt)
                .load(song.albumArtUri)
                .placeholder(R.drawable.aura_logo)
                .error(R.drawable.aura_logo)
                .into(imgAlbumArt)
        }
    }

    private object SongDiff : DiffUtil.ItemCallback<Song>() {
        override fun areItemsTheSame(oldItem: Song, newItem: Song) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Song, newItem: Song) = oldItem == newItem
    }
}
