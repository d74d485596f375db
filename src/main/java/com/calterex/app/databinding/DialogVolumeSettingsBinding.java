/*
 * Gives typed, non-null access to the views of the dialog_volume_settings layout under a
 * LinearLayout root. These are a Button, an ImageButton, two SeekBars, two Switches, four
 * TextViews and a nested LinearLayout. Inflation goes through either inflate overload into bind.
 * bind runs eleven id lookups in a fixed order and stops at the first miss. The instance is
 * created only when all eleven views are present, so callers can use every field without null
 * checks.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calterex.app.R;

public final class DialogVolumeSettingsBinding implements ViewBinding {
  /**
   * rootView is the outer LinearLayout handed to bind. It is distinct from videoProgressSection,
   * which is a nested LinearLayout found by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirm;

  /**
   * btnDelete is an ImageButton, not a Button, so code setting text on it must go through the
   * button's image instead.
   */
  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final SeekBar seekBarProgress;

  @NonNull
  public final SeekBar seekBarVolume;

  @NonNull
  public final Switch switchLoop;

  @NonNull
  public final Switch switchMute;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvProgressHint;

  @NonNull
  public final TextView tvVolumeValue;

  /**
   * This section is still required by bind. A lookup by id finds a view whatever its visibility,
   * so a hidden section satisfies the check but a removed one does not.
   */
  @NonNull
  public final LinearLayout videoProgressSection;

  /**
   * The constructor is private and receives only views bind has already checked, which keeps each
   * public field non-null.
   */
  private DialogVolumeSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnConfirm,
      @NonNull ImageButton btnDelete, @NonNull SeekBar seekBarProgress,
      @NonNull SeekBar seekBarVolume, @NonNull Switch switchLoop, @NonNull Switch switchMute,
      @NonNull TextView tvCurrentTime, @NonNull TextView tvDuration,
      @NonNull TextView tvProgressHint, @NonNull TextView tvVolumeValue,
      @NonNull LinearLayout videoProgressSection) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.btnDelete = btnDelete;
    this.seekBarProgress = seekBarProgress;
    this.seekBarVolume = seekBarVolume;
    this.switchLoop = switchLoop;
    this.switchMute = switchMute;
    this.tvCurrentTime = tvCurrentTime;
    this.tvDuration = tvDuration;
    this.tvProgressHint = tvProgressHint;
    this.tvVolumeValue = tvVolumeValue;
    this.videoProgressSection = videoProgressSection;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVolumeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent or attaching, the returned root has no container layout params until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVolumeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return this layout's root rather than the
    // parent, which is what bind must receive. Attaching is done separately below.
    View root = inflater.inflate(R.layout.dialog_volume_settings, parent, false);
    if (attachToParent) {
      // The parent must not be null when attachToParent is true, as addView is called on it
      // unguarded.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVolumeSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each break below leaves this block with id set to the view that was missing, skipping the
    // constructor and falling through to the throw.
    missingId: {
      // Lookups run in this order, so with several views absent only the first in this sequence is
      // reported. For example, with both switchLoop and tvDuration missing, the error names
      // switchLoop.
      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.seekBarProgress;
      SeekBar seekBarProgress = ViewBindings.findChildViewById(rootView, id);
      if (seekBarProgress == null) {
        break missingId;
      }

      id = R.id.seekBarVolume;
      SeekBar seekBarVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVolume == null) {
        break missingId;
      }

      id = R.id.switchLoop;
      Switch switchLoop = ViewBindings.findChildViewById(rootView, id);
      if (switchLoop == null) {
        break missingId;
      }

      id = R.id.switchMute;
      Switch switchMute = ViewBindings.findChildViewById(rootView, id);
      if (switchMute == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvProgressHint;
      TextView tvProgressHint = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressHint == null) {
        break missingId;
      }

      id = R.id.tvVolumeValue;
      TextView tvVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVolumeValue == null) {
        break missingId;
      }

      id = R.id.videoProgressSection;
      // The nested LinearLayout is located by id among the root's descendants. It is never
      // confused with the root, since a child lookup does not match the root itself.
      LinearLayout videoProgressSection = ViewBindings.findChildViewById(rootView, id);
      if (videoProgressSection == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or it throws ClassCastException.
      return new DialogVolumeSettingsBinding((LinearLayout) rootView, btnConfirm, btnDelete,
          seekBarProgress, seekBarVolume, switchLoop, switchMute, tvCurrentTime, tvDuration,
          tvProgressHint, tvVolumeValue, videoProgressSection);
    }
    // The failing id is converted to its package:type/entry resource name, so the
    // NullPointerException message identifies the missing view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
