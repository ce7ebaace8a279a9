/*
 * Connects the widget_aura layout to code: inflate builds the view tree, and bind resolves six
 * child views by ID and stores them, with the root, in final fields. Both inflate overloads end in
 * bind. A layout lacking any of those six IDs throws a NullPointerException naming the first one
 * missing, checked in the order the fields are listed.
 */
package com.evbevex.aura.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evbevex.aura.music.R;

/**
 * A view binding for the widget_aura layout.
 * This class holds direct references to the root view and its child views.
 */
public final class WidgetAuraBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetAlbumArt;

  @NonNull
  public final TextView widgetArtist;

  @NonNull
  public final ImageButton widgetBtnNext;

  @NonNull
  public final ImageButton widgetBtnPlayPause;

  @NonNull
  public final ImageButton widgetBtnPrev;

  /**
   * Not looked up as a child: bind fills it with the root itself, so this field and getRoot return
   * the same LinearLayout.
   */
  @NonNull
  public final LinearLayout widgetContainer;

  @NonNull
  public final TextView widgetTitle;

  private WidgetAuraBinding(
      @NonNull LinearLayout rootView,
      @NonNull ImageView widgetAlbumArt,
      @NonNull TextView widgetArtist,
      @NonNull ImageButton widgetBtnNext,
      @NonNull ImageButton widgetBtnPlayPause,
      @NonNull ImageButton widgetBtnPrev,
      @NonNull LinearLayout widgetContainer,
      @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetAlbumArt = widgetAlbumArt;
    this.widgetArtist = widgetArtist;
    this.widgetBtnNext = widgetBtnNext;
    this.widgetBtnPlayPause = widgetBtnPlayPause;
    this.widgetBtnPrev = widgetBtnPrev;
    this.widgetContainer = widgetContainer;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of WidgetAuraBinding from a LayoutInflater.
   */
  @NonNull
  public static WidgetAuraBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the view is left detached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of WidgetAuraBinding from a LayoutInflater and parent ViewGroup.
   */
  @NonNull
  public static WidgetAuraBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here, so the result is the layout root. Attaching is done
    // separately below and needs a non-null parent when attachToParent is true.
    View view = inflater.inflate(R.layout.widget_aura, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /**
   * Binds a view hierarchy to a new instance of WidgetAuraBinding.
   */
  @NonNull
  public static WidgetAuraBinding bind(@NonNull View rootView) {
    // Each assignment to id comes before its lookup, so after an early break id names exactly the
    // view that could not be found.
    int id;
    missingId: {
      id = R.id.widgetAlbumArt;
      ImageView widgetAlbumArt = ViewBindings.findChildViewById(rootView, id);
      if (widgetAlbumArt == null) {
        break missingId;
      }

      id = R.id.widgetArtist;
      TextView widgetArtist = ViewBindings.findChildViewById(rootView, id);
      if (widgetArtist == null) {
        break missingId;
      }

      id = R.id.widgetBtnNext;
      ImageButton widgetBtnNext = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnNext == null) {
        break missingId;
      }

      id = R.id.widgetBtnPlayPause;
      ImageButton widgetBtnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnPlayPause == null) {
        break missingId;
      }

      id = R.id.widgetBtnPrev;
      ImageButton widgetBtnPrev = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnPrev == null) {
        break missingId;
      }

      // No lookup happens here: the root is cast and reused. widgetContainer can therefore never
      // cause the missing-view error, and a root that is not a LinearLayout fails at this cast
      // with a ClassCastException.
      LinearLayout widgetContainer = (LinearLayout) rootView;

      id = R.id.widgetTitle;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      return new WidgetAuraBinding((LinearLayout) rootView, widgetAlbumArt, widgetArtist,
          widgetBtnNext, widgetBtnPlayPause, widgetBtnPrev, widgetContainer, widgetTitle);
    }
    // Example: if widgetBtnPrev is missing, id was last set to R.id.widgetBtnPrev, so the message
    // names it, and widgetTitle is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
