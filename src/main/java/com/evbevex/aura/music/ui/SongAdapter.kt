/*
 * Shows the song list through ListAdapter diffing and adds two pieces of state on top: the id of
 * the current song and a set of selected ids. Both are keyed by Song.id rather than by position,
 * so they survive reordering and filtering. Selected ids whose song has left the list are dropped
 * in onCurrentListChanged. Any change to the selection rebinds every row, because the check column
 * appears on all rows as soon as one id is selected, and then reports the new count. Each holder's
 * listeners are set once and look up the row's position at click time.
 */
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
 * Rows of item_song; the current song's title is drawn in the accent colour. A long press starts
 * selection: while any song is selected, a tap toggles a row instead of playing it.
 */
class SongAdapter(
    private val onClick: (position: Int) -> Unit,
    private val onMore: (Song, View) -> Unit
) : ListAdapter<Song, SongAdapter.Holder>(SongDiff) {

    /**
     * Null when no row is marked; onBindViewHolder compares it with each row's id.
     */
    private var currentSongId: Long? = null
    private val selectedIds = mutableSetOf<Long>()

    /** Told the number of selected songs after every change; 0 means selection ended. */
    var onSelectionChanged: ((Int) -> Unit)? = null

    /** The selected songs in list order. */
    val selectedSongs: List<Song> get() = currentList.filter { it.id in selectedIds }

    /**
     * Setting it rebinds every row, so the current row picks up the new colour.
     */
    var accentColor = 0
        set(value) {
            field = value
            notifyItemRangeChanged(0, itemCount)
        }

    class Holder(val binding: ItemSongBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The title's original ColorStateList is captured at inflation; it restores a recycled row
         * that was once tinted with the accent.
         */
        val titleColors = binding.txtTitle.textColors
    }

    fun setCurrentSongId(id: Long?) {
        if (id == currentSongId) return
        val old = currentSongId
        currentSongId = id
        // Only the rows of the previous and the new current song are rebound; a null on either
        // side matches no row.
        currentList.forEachIndexed { i, song -> if (song.id == old || song.id == id) notifyItemChanged(i) }
    }

    fun clearSelection() {
        if (selectedIds.isEmpty()) return
        selectedIds.clear()
        selectionChanged()
    }

    private fun toggleSelection(position: Int) {
        val id = getItem(position).id
        // remove returns false when the id was absent, so this one line both deselects and
        // selects.
        if (!selectedIds.remove(id)) selectedIds.add(id)
        selectionChanged()
    }

    private fun selectionChanged() {
        notifyItemRangeChanged(0, itemCount)
        onSelectionChanged?.invoke(selectedIds.size)
    }

    /** Songs that left the list (filtered out, deleted) leave the selection too. */
    override fun onCurrentListChanged(previousList: List<Song>, currentList: List<Song>) {
        // retainAll returns true only when something was removed, so the callback fires only for a
        // real change.
        if (selectedIds.retainAll(currentList.map { it.id }.toSet())) selectionChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(ItemSongBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        holder.binding.root.setOnClickListener {
            // The position is read at click time; NO_POSITION, which occurs during a pending
            // update, drops the tap.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                ?.let { if (selectedIds.isEmpty()) onClick(it) else toggleSelection(it) }
        }
        holder.binding.root.setOnLongClickListener {
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(::toggleSelection)
            // Returning true consumes the long press, so no click follows it.
            true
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
            layoutCheck.visibility = if (selectedIds.isEmpty()) View.GONE else View.VISIBLE
            imgCheck.setImageResource(if (song.id in selectedIds) R.drawable.ic_check_circle else R.drawable.ic_check_circle_outline)
            Glide.with(imgAlbumArt)
                .load(song.albumArtUri)
                .placeholder(R.drawable.aura_logo)
                .error(R.drawable.aura_logo)
                .into(imgAlbumArt)
        }
    }

    private object SongDiff : DiffUtil.ItemCallback<Song>() {
        override fun areItemsTheSame(oldItem: Song, newItem: Song) = oldItem.id == newItem.id
        /**
         * A row is rebound when Song's equals reports any difference.
         */
        override fun areContentsTheSame(oldItem: Song, newItem: Song) = oldItem == newItem
    }
}
