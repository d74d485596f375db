/*
 * Wraps the fragment_image_viewer layout: a FrameLayout root with a single ImageView. The inflate
 * overloads inflate the layout and pass the root to bind. bind returns the binding only when that
 * one lookup succeeds, and otherwise throws with the missing id's name.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calterex.app.R;

public final class FragmentImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The field imageView corresponds to the resource id image_view used in bind.
   */
  @NonNull
  public final ImageView imageView;

  private FragmentImageViewerBinding(@NonNull FrameLayout rootView, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the returned view is the layout root that bind expects, while
    // a given parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_image_viewer, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImageViewerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout for this cast.
      return new FragmentImageViewerBinding((FrameLayout) rootView, imageView);
    }
    // If image_view is absent, id still holds it, and the message ends in id/image_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
