/*
 * Binds the image settings dialog layout to typed fields: a confirm button, an image delete
 * button, three seek bars, a switch and three text labels. The inflate overloads build the layout
 * and hand it to bind, which checks nine views by id in declaration order. If any is absent, bind
 * throws a NullPointerException naming the first one. An instance exists only when all nine were
 * found, and getRoot returns the LinearLayout root that bind was given.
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

public final class DialogImageSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final SeekBar seekBarHorizontal;

  @NonNull
  public final SeekBar seekBarScale;

  @NonNull
  public final SeekBar seekBarVertical;

  @NonNull
  public final Switch switchOverlay;

  @NonNull
  public final TextView tvHorizontalValue;

  @NonNull
  public final TextView tvScaleValue;

  @NonNull
  public final TextView tvVerticalValue;

  /**
   * Reached only from bind once all nine views are found, so every field is non-null for the
   * instance's whole life.
   */
  private DialogImageSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnConfirm,
      @NonNull ImageButton btnDelete, @NonNull SeekBar seekBarHorizontal,
      @NonNull SeekBar seekBarScale, @NonNull SeekBar seekBarVertical, @NonNull Switch switchOverlay,
      @NonNull TextView tvHorizontalValue, @NonNull TextView tvScaleValue,
      @NonNull TextView tvVerticalValue) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.btnDelete = btnDelete;
    this.seekBarHorizontal = seekBarHorizontal;
    this.seekBarScale = seekBarScale;
    this.seekBarVertical = seekBarVertical;
    this.switchOverlay = switchOverlay;
    this.tvHorizontalValue = tvHorizontalValue;
    this.tvScaleValue = tvScaleValue;
    this.tvVerticalValue = tvVerticalValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching; the inflated root is left
   * detached.
   */
  @NonNull
  public static DialogImageSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation itself never attaches, and addView runs only when attachToParent is true. A null
   * parent with true therefore throws at addView instead of inside the inflater.
   */
  @NonNull
  public static DialogImageSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_image_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A view that is present but of another class fails with ClassCastException at its assignment,
   * not with the missing-view error below. Only a null lookup takes the break.
   */
  @NonNull
  public static DialogImageSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id set for the error message.
    int id;
    missingId: {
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

      id = R.id.seekBarHorizontal;
      SeekBar seekBarHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (seekBarHorizontal == null) {
        break missingId;
      }

      id = R.id.seekBarScale;
      SeekBar seekBarScale = ViewBindings.findChildViewById(rootView, id);
      if (seekBarScale == null) {
        break missingId;
      }

      id = R.id.seekBarVertical;
      SeekBar seekBarVertical = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVertical == null) {
        break missingId;
      }

      id = R.id.switchOverlay;
      Switch switchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (switchOverlay == null) {
        break missingId;
      }

      id = R.id.tvHorizontalValue;
      TextView tvHorizontalValue = ViewBindings.findChildViewById(rootView, id);
      if (tvHorizontalValue == null) {
        break missingId;
      }

      id = R.id.tvScaleValue;
      TextView tvScaleValue = ViewBindings.findChildViewById(rootView, id);
      if (tvScaleValue == null) {
        break missingId;
      }

      id = R.id.tvVerticalValue;
      TextView tvVerticalValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVerticalValue == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout for this cast to pass.
      return new DialogImageSettingsBinding((LinearLayout) rootView, btnConfirm, btnDelete,
          seekBarHorizontal, seekBarScale, seekBarVertical, switchOverlay, tvHorizontalValue,
          tvScaleValue, tvVerticalValue);
    }
    // id holds the last id tried, which is the one that came back null. For example, a layout
    // lacking only switchOverlay gets through the first five lookups and reports that id's
    // resource name here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
