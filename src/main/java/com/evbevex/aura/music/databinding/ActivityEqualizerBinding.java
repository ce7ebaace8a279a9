/*
 * Gives typed, non-null access to the twenty-four views of the equalizer screen plus its
 * ConstraintLayout root. A binding comes from one of the inflate overloads, which inflate the
 * equalizer layout and then delegate to bind, or from calling bind on a view inflated elsewhere.
 * bind looks up each required view in a fixed order and builds the binding only when every lookup
 * succeeds. Otherwise it throws NullPointerException naming the first missing id. The view fields
 * are final and set once, so a binding keeps pointing at the same views for its whole life.
 */
package com.evbevex.aura.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evbevex.aura.music.R;
import com.evbevex.aura.music.ui.FrequencyGraphView;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivityEqualizerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Declared as a TextView, so any view with this id that is a TextView or a subclass of it binds
   * here.
   */
  @NonNull
  public final TextView btnPresetSelector;

  @NonNull
  public final ImageButton btnReset;

  @NonNull
  public final ImageButton btnSavePreset;

  @NonNull
  public final CardView cardGraph;

  @NonNull
  public final LinearLayout containerBands;

  /**
   * An app-defined view type; the view with this id in the layout must be a FrequencyGraphView, or
   * the assignment in bind fails.
   */
  @NonNull
  public final FrequencyGraphView frequencyGraph;

  @NonNull
  public final NestedScrollView layoutEffects;

  @NonNull
  public final LinearLayout layoutPresets;

  @NonNull
  public final HorizontalScrollView scrollSliders;

  @NonNull
  public final SeekBar seekAmplifyGain;

  @NonNull
  public final SeekBar seekBassBoost;

  @NonNull
  public final SeekBar seekLoudness;

  @NonNull
  public final SeekBar seekVirtualizer;

  @NonNull
  public final SwitchMaterial switchAmplify;

  @NonNull
  public final SwitchMaterial switchEq;

  @NonNull
  public final SwitchMaterial switchPerSong;

  @NonNull
  public final TextView txtAmplifyDesc;

  @NonNull
  public final TextView txtAmplifyValue;

  @NonNull
  public final TextView txtBassValue;

  @NonNull
  public final TextView txtLoudnessValue;

  @NonNull
  public final TextView txtSongLink;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final TextView txtVirtualizerValue;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the constructor itself stores them unchecked.
   */
  private ActivityEqualizerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnPresetSelector,
      @NonNull ImageButton btnReset, @NonNull ImageButton btnSavePreset,
      @NonNull CardView cardGraph, @NonNull LinearLayout containerBands,
      @NonNull FrequencyGraphView frequencyGraph, @NonNull NestedScrollView layoutEffects,
      @NonNull LinearLayout layoutPresets, @NonNull HorizontalScrollView scrollSliders,
      @NonNull SeekBar seekAmplifyGain, @NonNull SeekBar seekBassBoost, @NonNull SeekBar seekLoudness,
      @NonNull SeekBar seekVirtualizer, @NonNull SwitchMaterial switchAmplify,
      @NonNull SwitchMaterial switchEq, @NonNull SwitchMaterial switchPerSong,
      @NonNull TextView txtAmplifyDesc, @NonNull TextView txtAmplifyValue,
      @NonNull TextView txtBassValue, @NonNull TextView txtLoudnessValue,
      @NonNull TextView txtSongLink, @NonNull TextView txtTitle,
      @NonNull TextView txtVirtualizerValue) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnPresetSelector = btnPresetSelector;
    this.btnReset = btnReset;
    this.btnSavePreset = btnSavePreset;
    this.cardGraph = cardGraph;
    this.containerBands = containerBands;
    this.frequencyGraph = frequencyGraph;
    this.layoutEffects = layoutEffects;
    this.layoutPresets = layoutPresets;
    this.scrollSliders = scrollSliders;
    this.seekAmplifyGain = seekAmplifyGain;
    this.seekBassBoost = seekBassBoost;
    this.seekLoudness = seekLoudness;
    this.seekVirtualizer = seekVirtualizer;
    this.switchAmplify = switchAmplify;
    this.switchEq = switchEq;
    this.switchPerSong = switchPerSong;
    this.txtAmplifyDesc = txtAmplifyDesc;
    this.txtAmplifyValue = txtAmplifyValue;
    this.txtBassValue = txtBassValue;
    this.txtLoudnessValue = txtLoudnessValue;
    this.txtSongLink = txtSongLink;
    this.txtTitle = txtTitle;
    this.txtVirtualizerValue = txtVirtualizerValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root that bind received, already cast, so callers can pass it straight to
    // setContentView or add it to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityEqualizerBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attachment, so the root gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEqualizerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always refused here and done by hand just below, so the parent only shapes
    // layout params during inflation. A true attachToParent with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_equalizer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEqualizerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the constructor and falling
    // through to the throw. For example, if the layout lacked switchEq, the fifteen lookups from
    // btnBack to switchAmplify would succeed, id would be set to the switchEq id, the lookup would
    // return null, and the message would name that resource.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById is generic and takes its result type from the variable. A view that
      // exists under this id but has another class therefore throws ClassCastException here rather
      // than returning null.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnPresetSelector;
      TextView btnPresetSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnPresetSelector == null) {
        break missingId;
      }

      id = R.id.btnReset;
      ImageButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSavePreset;
      ImageButton btnSavePreset = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePreset == null) {
        break missingId;
      }

      id = R.id.cardGraph;
      CardView cardGraph = ViewBindings.findChildViewById(rootView, id);
      if (cardGraph == null) {
        break missingId;
      }

      id = R.id.containerBands;
      LinearLayout containerBands = ViewBindings.findChildViewById(rootView, id);
      if (containerBands == null) {
        break missingId;
      }

      id = R.id.frequencyGraph;
      // Same lookup as the others; only the declared type differs, so the app's own graph class
      // must be the view placed under this id.
      FrequencyGraphView frequencyGraph = ViewBindings.findChildViewById(rootView, id);
      if (frequencyGraph == null) {
        break missingId;
      }

      id = R.id.layoutEffects;
      NestedScrollView layoutEffects = ViewBindings.findChildViewById(rootView, id);
      if (layoutEffects == null) {
        break missingId;
      }

      id = R.id.layoutPresets;
      LinearLayout layoutPresets = ViewBindings.findChildViewById(rootView, id);
      if (layoutPresets == null) {
        break missingId;
      }

      id = R.id.scrollSliders;
      HorizontalScrollView scrollSliders = ViewBindings.findChildViewById(rootView, id);
      if (scrollSliders == null) {
        break missingId;
      }

      // The four SeekBar lookups differ only in id. Swapping two ids would still bind, but each
      // field would then point at the other control.
      id = R.id.seekAmplifyGain;
      SeekBar seekAmplifyGain = ViewBindings.findChildViewById(rootView, id);
      if (seekAmplifyGain == null) {
        break missingId;
      }

      id = R.id.seekBassBoost;
      SeekBar seekBassBoost = ViewBindings.findChildViewById(rootView, id);
      if (seekBassBoost == null) {
        break missingId;
      }

      id = R.id.seekLoudness;
      SeekBar seekLoudness = ViewBindings.findChildViewById(rootView, id);
      if (seekLoudness == null) {
        break missingId;
      }

      id = R.id.seekVirtualizer;
      SeekBar seekVirtualizer = ViewBindings.findChildViewById(rootView, id);
      if (seekVirtualizer == null) {
        break missingId;
      }

      id = R.id.switchAmplify;
      SwitchMaterial switchAmplify = ViewBindings.findChildViewById(rootView, id);
      if (switchAmplify == null) {
        break missingId;
      }

      id = R.id.switchEq;
      SwitchMaterial switchEq = ViewBindings.findChildViewById(rootView, id);
      if (switchEq == null) {
        break missingId;
      }

      id = R.id.switchPerSong;
      SwitchMaterial switchPerSong = ViewBindings.findChildViewById(rootView, id);
      if (switchPerSong == null) {
        break missingId;
      }

      id = R.id.txtAmplifyDesc;
      TextView txtAmplifyDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtAmplifyDesc == null) {
        break missingId;
      }

      id = R.id.txtAmplifyValue;
      TextView txtAmplifyValue = ViewBindings.findChildViewById(rootView, id);
      if (txtAmplifyValue == null) {
        break missingId;
      }

      id = R.id.txtBassValue;
      TextView txtBassValue = ViewBindings.findChildViewById(rootView, id);
      if (txtBassValue == null) {
        break missingId;
      }

      id = R.id.txtLoudnessValue;
      TextView txtLoudnessValue = ViewBindings.findChildViewById(rootView, id);
      if (txtLoudnessValue == null) {
        break missingId;
      }

      id = R.id.txtSongLink;
      TextView txtSongLink = ViewBindings.findChildViewById(rootView, id);
      if (txtSongLink == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txtVirtualizerValue;
      TextView txtVirtualizerValue = ViewBindings.findChildViewById(rootView, id);
      if (txtVirtualizerValue == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order. Many parameters share a type,
      // such as the eight TextViews, so a swap would still compile but bind the wrong view to a
      // field. The root cast throws ClassCastException if the layout root is not a
      // ConstraintLayout.
      return new ActivityEqualizerBinding((ConstraintLayout) rootView, btnBack, btnPresetSelector,
          btnReset, btnSavePreset, cardGraph, containerBands, frequencyGraph, layoutEffects,
          layoutPresets, scrollSliders, seekAmplifyGain, seekBassBoost, seekLoudness,
          seekVirtualizer, switchAmplify, switchEq, switchPerSong, txtAmplifyDesc,
          txtAmplifyValue, txtBassValue, txtLoudnessValue, txtSongLink, txtTitle,
          txtVirtualizerValue);
    }
    // Reached only after a break, with id holding the first missing view's id; getResourceName
    // turns it into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
