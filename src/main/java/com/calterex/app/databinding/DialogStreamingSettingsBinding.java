/*
 * Gives typed, non-null access to the nine views of the dialog_streaming_settings layout, whose
 * root is a ScrollView: two Buttons, three TextInputEditText fields, a RadioGroup with two
 * RadioButtons, and a Spinner. Either inflate overload inflates the layout and delegates to bind,
 * which resolves every child id against the root. bind constructs the binding only if none of the
 * lookups come back empty. Otherwise it throws, naming the first absent id in lookup order.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.calterex.app.R;

public final class DialogStreamingSettingsBinding implements ViewBinding {
  /**
   * The ScrollView root is kept private and reached only through getRoot, so callers add it to a
   * dialog without touching the field.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final TextInputEditText etBitrate;

  @NonNull
  public final TextInputEditText etStreamKey;

  @NonNull
  public final TextInputEditText etStreamUrl;

  @NonNull
  public final RadioButton rbRtmp;

  @NonNull
  public final RadioButton rbSrt;

  /**
   * The group and its two buttons are each looked up separately from the root, so each one is a
   * required view in its own right.
   */
  @NonNull
  public final RadioGroup rgStreamType;

  @NonNull
  public final Spinner spinnerQuality;

  /**
   * The constructor is reachable only from bind, which guarantees none of these arguments is null.
   */
  private DialogStreamingSettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnCancel,
      @NonNull Button btnConfirm, @NonNull TextInputEditText etBitrate,
      @NonNull TextInputEditText etStreamKey, @NonNull TextInputEditText etStreamUrl,
      @NonNull RadioButton rbRtmp, @NonNull RadioButton rbSrt, @NonNull RadioGroup rgStreamType,
      @NonNull Spinner spinnerQuality) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.etBitrate = etBitrate;
    this.etStreamKey = etStreamKey;
    this.etStreamUrl = etStreamUrl;
    this.rbRtmp = rbRtmp;
    this.rbSrt = rbSrt;
    this.rgStreamType = rgStreamType;
    this.spinnerQuality = spinnerQuality;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStreamingSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Called with a null parent and no attaching, this overload leaves the inflated ScrollView
    // free for the caller to install.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStreamingSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here so inflate returns the layout's own root, not the parent. The
    // parent argument only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_streaming_settings, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent has to be non-null, because addView is invoked on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStreamingSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so when a break leaves this block, id identifies exactly
    // the view that was not found.
    missingId: {
      id = R.id.btnCancel;
      // findChildViewById searches below rootView, so the ids must belong to descendants and not
      // to the root itself.
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.etBitrate;
      TextInputEditText etBitrate = ViewBindings.findChildViewById(rootView, id);
      if (etBitrate == null) {
        break missingId;
      }

      id = R.id.etStreamKey;
      TextInputEditText etStreamKey = ViewBindings.findChildViewById(rootView, id);
      if (etStreamKey == null) {
        break missingId;
      }

      id = R.id.etStreamUrl;
      TextInputEditText etStreamUrl = ViewBindings.findChildViewById(rootView, id);
      if (etStreamUrl == null) {
        break missingId;
      }

      id = R.id.rbRtmp;
      RadioButton rbRtmp = ViewBindings.findChildViewById(rootView, id);
      if (rbRtmp == null) {
        break missingId;
      }

      id = R.id.rbSrt;
      RadioButton rbSrt = ViewBindings.findChildViewById(rootView, id);
      if (rbSrt == null) {
        break missingId;
      }

      id = R.id.rgStreamType;
      RadioGroup rgStreamType = ViewBindings.findChildViewById(rootView, id);
      if (rgStreamType == null) {
        break missingId;
      }

      id = R.id.spinnerQuality;
      Spinner spinnerQuality = ViewBindings.findChildViewById(rootView, id);
      if (spinnerQuality == null) {
        break missingId;
      }

      // This cast needs the layout root to be a ScrollView. Any other root type raises
      // ClassCastException here.
      return new DialogStreamingSettingsBinding((ScrollView) rootView, btnCancel, btnConfirm,
          etBitrate, etStreamKey, etStreamUrl, rbRtmp, rbSrt, rgStreamType, spinnerQuality);
    }
    // getResourceName turns the failing int id into a readable package:type/entry string for the
    // exception message. For example, if spinnerQuality is absent, the message ends in
    // id/spinnerQuality.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
