/*
 * Wraps the fragment_camera_preview layout: a FrameLayout root holding a CameraX PreviewView. The
 * inflate overloads inflate the layout and pass the root to bind. bind returns the binding only
 * when the PreviewView is found, and otherwise throws, naming the missing id.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calterex.app.R;

public final class FragmentCameraPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The field is named cameraPreview, but the lookup in bind uses the resource id camera_preview.
   */
  @NonNull
  public final PreviewView cameraPreview;

  private FragmentCameraPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull PreviewView cameraPreview) {
    this.rootView = rootView;
    this.cameraPreview = cameraPreview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the FrameLayout itself for bind. The parent, if
    // given, only provides layout params.
    View root = inflater.inflate(R.layout.fragment_camera_preview, parent, false);
    if (attachToParent) {
      // The parent has to be non-null here, since addView is called on it without a check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraPreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.camera_preview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new FragmentCameraPreviewBinding((FrameLayout) rootView, cameraPreview);
    }
    // For a missing preview, id is still R.id.camera_preview, so the message ends in
    // id/camera_preview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
