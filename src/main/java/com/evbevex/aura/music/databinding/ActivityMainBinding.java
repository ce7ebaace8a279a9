/*
 * Binds the views of the activity_main layout to typed fields, either by inflating that layout or
 * by binding an already inflated tree. inflate turns the XML into a View and, if asked, adds it to
 * the parent, then hands it to bind. bind looks up every required child by resource id in a fixed
 * order and stops at the first one that is absent, throwing an exception that names it. Only when
 * every lookup succeeds does bind call the private constructor, which stores each view in a final
 * field, so a returned binding never has a null field. The root must be a DrawerLayout, and that
 * same object serves as both getRoot() and drawerLayout.
 */
package com.evbevex.aura.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evbevex.aura.music.R;
import com.evbevex.aura.music.ui.AlphabetIndexView;
import com.evbevex.aura.music.ui.VisualizerView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Instances come only from bind, because the constructor is private, and every field is final, so
 * the set of views a binding points to is fixed for its lifetime.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot(); it is the same object stored in the public
   * drawerLayout field, because bind casts the one root view for both.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * A project view type from the ui package; bind assigns the lookup result straight to this type,
   * so the view with id alphabetIndex in the layout has to be this class or a subclass.
   */
  @NonNull
  public final AlphabetIndexView alphabetIndex;

  @NonNull
  public final FrameLayout bannerContainerDrawer;

  @NonNull
  public final ImageButton btnEqualizer;

  @NonNull
  public final ImageButton btnFavorite;

  /**
   * A plain Button, unlike most controls here, which are ImageButton; the layout has to declare a
   * Button (or subclass) under this id, because ImageButton is not a Button and the typed lookup
   * in bind would fail with a ClassCastException.
   */
  @NonNull
  public final Button btnGetPremiumAd;

  @NonNull
  public final ImageButton btnHandsFree;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final Button btnPlayAll;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPlaybackMode;

  @NonNull
  public final ImageButton btnPrevious;

  @NonNull
  public final ImageButton btnQueue;

  @NonNull
  public final ImageButton btnSelClear;

  @NonNull
  public final ImageButton btnSelDelete;

  @NonNull
  public final ImageButton btnSelFavorite;

  @NonNull
  public final ImageButton btnSelPlay;

  @NonNull
  public final ImageButton btnSelPlaylist;

  @NonNull
  public final ImageButton btnSettingsSide;

  @NonNull
  public final Button btnShuffle;

  @NonNull
  public final ImageButton btnSkipBack;

  @NonNull
  public final ImageButton btnSkipForward;

  @NonNull
  public final ImageButton btnSortSide;

  @NonNull
  public final ImageButton btnSpeed;

  @NonNull
  public final Button btnTabAlbums;

  @NonNull
  public final Button btnTabAll;

  @NonNull
  public final Button btnTabArtists;

  @NonNull
  public final Button btnTabFavs;

  @NonNull
  public final Button btnTabFolders;

  @NonNull
  public final Button btnTabGenres;

  @NonNull
  public final Button btnTabPlaylists;

  @NonNull
  public final Button btnTabRecent;

  @NonNull
  public final ImageButton btnTimerSide;

  @NonNull
  public final ImageButton btnVisualizerToggleSide;

  @NonNull
  public final ImageButton btnVolume;

  /**
   * discBack, discContainer and discFront are all FrameLayout and are located independently by id,
   * so none of them has to be nested in another for bind to succeed.
   */
  @NonNull
  public final FrameLayout discBack;

  @NonNull
  public final FrameLayout discContainer;

  @NonNull
  public final FrameLayout discFront;

  /**
   * Not found by id lookup: bind fills it by casting the root itself, so this and getRoot() return
   * the same object.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final EditText edtQueueSearch;

  /**
   * ShapeableImageView comes from the Material Components library; imgAlbumArtDisc and
   * imgAlbumArtDiscBack share this type, so swapping them anywhere in bind or the constructor
   * would still compile.
   */
  @NonNull
  public final ShapeableImageView imgAlbumArtDisc;

  @NonNull
  public final ShapeableImageView imgAlbumArtDiscBack;

  @NonNull
  public final ImageView imgAuraLogo;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutPlayHeader;

  @NonNull
  public final LinearLayout layoutSelection;

  @NonNull
  public final LinearLayout layoutTextInfo;

  @NonNull
  public final TextView lblNextLabel;

  @NonNull
  public final TextView lblUpNext;

  @NonNull
  public final ConstraintLayout mainContent;

  @NonNull
  public final LinearLayout mainControls;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView recyclerSongs;

  @NonNull
  public final LinearLayout secondaryControls;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ConstraintLayout sideDrawer;

  @NonNull
  public final LinearLayout tabsContainer;

  @NonNull
  public final HorizontalScrollView tabsScroll;

  @NonNull
  public final ConstraintLayout trackInfoContainer;

  @NonNull
  public final TextView txtBrowseTitle;

  @NonNull
  public final TextView txtCurrentTime;

  @NonNull
  public final TextView txtEmptyState;

  @NonNull
  public final TextView txtNextSongMarquee;

  @NonNull
  public final TextView txtSelectionCount;

  @NonNull
  public final TextView txtSongArtist;

  @NonNull
  public final TextView txtSongTitle;

  @NonNull
  public final TextView txtTotalTime;

  @NonNull
  public final TextView txtTrackInfo;

  /**
   * The last view bind looks up; once it is found, every required view is present and the
   * constructor runs.
   */
  @NonNull
  public final VisualizerView visualizerView;

  /**
   * Parameters arrive in the same order the fields are declared. Many neighbours share a type
   * (ImageButton, Button, TextView), so if the order here and the argument list in bind ever
   * differed, the code would still compile and silently bind one view to another's field.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull AlphabetIndexView alphabetIndex, @NonNull FrameLayout bannerContainerDrawer,
      @NonNull ImageButton btnEqualizer, @NonNull ImageButton btnFavorite,
      @NonNull Button btnGetPremiumAd, @NonNull ImageButton btnHandsFree,
      @NonNull ImageButton btnNext, @NonNull Button btnPlayAll, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPlaybackMode, @NonNull ImageButton btnPrevious,
      @NonNull ImageButton btnQueue, @NonNull ImageButton btnSelClear,
      @NonNull ImageButton btnSelDelete, @NonNull ImageButton btnSelFavorite,
      @NonNull ImageButton btnSelPlay, @NonNull ImageButton btnSelPlaylist,
      @NonNull ImageButton btnSettingsSide, @NonNull Button btnShuffle,
      @NonNull ImageButton btnSkipBack, @NonNull ImageButton btnSkipForward,
      @NonNull ImageButton btnSortSide, @NonNull ImageButton btnSpeed, @NonNull Button btnTabAlbums,
      @NonNull Button btnTabAll, @NonNull Button btnTabArtists, @NonNull Button btnTabFavs,
      @NonNull Button btnTabFolders, @NonNull Button btnTabGenres,
      @NonNull Button btnTabPlaylists, @NonNull Button btnTabRecent,
      @NonNull ImageButton btnTimerSide, @NonNull ImageButton btnVisualizerToggleSide,
      @NonNull ImageButton btnVolume, @NonNull FrameLayout discBack,
      @NonNull FrameLayout discContainer, @NonNull FrameLayout discFront,
      @NonNull DrawerLayout drawerLayout, @NonNull EditText edtQueueSearch,
      @NonNull ShapeableImageView imgAlbumArtDisc,
      @NonNull ShapeableImageView imgAlbumArtDiscBack, @NonNull ImageView imgAuraLogo,
      @NonNull LinearLayout layoutHeader, @NonNull LinearLayout layoutPlayHeader,
      @NonNull LinearLayout layoutSelection, @NonNull LinearLayout layoutTextInfo,
      @NonNull TextView lblNextLabel, @NonNull TextView lblUpNext,
      @NonNull ConstraintLayout mainContent, @NonNull LinearLayout mainControls,
      @NonNull ProgressBar progressLoading, @NonNull RecyclerView recyclerSongs,
      @NonNull LinearLayout secondaryControls, @NonNull SeekBar seekBar,
      @NonNull ConstraintLayout sideDrawer, @NonNull LinearLayout tabsContainer,
      @NonNull HorizontalScrollView tabsScroll, @NonNull ConstraintLayout trackInfoContainer,
      @NonNull TextView txtBrowseTitle, @NonNull TextView txtCurrentTime,
      @NonNull TextView txtEmptyState, @NonNull TextView txtNextSongMarquee,
      @NonNull TextView txtSelectionCount, @NonNull TextView txtSongArtist,
      @NonNull TextView txtSongTitle, @NonNull TextView txtTotalTime, @NonNull TextView txtTrackInfo,
      @NonNull VisualizerView visualizerView) {
    // Each field is final and set exactly once here; no field is assigned anywhere else.
    this.rootView = rootView;
    this.alphabetIndex = alphabetIndex;
    this.bannerContainerDrawer = bannerContainerDrawer;
    this.btnEqualizer = btnEqualizer;
    this.btnFavorite = btnFavorite;
    this.btnGetPremiumAd = btnGetPremiumAd;
    this.btnHandsFree = btnHandsFree;
    this.btnNext = btnNext;
    this.btnPlayAll = btnPlayAll;
    this.btnPlayPause = btnPlayPause;
    this.btnPlaybackMode = btnPlaybackMode;
    this.btnPrevious = btnPrevious;
    this.btnQueue = btnQueue;
    this.btnSelClear = btnSelClear;
    this.btnSelDelete = btnSelDelete;
    this.btnSelFavorite = btnSelFavorite;
    this.btnSelPlay = btnSelPlay;
    this.btnSelPlaylist = btnSelPlaylist;
    this.btnSettingsSide = btnSettingsSide;
    this.btnShuffle = btnShuffle;
    this.btnSkipBack = btnSkipBack;
    this.btnSkipForward = btnSkipForward;
    this.btnSortSide = btnSortSide;
    this.btnSpeed = btnSpeed;
    this.btnTabAlbums = btnTabAlbums;
    this.btnTabAll = btnTabAll;
    this.btnTabArtists = btnTabArtists;
    this.btnTabFavs = btnTabFavs;
    this.btnTabFolders = btnTabFolders;
    this.btnTabGenres = btnTabGenres;
    this.btnTabPlaylists = btnTabPlaylists;
    this.btnTabRecent = btnTabRecent;
    this.btnTimerSide = btnTimerSide;
    this.btnVisualizerToggleSide = btnVisualizerToggleSide;
    this.btnVolume = btnVolume;
    this.discBack = discBack;
    this.discContainer = discContainer;
    this.discFront = discFront;
    this.drawerLayout = drawerLayout;
    this.edtQueueSearch = edtQueueSearch;
    this.imgAlbumArtDisc = imgAlbumArtDisc;
    this.imgAlbumArtDiscBack = imgAlbumArtDiscBack;
    this.imgAuraLogo = imgAuraLogo;
    this.layoutHeader = layoutHeader;
    this.layoutPlayHeader = layoutPlayHeader;
    this.layoutSelection = layoutSelection;
    this.layoutTextInfo = layoutTextInfo;
    this.lblNextLabel = lblNextLabel;
    this.lblUpNext = lblUpNext;
    this.mainContent = mainContent;
    this.mainControls = mainControls;
    this.progressLoading = progressLoading;
    this.recyclerSongs = recyclerSongs;
    this.secondaryControls = secondaryControls;
    this.seekBar = seekBar;
    this.sideDrawer = sideDrawer;
    this.tabsContainer = tabsContainer;
    this.tabsScroll = tabsScroll;
    this.trackInfoContainer = trackInfoContainer;
    this.txtBrowseTitle = txtBrowseTitle;
    this.txtCurrentTime = txtCurrentTime;
    this.txtEmptyState = txtEmptyState;
    this.txtNextSongMarquee = txtNextSongMarquee;
    this.txtSelectionCount = txtSelectionCount;
    this.txtSongArtist = txtSongArtist;
    this.txtSongTitle = txtSongTitle;
    this.txtTotalTime = txtTotalTime;
    this.txtTrackInfo = txtTrackInfo;
    this.visualizerView = visualizerView;
  }

  /**
   * Required by the ViewBinding interface; the returned DrawerLayout is the view that inflate
   * created or that was passed to bind.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout_ attributes on the XML root are not resolved against
   * any container, and nothing is attached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true; the parent is
    // still passed so the root gets layout params generated from it, and attaching is done
    // separately just below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly; with false, a null parent is fine.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, but the lookups depend only on the root and its
    // descendants, so the result is the same either way.
    return bind(root);
  }

  /**
   * The view must be a DrawerLayout at the root of the activity_main hierarchy: it is cast to
   * DrawerLayout both for drawerLayout and for the constructor, so another type fails with a
   * ClassCastException once all the lookups have passed.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, the code below the block still
    // knows which id was being looked up when the lookup failed.
    int id;
    // Each failed lookup breaks out of this block, skipping the return, and control falls through
    // to the throw after it. Lookups run in alphabetical order of id name, so if both seekBar and
    // btnNext were missing, only btnNext would be reported because it is checked first.
    missingId: {
      id = R.id.alphabetIndex;
      // findChildViewById searches the views beneath the root, not the root itself, and its
      // generic result is cast to the declared variable type. A view that exists but has the wrong
      // class therefore throws a ClassCastException here rather than the missing-view error.
      AlphabetIndexView alphabetIndex = ViewBindings.findChildViewById(rootView, id);
      if (alphabetIndex == null) {
        break missingId;
      }

      id = R.id.bannerContainerDrawer;
      FrameLayout bannerContainerDrawer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainerDrawer == null) {
        break missingId;
      }

      id = R.id.btnEqualizer;
      ImageButton btnEqualizer = ViewBindings.findChildViewById(rootView, id);
      if (btnEqualizer == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      // Typed as Button; for example, a layout that put an ImageButton under btnGetPremiumAd would
      // fail here with a ClassCastException, not with the missing-view message.
      id = R.id.btnGetPremiumAd;
      Button btnGetPremiumAd = ViewBindings.findChildViewById(rootView, id);
      if (btnGetPremiumAd == null) {
        break missingId;
      }

      id = R.id.btnHandsFree;
      ImageButton btnHandsFree = ViewBindings.findChildViewById(rootView, id);
      if (btnHandsFree == null) {
        break missingId;
      }

      id = R.id.btnNext;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPlayAll;
      Button btnPlayAll = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAll == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPlaybackMode;
      ImageButton btnPlaybackMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaybackMode == null) {
        break missingId;
      }

      id = R.id.btnPrevious;
      ImageButton btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.btnQueue;
      ImageButton btnQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnQueue == null) {
        break missingId;
      }

      id = R.id.btnSelClear;
      ImageButton btnSelClear = ViewBindings.findChildViewById(rootView, id);
      if (btnSelClear == null) {
        break missingId;
      }

      id = R.id.btnSelDelete;
      ImageButton btnSelDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnSelDelete == null) {
        break missingId;
      }

      id = R.id.btnSelFavorite;
      ImageButton btnSelFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnSelFavorite == null) {
        break missingId;
      }

      id = R.id.btnSelPlay;
      ImageButton btnSelPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnSelPlay == null) {
        break missingId;
      }

      id = R.id.btnSelPlaylist;
      ImageButton btnSelPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnSelPlaylist == null) {
        break missingId;
      }

      id = R.id.btnSettingsSide;
      ImageButton btnSettingsSide = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsSide == null) {
        break missingId;
      }

      // btnShuffle is a Button, while the neighbouring btnSkipBack and btnSkipForward are
      // ImageButton, so a change of widget type in the layout for any of them must be matched in
      // its variable and field here.
      id = R.id.btnShuffle;
      Button btnShuffle = ViewBindings.findChildViewById(rootView, id);
      if (btnShuffle == null) {
        break missingId;
      }

      id = R.id.btnSkipBack;
      ImageButton btnSkipBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipBack == null) {
        break missingId;
      }

      id = R.id.btnSkipForward;
      ImageButton btnSkipForward = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipForward == null) {
        break missingId;
      }

      id = R.id.btnSortSide;
      ImageButton btnSortSide = ViewBindings.findChildViewById(rootView, id);
      if (btnSortSide == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      ImageButton btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      // The eight tab buttons, btnTabAlbums through btnTabRecent, are each required; removing any
      // single tab from the layout makes bind throw, even if the rest are present.
      id = R.id.btnTabAlbums;
      Button btnTabAlbums = ViewBindings.findChildViewById(rootView, id);
      if (btnTabAlbums == null) {
        break missingId;
      }

      id = R.id.btnTabAll;
      Button btnTabAll = ViewBindings.findChildViewById(rootView, id);
      if (btnTabAll == null) {
        break missingId;
      }

      id = R.id.btnTabArtists;
      Button btnTabArtists = ViewBindings.findChildViewById(rootView, id);
      if (btnTabArtists == null) {
        break missingId;
      }

      id = R.id.btnTabFavs;
      Button btnTabFavs = ViewBindings.findChildViewById(rootView, id);
      if (btnTabFavs == null) {
        break missingId;
      }

      id = R.id.btnTabFolders;
      Button btnTabFolders = ViewBindings.findChildViewById(rootView, id);
      if (btnTabFolders == null) {
        break missingId;
      }

      id = R.id.btnTabGenres;
      Button btnTabGenres = ViewBindings.findChildViewById(rootView, id);
      if (btnTabGenres == null) {
        break missingId;
      }

      id = R.id.btnTabPlaylists;
      Button btnTabPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (btnTabPlaylists == null) {
        break missingId;
      }

      id = R.id.btnTabRecent;
      Button btnTabRecent = ViewBindings.findChildViewById(rootView, id);
      if (btnTabRecent == null) {
        break missingId;
      }

      id = R.id.btnTimerSide;
      ImageButton btnTimerSide = ViewBindings.findChildViewById(rootView, id);
      if (btnTimerSide == null) {
        break missingId;
      }

      id = R.id.btnVisualizerToggleSide;
      ImageButton btnVisualizerToggleSide = ViewBindings.findChildViewById(rootView, id);
      if (btnVisualizerToggleSide == null) {
        break missingId;
      }

      id = R.id.btnVolume;
      ImageButton btnVolume = ViewBindings.findChildViewById(rootView, id);
      if (btnVolume == null) {
        break missingId;
      }

      id = R.id.discBack;
      FrameLayout discBack = ViewBindings.findChildViewById(rootView, id);
      if (discBack == null) {
        break missingId;
      }

      id = R.id.discContainer;
      FrameLayout discContainer = ViewBindings.findChildViewById(rootView, id);
      if (discContainer == null) {
        break missingId;
      }

      id = R.id.discFront;
      FrameLayout discFront = ViewBindings.findChildViewById(rootView, id);
      if (discFront == null) {
        break missingId;
      }

      // Takes the drawerLayout slot in its alphabetical place without a lookup and without a null
      // check; rootView is non-null, so the only way this step can fail is the cast.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.edtQueueSearch;
      EditText edtQueueSearch = ViewBindings.findChildViewById(rootView, id);
      if (edtQueueSearch == null) {
        break missingId;
      }

      // The front and back album-art views are looked up separately; both must exist even if only
      // one is visible at a time.
      id = R.id.imgAlbumArtDisc;
      ShapeableImageView imgAlbumArtDisc = ViewBindings.findChildViewById(rootView, id);
      if (imgAlbumArtDisc == null) {
        break missingId;
      }

      id = R.id.imgAlbumArtDiscBack;
      ShapeableImageView imgAlbumArtDiscBack = ViewBindings.findChildViewById(rootView, id);
      if (imgAlbumArtDiscBack == null) {
        break missingId;
      }

      id = R.id.imgAuraLogo;
      ImageView imgAuraLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgAuraLogo == null) {
        break missingId;
      }

      id = R.id.layoutHeader;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layoutPlayHeader;
      LinearLayout layoutPlayHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlayHeader == null) {
        break missingId;
      }

      id = R.id.layoutSelection;
      LinearLayout layoutSelection = ViewBindings.findChildViewById(rootView, id);
      if (layoutSelection == null) {
        break missingId;
      }

      id = R.id.layoutTextInfo;
      LinearLayout layoutTextInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutTextInfo == null) {
        break missingId;
      }

      id = R.id.lblNextLabel;
      TextView lblNextLabel = ViewBindings.findChildViewById(rootView, id);
      if (lblNextLabel == null) {
        break missingId;
      }

      id = R.id.lblUpNext;
      TextView lblUpNext = ViewBindings.findChildViewById(rootView, id);
      if (lblUpNext == null) {
        break missingId;
      }

      // The several ConstraintLayout views (mainContent, sideDrawer, trackInfoContainer) are found
      // by id anywhere under the root, so nesting them differently in the layout does not affect
      // binding.
      id = R.id.mainContent;
      ConstraintLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.mainControls;
      LinearLayout mainControls = ViewBindings.findChildViewById(rootView, id);
      if (mainControls == null) {
        break missingId;
      }

      id = R.id.progressLoading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.recyclerSongs;
      RecyclerView recyclerSongs = ViewBindings.findChildViewById(rootView, id);
      if (recyclerSongs == null) {
        break missingId;
      }

      id = R.id.secondaryControls;
      LinearLayout secondaryControls = ViewBindings.findChildViewById(rootView, id);
      if (secondaryControls == null) {
        break missingId;
      }

      // SeekBar is located like any other child; bind only checks that it exists, not that it is
      // enabled, visible or attached to a window.
      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.sideDrawer;
      ConstraintLayout sideDrawer = ViewBindings.findChildViewById(rootView, id);
      if (sideDrawer == null) {
        break missingId;
      }

      id = R.id.tabsContainer;
      LinearLayout tabsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabsContainer == null) {
        break missingId;
      }

      id = R.id.tabsScroll;
      HorizontalScrollView tabsScroll = ViewBindings.findChildViewById(rootView, id);
      if (tabsScroll == null) {
        break missingId;
      }

      id = R.id.trackInfoContainer;
      ConstraintLayout trackInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (trackInfoContainer == null) {
        break missingId;
      }

      // From here the remaining lookups are mostly TextView; a lookup that misses stops at its own
      // id, so the error always names the first absent one in this order.
      id = R.id.txtBrowseTitle;
      TextView txtBrowseTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtBrowseTitle == null) {
        break missingId;
      }

      id = R.id.txtCurrentTime;
      TextView txtCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentTime == null) {
        break missingId;
      }

      id = R.id.txtEmptyState;
      TextView txtEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (txtEmptyState == null) {
        break missingId;
      }

      id = R.id.txtNextSongMarquee;
      TextView txtNextSongMarquee = ViewBindings.findChildViewById(rootView, id);
      if (txtNextSongMarquee == null) {
        break missingId;
      }

      id = R.id.txtSelectionCount;
      TextView txtSelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (txtSelectionCount == null) {
        break missingId;
      }

      id = R.id.txtSongArtist;
      TextView txtSongArtist = ViewBindings.findChildViewById(rootView, id);
      if (txtSongArtist == null) {
        break missingId;
      }

      id = R.id.txtSongTitle;
      TextView txtSongTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSongTitle == null) {
        break missingId;
      }

      id = R.id.txtTotalTime;
      TextView txtTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalTime == null) {
        break missingId;
      }

      id = R.id.txtTrackInfo;
      TextView txtTrackInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtTrackInfo == null) {
        break missingId;
      }

      // Last check in the chain; reaching the return below means all lookups found a view of the
      // expected type.
      id = R.id.visualizerView;
      VisualizerView visualizerView = ViewBindings.findChildViewById(rootView, id);
      if (visualizerView == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly; the cast here repeats the
      // one used for drawerLayout, so both names refer to one root object.
      return new ActivityMainBinding((DrawerLayout) rootView, alphabetIndex, bannerContainerDrawer,
          btnEqualizer, btnFavorite, btnGetPremiumAd, btnHandsFree, btnNext, btnPlayAll,
          btnPlayPause, btnPlaybackMode, btnPrevious, btnQueue, btnSelClear, btnSelDelete,
          btnSelFavorite, btnSelPlay, btnSelPlaylist, btnSettingsSide, btnShuffle, btnSkipBack,
          btnSkipForward, btnSortSide, btnSpeed, btnTabAlbums, btnTabAll, btnTabArtists, btnTabFavs,
          btnTabFolders, btnTabGenres, btnTabPlaylists, btnTabRecent, btnTimerSide,
          btnVisualizerToggleSide, btnVolume, discBack, discContainer, discFront, drawerLayout,
          edtQueueSearch, imgAlbumArtDisc, imgAlbumArtDiscBack, imgAuraLogo, layoutHeader,
          layoutPlayHeader, layoutSelection, layoutTextInfo, lblNextLabel, lblUpNext, mainContent,
          mainControls, progressLoading, recyclerSongs, secondaryControls, seekBar, sideDrawer,
          tabsContainer, tabsScroll, trackInfoContainer, txtBrowseTitle, txtCurrentTime,
          txtEmptyState, txtNextSongMarquee, txtSelectionCount, txtSongArtist, txtSongTitle,
          txtTotalTime, txtTrackInfo, visualizerView);
    }
    // This runs only after a break, with id set to the lookup that returned null. getResourceName
    // turns it into the package:type/entry form, so a missing seekBar is reported as "Missing
    // required view with ID: com.evbevex.aura.music:id/seekBar".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so no binding is ever built with a null field, which is
    // what backs the NonNull mark on every public field; the id was taken from R, so
    // getResourceName can turn it into a name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
