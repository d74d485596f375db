/*
 * Wraps the fragment_default layout, which binds only its FrameLayout root and no child views.
 * inflate inflates the layout, optionally attaches it, and passes it to bind.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calterex.app.R;

public final class FragmentDefaultBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private FragmentDefaultBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDefaultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the FrameLayout rather than the parent.
    View root = inflater.inflate(R.layout.fragment_default, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent for addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDefaultBinding bind(@NonNull View rootView) {
    // The explicit check is needed because @NonNull is not enforced at runtime. With no child
    // lookups, this is the only failure bind reports by message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout fails here with ClassCastException.
    return new FragmentDefaultBinding((FrameLayout) rootView);
  }
}
