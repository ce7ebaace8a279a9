/*
 * Binds the lyrics screen layout, whose root is a FrameLayout, to typed view references. inflate
 * builds R.layout.activity_lyrics and always hands the tree to bind. bind checks the 18 required
 * child ids in declared order, then constructs the binding or throws with the name of the first id
 * it could not find. Fields are final and assigned once in the private constructor.
 */
package com.evbevex.aura.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evbevex.aura.music.R;

/**
 * Can only be created through bind, so every instance has all 18 child references set and a
 * FrameLayout root.
 */
public final class ActivityLyricsBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final ImageButton btnBack;

  /**
   * Typed as Button, unlike the ImageButton fields, so the layout view with this id must be a
   * Button or a subclass; btnLyricsSaveSync follows the same rule.
   */
  public final Button btnLyricsManualSync;

  public final ImageButton btnLyricsNext;

  public final ImageButton btnLyricsPlayPause;

  public final ImageButton btnLyricsPrevious;

  public final ImageButton btnLyricsPronunciation;

  public final Button btnLyricsSaveSync;

  public final ImageView imgLyricsBackdrop;

  public final ImageView imgLyricsMiniArt;

  public final LinearLayout lyricsContent;

  /**
   * Plain View type, so bind only checks that something with this id exists, whatever its class.
   */
  public final View lyricsCorrectnessDot;

  public final LinearLayout lyricsMiniPlayer;

  public final RecyclerView recyclerLyrics;

  public final TextView txtLyricsArtist;

  public final TextView txtLyricsStatus;

  public final TextView txtLyricsTitle;

  public final TextView txtMiniArtist;

  public final TextView txtMiniTitle;

  /**
   * The parameter order must match the argument list in bind exactly. Many neighbours share a
   * type, for example the four ImageButton parameters after btnLyricsManualSync, so a swap would
   * compile and silently wire the wrong view.
   */
  private ActivityLyricsBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnLyricsManualSync, @NonNull ImageButton btnLyricsNext,
      @NonNull ImageButton btnLyricsPlayPause, @NonNull ImageButton btnLyricsPrevious,
      @NonNull ImageButton btnLyricsPronunciation, @NonNull Button btnLyricsSaveSync,
      @NonNull ImageView imgLyricsBackdrop, @NonNull ImageView imgLyricsMiniArt,
      @NonNull LinearLayout lyricsContent, @NonNull View lyricsCorrectnessDot,
      @NonNull LinearLayout lyricsMiniPlayer, @NonNull RecyclerView recyclerLyrics,
      @NonNull TextView txtLyricsArtist, @NonNull TextView txtLyricsStatus,
      @NonNull TextView txtLyricsTitle, @NonNull TextView txtMiniArtist,
      @NonNull TextView txtMiniTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLyricsManualSync = btnLyricsManualSync;
    this.btnLyricsNext = btnLyricsNext;
    this.btnLyricsPlayPause = btnLyricsPlayPause;
    this.btnLyricsPrevious = btnLyricsPrevious;
    this.btnLyricsPronunciation = btnLyricsPronunciation;
    this.btnLyricsSaveSync = btnLyricsSaveSync;
    this.imgLyricsBackdrop = imgLyricsBackdrop;
    this.imgLyricsMiniArt = imgLyricsMiniArt;
    this.lyricsContent = lyricsContent;
    this.lyricsCorrectnessDot = lyricsCorrectnessDot;
    this.lyricsMiniPlayer = lyricsMiniPlayer;
    this.recyclerLyrics = recyclerLyrics;
    this.txtLyricsArtist = txtLyricsArtist;
    this.txtLyricsStatus = txtLyricsStatus;
    this.txtLyricsTitle = txtLyricsTitle;
    this.txtMiniArtist = txtMiniArtist;
    this.txtMiniTitle = txtMiniTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLyricsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is required when attachToParent is true, since the root is then passed to
   * parent.addView. Passing a parent with false only lets the inflater create matching layout
   * params.
   */
  @NonNull
  public static ActivityLyricsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so it returns the FrameLayout root itself, which
    // bind needs for its cast.
    View root = inflater.inflate(R.layout.activity_lyrics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches the descendants of rootView for each id. If all are found, rootView is cast to
   * FrameLayout, so a tree with another root class throws ClassCastException after the lookups
   * succeed.
   */
  @NonNull
  public static ActivityLyricsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is updated before every lookup so that, after a break, it names the view that was
      // missing. Because the checks stop at the first null, btnBack missing means no later id is
      // even looked up.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLyricsManualSync;
      Button btnLyricsManualSync = ViewBindings.findChildViewById(rootView, id);
      if (btnLyricsManualSync == null) {
        break missingId;
      }

      id = R.id.btnLyricsNext;
      ImageButton btnLyricsNext = ViewBindings.findChildViewById(rootView, id);
      if (btnLyricsNext == null) {
        break missingId;
      }

      id = R.id.btnLyricsPlayPause;
      ImageButton btnLyricsPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnLyricsPlayPause == null) {
        break missingId;
      }

      id = R.id.btnLyricsPrevious;
      ImageButton btnLyricsPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnLyricsPrevious == null) {
        break missingId;
      }

      id = R.id.btnLyricsPronunciation;
      ImageButton btnLyricsPronunciation = ViewBindings.findChildViewById(rootView, id);
      if (btnLyricsPronunciation == null) {
        break missingId;
      }

      id = R.id.btnLyricsSaveSync;
      Button btnLyricsSaveSync = ViewBindings.findChildViewById(rootView, id);
      if (btnLyricsSaveSync == null) {
        break missingId;
      }

      id = R.id.imgLyricsBackdrop;
      ImageView imgLyricsBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (imgLyricsBackdrop == null) {
        break missingId;
      }

      id = R.id.imgLyricsMiniArt;
      ImageView imgLyricsMiniArt = ViewBindings.findChildViewById(rootView, id);
      if (imgLyricsMiniArt == null) {
        break missingId;
      }

      id = R.id.lyricsContent;
      LinearLayout lyricsContent = ViewBindings.findChildViewById(rootView, id);
      if (lyricsContent == null) {
        break missingId;
      }

      id = R.id.lyricsCorrectnessDot;
      View lyricsCorrectnessDot = ViewBindings.findChildViewById(rootView, id);
      if (lyricsCorrectnessDot == null) {
        break missingId;
      }

      id = R.id.lyricsMiniPlayer;
      LinearLayout lyricsMiniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (lyricsMiniPlayer == null) {
        break missingId;
      }

      id = R.id.recyclerLyrics;
      // Like every lookup here, assigning the generic result to a RecyclerView local casts it, so
      // a same-id view of another class throws ClassCastException instead of producing null.
      RecyclerView recyclerLyrics = ViewBindings.findChildViewById(rootView, id);
      if (recyclerLyrics == null) {
        break missingId;
      }

      id = R.id.txtLyricsArtist;
      TextView txtLyricsArtist = ViewBindings.findChildViewById(rootView, id);
      if (txtLyricsArtist == null) {
        break missingId;
      }

      id = R.id.txtLyricsStatus;
      TextView txtLyricsStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtLyricsStatus == null) {
        break missingId;
      }

      id = R.id.txtLyricsTitle;
      TextView txtLyricsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtLyricsTitle == null) {
        break missingId;
      }

      id = R.id.txtMiniArtist;
      TextView txtMiniArtist = ViewBindings.findChildViewById(rootView, id);
      if (txtMiniArtist == null) {
        break missingId;
      }

      id = R.id.txtMiniTitle;
      TextView txtMiniTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtMiniTitle == null) {
        break missingId;
      }

      // Reached only after all 18 views were found, so the resulting binding has no null fields.
      return new ActivityLyricsBinding((FrameLayout) rootView, btnBack, btnLyricsManualSync,
          btnLyricsNext, btnLyricsPlayPause, btnLyricsPrevious, btnLyricsPronunciation,
          btnLyricsSaveSync, imgLyricsBackdrop, imgLyricsMiniArt, lyricsContent,
          lyricsCorrectnessDot, lyricsMiniPlayer, recyclerLyrics, txtLyricsArtist, txtLyricsStatus,
          txtLyricsTitle, txtMiniArtist, txtMiniTitle);
    }
    // getResourceName yields the package:type/entry form of the failed id; for example, a missing
    // txtMiniTitle produces a message ending in id/txtMiniTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
