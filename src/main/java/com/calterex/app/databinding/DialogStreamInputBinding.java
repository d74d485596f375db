/*
 * Gives typed, non-null access to the views of the dialog_stream_input layout: a TextView, three
 * TextInputEditText fields each with a TextInputLayout, and two Buttons under a LinearLayout root.
 * The inflate overloads inflate the layout and pass the root to bind. Code that already holds the
 * inflated view can call bind directly. bind looks up each child once and builds the instance only
 * when all nine are found, so later access is a plain field read.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calterex.app.R;

public final class DialogStreamInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This and every other public view field is non-null once an instance exists, because bind
   * reaches the constructor only after all lookups succeed.
   */
  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final TextInputEditText etBufferDelay;

  @NonNull
  public final TextInputEditText etStreamKey;

  @NonNull
  public final TextInputEditText etUrl;

  @NonNull
  public final TextInputLayout tilBufferDelay;

  @NonNull
  public final TextInputLayout tilStreamKey;

  @NonNull
  public final TextInputLayout tilUrl;

  @NonNull
  public final TextView tvTitle;

  /**
   * The constructor is private, so bind is the only path to an instance, and it supplies every
   * argument already checked for null.
   */
  private DialogStreamInputBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnConfirm, @NonNull TextInputEditText etBufferDelay,
      @NonNull TextInputEditText etStreamKey, @NonNull TextInputEditText etUrl,
      @NonNull TextInputLayout tilBufferDelay, @NonNull TextInputLayout tilStreamKey,
      @NonNull TextInputLayout tilUrl, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.etBufferDelay = etBufferDelay;
    this.etStreamKey = etStreamKey;
    this.etUrl = etUrl;
    this.tilBufferDelay = tilBufferDelay;
    this.tilStreamKey = tilStreamKey;
    this.tilUrl = tilUrl;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStreamInputBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes no parent, so the root gets no layout params from a container and stays
    // detached until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStreamInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false even when attaching, because LayoutInflater
    // would otherwise return the parent rather than the layout's root. The parent is still used to
    // build correct layout params, and attaching is done separately by addView.
    View root = inflater.inflate(R.layout.dialog_stream_input, parent, false);
    if (attachToParent) {
      // The parent must be non-null whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStreamInputBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this labeled block, skipping the constructor. At that point
    // id still holds the id of the lookup that failed.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.etBufferDelay;
      TextInputEditText etBufferDelay = ViewBindings.findChildViewById(rootView, id);
      if (etBufferDelay == null) {
        break missingId;
      }

      id = R.id.etStreamKey;
      TextInputEditText etStreamKey = ViewBindings.findChildViewById(rootView, id);
      if (etStreamKey == null) {
        break missingId;
      }

      id = R.id.etUrl;
      TextInputEditText etUrl = ViewBindings.findChildViewById(rootView, id);
      if (etUrl == null) {
        break missingId;
      }

      id = R.id.tilBufferDelay;
      TextInputLayout tilBufferDelay = ViewBindings.findChildViewById(rootView, id);
      if (tilBufferDelay == null) {
        break missingId;
      }

      id = R.id.tilStreamKey;
      TextInputLayout tilStreamKey = ViewBindings.findChildViewById(rootView, id);
      if (tilStreamKey == null) {
        break missingId;
      }

      id = R.id.tilUrl;
      TextInputLayout tilUrl = ViewBindings.findChildViewById(rootView, id);
      if (tilUrl == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all children
      // were found.
      return new DialogStreamInputBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          etBufferDelay, etStreamKey, etUrl, tilBufferDelay, tilStreamKey, tilUrl, tvTitle);
    }
    // For example, if the etUrl lookup returns null, id is R.id.etUrl and getResourceName yields
    // its package:type/entry name, so the message ends in id/etUrl.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
