package com.evbevex.aura.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evbevex.aura.music.R;
import com.evbevex.aura.music.ui.VerticalSeekBar;

/**
 * A view binding for the item_eq_slider layout.
 * This class holds direct references to the root view and its child views.
 */
public final class ItemEqSliderBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final VerticalSeekBar seekBand;

  @NonNull
  public final TextView txtFreq;

  @NonNull
  public final TextView txtGain;

  private ItemEqSliderBinding(
      @NonNull LinearLayout rootView,
      @NonNull VerticalSeekBar seekBand,
      @NonNull TextView txtFreq,
      @NonNull TextView txtGain) {
    this.rootView = rootView;
    this.seekBand = seekBand;
    this.txtFreq = txtFreq;
    this.txtGain = txtGain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ItemEqSliderBinding from a LayoutInflater.
   */
  @NonNull
  public static ItemEqSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ItemEqSliderBinding from a LayoutInflater and parent ViewGroup.
   */
  @NonNull
  public static ItemEqSliderBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root gets layout parameters generated from it. Attaching is
    // never done by the inflater; it is done separately below.
    View view = inflater.inflate(R.layout.item_eq_slider, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(view);
    }
    return bind(view);
  }

  /**
   * Binds a view hierarchy to a new instance of ItemEqSliderBinding.
   */
  @NonNull
  public static ItemEqSliderBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so breaking out of this block leaves id naming the
    // first missing view, which the message below reports.
    missingId: {
      id = R.id.seekBand;
      VerticalSeekBar seekBand = ViewBindings.findChildViewById(rootView, id);
      if (seekBand == null) {
        break missingId;
      }

      id = R.id.txtFreq;
      TextView txtFreq = ViewBindings.findChildViewById(rootView, id);
      if (txtFreq == null) {
        break missingId;
      }

      id = R.id.txtGain;
      TextView txtGain = ViewBindings.findChildViewById(rootView, id);
      if (txtGain == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the bound hierarchy is not a
      // LinearLayout.
      return new ItemEqSliderBinding((LinearLayout) rootView, seekBand, txtFreq, txtGain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
