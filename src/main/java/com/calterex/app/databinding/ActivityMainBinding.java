/*
 * Binds the main activity layout's views to typed final fields, so callers can use them without
 * repeated id lookups. A caller either uses one of the inflate overloads, which end by calling
 * bind, or passes an already inflated root to bind directly. bind looks up fourteen child views by
 * id in a fixed order and builds the binding only if every one is found. The first missing view
 * stops the lookup and is reported by resource name in a NullPointerException. getRoot then
 * returns the LinearLayout that bind received.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calterex.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root handed to bind; each public field below is a view found under it by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final LinearLayout bottomVideoSourceArea;

  @NonNull
  public final Button btnStartStreaming;

  @NonNull
  public final PreviewView mainCameraPreview;

  @NonNull
  public final TextView mainFallbackView;

  @NonNull
  public final ImageView mainImageView;

  @NonNull
  public final PlayerView mainPlayerView;

  @NonNull
  public final FrameLayout mainPreviewContainer;

  @NonNull
  public final SurfaceView mainVlcSurfaceView;

  @NonNull
  public final RecyclerView rvPreviewWindows;

  @NonNull
  public final TextView tvBatteryLevel;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStreamingStatus;

  @NonNull
  public final ProgressBar volumeIndicator;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so no field of a
   * constructed instance is null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout adContainer,
      @NonNull LinearLayout bottomVideoSourceArea, @NonNull Button btnStartStreaming,
      @NonNull PreviewView mainCameraPreview, @NonNull TextView mainFallbackView,
      @NonNull ImageView mainImageView, @NonNull PlayerView mainPlayerView,
      @NonNull FrameLayout mainPreviewContainer, @NonNull SurfaceView mainVlcSurfaceView,
      @NonNull RecyclerView rvPreviewWindows, @NonNull TextView tvBatteryLevel,
      @NonNull TextView tvStatus, @NonNull TextView tvStreamingStatus,
      @NonNull ProgressBar volumeIndicator) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.bottomVideoSourceArea = bottomVideoSourceArea;
    this.btnStartStreaming = btnStartStreaming;
    this.mainCameraPreview = mainCameraPreview;
    this.mainFallbackView = mainFallbackView;
    this.mainImageView = mainImageView;
    this.mainPlayerView = mainPlayerView;
    this.mainPreviewContainer = mainPreviewContainer;
    this.mainVlcSurfaceView = mainVlcSurfaceView;
    this.rvPreviewWindows = rvPreviewWindows;
    this.tvBatteryLevel = tvBatteryLevel;
    this.tvStatus = tvStatus;
    this.tvStreamingStatus = tvStreamingStatus;
    this.volumeIndicator = volumeIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only so the root's layout params can be generated from it.
   * Attaching is done separately with addView, so passing true with a null parent fails with a
   * NullPointerException there.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, so when several views are absent only the first is named. For
   * example, if both tvStatus and volumeIndicator are gone, the message names tvStatus.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.adContainer;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.bottomVideoSourceArea;
      LinearLayout bottomVideoSourceArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomVideoSourceArea == null) {
        break missingId;
      }

      id = R.id.btnStartStreaming;
      Button btnStartStreaming = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStreaming == null) {
        break missingId;
      }

      id = R.id.mainCameraPreview;
      PreviewView mainCameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (mainCameraPreview == null) {
        break missingId;
      }

      id = R.id.mainFallbackView;
      TextView mainFallbackView = ViewBindings.findChildViewById(rootView, id);
      if (mainFallbackView == null) {
        break missingId;
      }

      id = R.id.mainImageView;
      ImageView mainImageView = ViewBindings.findChildViewById(rootView, id);
      if (mainImageView == null) {
        break missingId;
      }

      id = R.id.mainPlayerView;
      PlayerView mainPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (mainPlayerView == null) {
        break missingId;
      }

      id = R.id.mainPreviewContainer;
      FrameLayout mainPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainPreviewContainer == null) {
        break missingId;
      }

      id = R.id.mainVlcSurfaceView;
      SurfaceView mainVlcSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (mainVlcSurfaceView == null) {
        break missingId;
      }

      id = R.id.rvPreviewWindows;
      RecyclerView rvPreviewWindows = ViewBindings.findChildViewById(rootView, id);
      if (rvPreviewWindows == null) {
        break missingId;
      }

      id = R.id.tvBatteryLevel;
      TextView tvBatteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryLevel == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStreamingStatus;
      TextView tvStreamingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamingStatus == null) {
        break missingId;
      }

      id = R.id.volumeIndicator;
      ProgressBar volumeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (volumeIndicator == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here, even after all fourteen lookups succeed.
      return new ActivityMainBinding((LinearLayout) rootView, adContainer, bottomVideoSourceArea,
          btnStartStreaming, mainCameraPreview, mainFallbackView, mainImageView, mainPlayerView,
          mainPreviewContainer, mainVlcSurfaceView, rvPreviewWindows, tvBatteryLevel, tvStatus,
          tvStreamingStatus, volumeIndicator);
    }
    // This line is reached only through a break, so id still holds the id whose lookup returned
    // null. getResourceName turns it into a package:type/name string so the exception shows a
    // readable name instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
