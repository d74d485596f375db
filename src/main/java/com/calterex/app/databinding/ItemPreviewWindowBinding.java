/*
 * Looks up the five child views of the item_preview_window layout once and keeps them in final
 * fields, so callers reach them without repeated findViewById calls. Both inflate overloads build
 * the layout and pass its root to bind, and bind can also be used on a view inflated elsewhere.
 * The root has to be a FrameLayout, since bind casts it to one for getRoot.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calterex.app.R;

/**
 * Holds the views of item_preview_window, one row of PreviewWindowAdapter. Bind fills every field
 * or throws, so none is null once built.
 */
public final class ItemPreviewWindowBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as the layout's FrameLayout root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SurfaceView vlcSurfaceView;

  private ItemPreviewWindowBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnSettings,
      @NonNull PreviewView cameraPreview, @NonNull ImageView imageView,
      @NonNull PlayerView playerView, @NonNull SurfaceView vlcSurfaceView) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.cameraPreview = cameraPreview;
    this.imageView = imageView;
    this.playerView = playerView;
    this.vlcSurfaceView = vlcSurfaceView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPreviewWindowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPreviewWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToParent false and added by hand, so bind gets the layout's own
    // root rather than the parent that inflate returns when attaching. A null parent with
    // attachToParent true throws.
    View root = inflater.inflate(R.layout.item_preview_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPreviewWindowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.vlcSurfaceView;
      SurfaceView vlcSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (vlcSurfaceView == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the cast throws ClassCastException if the root
      // is not a FrameLayout.
      return new ItemPreviewWindowBinding((FrameLayout) rootView, btnSettings, cameraPreview,
          imageView, playerView, vlcSurfaceView);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
