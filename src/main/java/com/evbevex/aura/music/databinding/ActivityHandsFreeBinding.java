/*
 * Binds the hands-free player screen layout to typed view references. inflate builds the tree from
 * R.layout.activity_hands_free and passes it to bind. bind looks up each required child id in a
 * fixed order and, only if every one is present, builds the binding through the private
 * constructor. A missing id stops bind at the first absent view and throws, so a returned binding
 * never has a null field. The fields are final and set once, so the binding holds nothing but the
 * root and these view references.
 */
package com.evbevex.aura.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evbevex.aura.music.R;
import com.evbevex.aura.music.ui.VisualizerView;

/**
 * Instances come only from bind, since the constructor is private. getRoot returns the top
 * ConstraintLayout, which bind casts from the view it is given, so a layout whose root is another
 * class fails there with ClassCastException.
 */
public final class ActivityHandsFreeBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed through getRoot; bind does not search for
   * it by id because it is the view passed in.
   */
  private final ConstraintLayout rootView;

  public final CardView albumArtCard;

  public final VisualizerView bottomVisualizer;

  /**
   * Declared as LinearLayout, not as a button: the view with this id must be a LinearLayout or a
   * subclass, or the typed assignment in bind throws ClassCastException.
   */
  public final LinearLayout btnAuraStatus;

  public final ImageButton btnBack;

  public final ImageButton btnNext;

  public final ImageButton btnPlayPause;

  public final ImageButton btnPrevious;

  public final ImageButton btnRepeat;

  public final ImageButton btnShuffle;

  public final ImageButton btnSideEq;

  public final ImageButton btnSideFav;

  public final ImageButton btnSideMusic;

  public final ImageButton btnSideSettings;

  public final LinearLayout controlsRow;

  /**
   * Guideline is a ConstraintLayout helper view; it is looked up and required like the others, so
   * removing it from the layout makes bind throw.
   */
  public final Guideline guidelineCenter;

  public final SeekBar handsFreeSeekBar;

  public final ImageView imgAlbumArt;

  public final ImageView imgVoiceIndicator;

  public final FrameLayout micContainer;

  public final VisualizerView miniWave;

  public final ConstraintLayout playerContainer;

  /**
   * Typed as plain View, so a view of any class with this id passes bind; the same holds for
   * ring2.
   */
  public final View ring1;

  public final View ring2;

  public final LinearLayout sayBox;

  public final LinearLayout sidebar;

  public final TextView txtClock;

  public final TextView txtCurrentTime;

  public final TextView txtHandsFreeAlbum;

  public final TextView txtHandsFreeArtist;

  public final TextView txtHandsFreeTrack;

  public final TextView txtModeHint;

  public final TextView txtTotalTime;

  public final LinearLayout voiceLabelRow;

  public final ConstraintLayout voicePanel;

  public final VisualizerView voiceWaveform;

  /**
   * Takes one argument per required view, in the same order that bind passes them. Adding a view
   * to the layout means adding a field, a parameter here, an assignment below and a lookup in
   * bind. Keep the argument order aligned, because many parameters share a type and a swapped pair
   * would still compile.
   */
  private ActivityHandsFreeBinding(@NonNull ConstraintLayout rootView, @NonNull CardView albumArtCard,
      @NonNull VisualizerView bottomVisualizer, @NonNull LinearLayout btnAuraStatus,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnNext, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPrevious, @NonNull ImageButton btnRepeat,
      @NonNull ImageButton btnShuffle, @NonNull ImageButton btnSideEq,
      @NonNull ImageButton btnSideFav, @NonNull ImageButton btnSideMusic,
      @NonNull ImageButton btnSideSettings, @NonNull LinearLayout controlsRow,
      @NonNull Guideline guidelineCenter, @NonNull SeekBar handsFreeSeekBar,
      @NonNull ImageView imgAlbumArt, @NonNull ImageView imgVoiceIndicator,
      @NonNull FrameLayout micContainer, @NonNull VisualizerView miniWave,
      @NonNull ConstraintLayout playerContainer, @NonNull View ring1, @NonNull View ring2,
      @NonNull LinearLayout sayBox, @NonNull LinearLayout sidebar, @NonNull TextView txtClock,
      @NonNull TextView txtCurrentTime, @NonNull TextView txtHandsFreeAlbum,
      @NonNull TextView txtHandsFreeArtist, @NonNull TextView txtHandsFreeTrack,
      @NonNull TextView txtModeHint, @NonNull TextView txtTotalTime,
      @NonNull LinearLayout voiceLabelRow, @NonNull ConstraintLayout voicePanel,
      @NonNull VisualizerView voiceWaveform) {
    this.rootView = rootView;
    this.albumArtCard = albumArtCard;
    this.bottomVisualizer = bottomVisualizer;
    this.btnAuraStatus = btnAuraStatus;
    this.btnBack = btnBack;
    this.btnNext = btnNext;
    this.btnPlayPause = btnPlayPause;
    this.btnPrevious = btnPrevious;
    this.btnRepeat = btnRepeat;
    this.btnShuffle = btnShuffle;
    this.btnSideEq = btnSideEq;
    this.btnSideFav = btnSideFav;
    this.btnSideMusic = btnSideMusic;
    this.btnSideSettings = btnSideSettings;
    this.controlsRow = controlsRow;
    this.guidelineCenter = guidelineCenter;
    this.handsFreeSeekBar = handsFreeSeekBar;
    this.imgAlbumArt = imgAlbumArt;
    this.imgVoiceIndicator = imgVoiceIndicator;
    this.micContainer = micContainer;
    this.miniWave = miniWave;
    this.playerContainer = playerContainer;
    this.ring1 = ring1;
    this.ring2 = ring2;
    this.sayBox = sayBox;
    this.sidebar = sidebar;
    this.txtClock = txtClock;
    this.txtCurrentTime = txtCurrentTime;
    this.txtHandsFreeAlbum = txtHandsFreeAlbum;
    this.txtHandsFreeArtist = txtHandsFreeArtist;
    this.txtHandsFreeTrack = txtHandsFreeTrack;
    this.txtModeHint = txtModeHint;
    this.txtTotalTime = txtTotalTime;
    this.voiceLabelRow = voiceLabelRow;
    this.voicePanel = voicePanel;
    this.voiceWaveform = voiceWaveform;
  }

  /**
   * Returns the same root instance on every call; for a binding made by inflate, this is the view
   * that was created and optionally attached there.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params from a parent
   * until the caller adds it somewhere.
   */
  @NonNull
  public static ActivityHandsFreeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is added with
   * parent.addView. With a parent but attachToParent false, the parent only supplies layout params
   * during inflation.
   */
  @NonNull
  public static ActivityHandsFreeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater so that it returns the layout root itself rather than
    // the parent. Attaching is done by hand below, which keeps the root available for bind in both
    // cases.
    View root = inflater.inflate(R.layout.activity_hands_free, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The freshly inflated tree still goes through bind, so a layout that lacks a required id
    // throws here as well.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one made by inflate. The ids are searched among the
   * descendants of rootView, and rootView itself must be a ConstraintLayout for the final cast.
   */
  @NonNull
  public static ActivityHandsFreeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup so that, on a break, it still holds the id that failed. The
      // checks run in this fixed order, so only the first missing view is reported. For example,
      // if both guidelineCenter and sidebar were absent, the break happens at guidelineCenter and
      // sidebar is never searched.
      id = R.id.albumArtCard;
      // findChildViewById is generic, so assigning its result to a CardView local inserts a cast.
      // A view with this id but of another class throws ClassCastException instead of returning
      // null.
      CardView albumArtCard = ViewBindings.findChildViewById(rootView, id);
      if (albumArtCard == null) {
        break missingId;
      }

      id = R.id.bottomVisualizer;
      VisualizerView bottomVisualizer = ViewBindings.findChildViewById(rootView, id);
      if (bottomVisualizer == null) {
        break missingId;
      }

      id = R.id.btnAuraStatus;
      LinearLayout btnAuraStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnAuraStatus == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnNext;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPrevious;
      ImageButton btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.btnRepeat;
      ImageButton btnRepeat = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeat == null) {
        break missingId;
      }

      id = R.id.btnShuffle;
      ImageButton btnShuffle = ViewBindings.findChildViewById(rootView, id);
      if (btnShuffle == null) {
        break missingId;
      }

      id = R.id.btnSideEq;
      ImageButton btnSideEq = ViewBindings.findChildViewById(rootView, id);
      if (btnSideEq == null) {
        break missingId;
      }

      id = R.id.btnSideFav;
      ImageButton btnSideFav = ViewBindings.findChildViewById(rootView, id);
      if (btnSideFav == null) {
        break missingId;
      }

      id = R.id.btnSideMusic;
      ImageButton btnSideMusic = ViewBindings.findChildViewById(rootView, id);
      if (btnSideMusic == null) {
        break missingId;
      }

      id = R.id.btnSideSettings;
      ImageButton btnSideSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSideSettings == null) {
        break missingId;
      }

      id = R.id.controlsRow;
      LinearLayout controlsRow = ViewBindings.findChildViewById(rootView, id);
      if (controlsRow == null) {
        break missingId;
      }

      id = R.id.guidelineCenter;
      Guideline guidelineCenter = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCenter == null) {
        break missingId;
      }

      id = R.id.handsFreeSeekBar;
      SeekBar handsFreeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (handsFreeSeekBar == null) {
        break missingId;
      }

      id = R.id.imgAlbumArt;
      ImageView imgAlbumArt = ViewBindings.findChildViewById(rootView, id);
      if (imgAlbumArt == null) {
        break missingId;
      }

      id = R.id.imgVoiceIndicator;
      ImageView imgVoiceIndicator = ViewBindings.findChildViewById(rootView, id);
      if (imgVoiceIndicator == null) {
        break missingId;
      }

      id = R.id.micContainer;
      FrameLayout micContainer = ViewBindings.findChildViewById(rootView, id);
      if (micContainer == null) {
        break missingId;
      }

      id = R.id.miniWave;
      VisualizerView miniWave = ViewBindings.findChildViewById(rootView, id);
      if (miniWave == null) {
        break missingId;
      }

      id = R.id.playerContainer;
      ConstraintLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.ring1;
      View ring1 = ViewBindings.findChildViewById(rootView, id);
      if (ring1 == null) {
        break missingId;
      }

      id = R.id.ring2;
      View ring2 = ViewBindings.findChildViewById(rootView, id);
      if (ring2 == null) {
        break missingId;
      }

      id = R.id.sayBox;
      LinearLayout sayBox = ViewBindings.findChildViewById(rootView, id);
      if (sayBox == null) {
        break missingId;
      }

      id = R.id.sidebar;
      LinearLayout sidebar = ViewBindings.findChildViewById(rootView, id);
      if (sidebar == null) {
        break missingId;
      }

      id = R.id.txtClock;
      TextView txtClock = ViewBindings.findChildViewById(rootView, id);
      if (txtClock == null) {
        break missingId;
      }

      id = R.id.txtCurrentTime;
      TextView txtCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentTime == null) {
        break missingId;
      }

      id = R.id.txtHandsFreeAlbum;
      TextView txtHandsFreeAlbum = ViewBindings.findChildViewById(rootView, id);
      if (txtHandsFreeAlbum == null) {
        break missingId;
      }

      id = R.id.txtHandsFreeArtist;
      TextView txtHandsFreeArtist = ViewBindings.findChildViewById(rootView, id);
      if (txtHandsFreeArtist == null) {
        break missingId;
      }

      id = R.id.txtHandsFreeTrack;
      TextView txtHandsFreeTrack = ViewBindings.findChildViewById(rootView, id);
      if (txtHandsFreeTrack == null) {
        break missingId;
      }

      id = R.id.txtModeHint;
      TextView txtModeHint = ViewBindings.findChildViewById(rootView, id);
      if (txtModeHint == null) {
        break missingId;
      }

      id = R.id.txtTotalTime;
      TextView txtTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalTime == null) {
        break missingId;
      }

      id = R.id.voiceLabelRow;
      LinearLayout voiceLabelRow = ViewBindings.findChildViewById(rootView, id);
      if (voiceLabelRow == null) {
        break missingId;
      }

      id = R.id.voicePanel;
      ConstraintLayout voicePanel = ViewBindings.findChildViewById(rootView, id);
      if (voicePanel == null) {
        break missingId;
      }

      id = R.id.voiceWaveform;
      VisualizerView voiceWaveform = ViewBindings.findChildViewById(rootView, id);
      if (voiceWaveform == null) {
        break missingId;
      }

      // Only reached when every one of the 35 lookups found a view, so every field of the new
      // binding is non-null. The cast of rootView is the one place where the root's class is
      // checked.
      return new ActivityHandsFreeBinding((ConstraintLayout) rootView, albumArtCard,
          bottomVisualizer, btnAuraStatus, btnBack, btnNext, btnPlayPause, btnPrevious, btnRepeat,
          btnShuffle, btnSideEq, btnSideFav, btnSideMusic, btnSideSettings, controlsRow,
          guidelineCenter, handsFreeSeekBar, imgAlbumArt, imgVoiceIndicator, micContainer, miniWave,
          playerContainer, ring1, ring2, sayBox, sidebar, txtClock, txtCurrentTime,
          txtHandsFreeAlbum, txtHandsFreeArtist, txtHandsFreeTrack, txtModeHint, txtTotalTime,
          voiceLabelRow, voicePanel, voiceWaveform);
    }
    // Turns the failed id into its resource name in package:type/entry form. For example, when the
    // voicePanel check breaks out, the name ends in id/voicePanel, so the message names the view
    // that the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException rather than returning null, so callers never receive a partly
    // bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
