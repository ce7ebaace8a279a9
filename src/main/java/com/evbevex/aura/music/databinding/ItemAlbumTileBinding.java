/*
 * Binds the album tile layout's two required children, a ShapeableImageView and a TextView, to
 * final fields: inflate builds item_album_tile and passes it to bind, which either returns a
 * binding rooted at the tile's ConstraintLayout or throws naming the first missing id.
 */
package com.evbevex.aura.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evbevex.aura.music.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemAlbumTileBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  /**
   * The view with this id must be a ShapeableImageView or a subclass; a plain ImageView there
   * makes bind throw ClassCastException.
   */
  public final ShapeableImageView imgAlbumArt;

  public final TextView txtName;

  private ItemAlbumTileBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView imgAlbumArt, @NonNull TextView txtName) {
    this.rootView = rootView;
    this.imgAlbumArt = imgAlbumArt;
    this.txtName = txtName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_album_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumTileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.imgAlbumArt;
      ShapeableImageView imgAlbumArt = ViewBindings.findChildViewById(rootView, id);
      if (imgAlbumArt == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root must be a ConstraintLayout for this
      // cast.
      return new ItemAlbumTileBinding((ConstraintLayout) rootView, imgAlbumArt, txtName);
    }
    // If imgAlbumArt is missing, id still holds R.id.imgAlbumArt, so the message names that id and
    // txtName is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
