package com.evbevex.aura.music.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evbevex.aura.music.R
import com.evbevex.aura.music.data.Song
import com.evbevex.aura.music.databinding.ItemAlbumTileBinding

/**
 * Grid tiles for the album/artist browser. Each entry carries its name in the artist field when
 * [isArtist] is set, else in the album field; a tap hands that name to [onClick].
 */
class AlbumTileAdapter(
    private val isArtist: Boolean,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<AlbumTileAdapter.Holder>() {

    private var items = emptyList<Song>()

    class Holder(val binding: ItemAlbumTileBinding) : RecyclerView.ViewHolder(binding.root)

    fun submitList(list: List<Song>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAlbumTileBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val song = items[position]
        val name = if (isArtist) song.artist else song.album
        holder.binding.txtName.text = name
        Glide.with(holder.binding.imgAlbumArt)
            .load(song.albumArtUri)
            .placeholder(R.drawable.aura_logo)
            .error(R.drawable.aura_logo)
            .into(holder.binding.imgAlbumArt)
        holder.binding.root.setOnClickListener { onClick(name) }
    }

    override fun getItemCount() = items.size
}
