/*
 * Connects the item_song layout to code: inflate builds the view tree, and bind looks up seven
 * ID-tagged child views under its LinearLayout root and keeps them in final fields, so callers
 * never repeat the lookups. Both inflate overloads end in bind. A layout missing any required ID
 * therefore fails when the binding is created, with a NullPointerException naming that ID, rather
 * than later when the view is used.
 */
package com.evbevex.aura.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evbevex.aura.music.R;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * A view binding for the item_song layout.
 * This class holds direct references to the root view and its child views.
 */
public final class ItemSongBinding implements ViewBinding {

  /**
   * Returned by getRoot; bind casts whatever view it receives to LinearLayout, so the layout's
   * root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ShapeableImageView imgAlbumArt;

  @NonNull
  public final ImageView imgCheck;

  @NonNull
  public final FrameLayout layoutCheck;

  @NonNull
  public final TextView txtArtist;

  @NonNull
  public final TextView txtDuration;

  @NonNull
  public final TextView txtTitle;

  private ItemSongBinding(
      @NonNull LinearLayout rootView,
      @NonNull ImageButton btnMore,
      @NonNull ShapeableImageView imgAlbumArt,
      @NonNull ImageView imgCheck,
      @NonNull FrameLayout layoutCheck,
      @NonNull TextView txtArtist,
      @NonNull TextView txtDuration,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.imgAlbumArt = imgAlbumArt;
    this.imgCheck = imgCheck;
    this.layoutCheck = layoutCheck;
    this.txtArtist = txtArtist;
    this.txtDuration = txtDuration;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ItemSongBinding from a LayoutInflater.
   */
  @NonNull
  public static ItemSongBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to derive layout parameters from, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ItemSongBinding from a LayoutInflater and parent ViewGroup.
   */
  @NonNull
  public static ItemSongBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout's own root and
    // not the parent. Passing parent still lets the inflater build layout params for it, and
    // attaching happens just below, which needs a non-null parent when attachToParent is true.
    View view = inflater.inflate(R.layout.item_song, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /**
   * Binds a view hierarchy to a new instance of ItemSongBinding.
   */
  @NonNull
  public static ItemSongBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when a lookup returns null and the labeled block is left
    // early, id still holds the view that was missing; the message after the block reads it.
    int id;
    missingId: {
      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.imgAlbumArt;
      ShapeableImageView imgAlbumArt = ViewBindings.findChildViewById(rootView, id);
      if (imgAlbumArt == null) {
        break missingId;
      }

      id = R.id.imgCheck;
      ImageView imgCheck = ViewBindings.findChildViewById(rootView, id);
      if (imgCheck == null) {
        break missingId;
      }

      id = R.id.layoutCheck;
      FrameLayout layoutCheck = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheck == null) {
        break missingId;
      }

      id = R.id.txtArtist;
      TextView txtArtist = ViewBindings.findChildViewById(rootView, id);
      if (txtArtist == null) {
        break missingId;
      }

      id = R.id.txtDuration;
      TextView txtDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtDuration == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view.
      return new ItemSongBinding((LinearLayout) rootView, btnMore, imgAlbumArt, imgCheck,
          layoutCheck, txtArtist, txtDuration, txtTitle);
    }
    // Example: if imgCheck is absent, the btnMore and imgAlbumArt checks pass, id holds
    // R.id.imgCheck, and the exception text ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
