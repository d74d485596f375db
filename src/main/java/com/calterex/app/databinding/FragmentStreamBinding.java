/*
 * Gives typed, non-null access to the nine views of the fragment_stream layout under a
 * ConstraintLayout root. These are three Buttons, two LinearLayouts, an EditText, a TextureView
 * and two TextViews. The inflate overloads inflate the layout and pass the root to bind. bind
 * looks up every id in a fixed order and constructs the binding only when all are found. If a view
 * is missing, bind throws a NullPointerException naming the first one absent.
 */
package com.calterex.app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calterex.app.R;

public final class FragmentStreamBinding implements ViewBinding {
  /**
   * The private ConstraintLayout root is exposed only through getRoot, which a fragment returns as
   * its content view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final Button btnSwitchCamera;

  /**
   * controlsLayout and urlInputLayout are plain LinearLayout containers, bound so callers can act
   * on a whole group of views at once.
   */
  @NonNull
  public final LinearLayout controlsLayout;

  @NonNull
  public final EditText etStreamUrl;

  /**
   * previewView is a plain TextureView, not the CameraX PreviewView used elsewhere, so anything
   * drawing into it works through its SurfaceTexture.
   */
  @NonNull
  public final TextureView previewView;

  @NonNull
  public final TextView tvStreamInfo;

  @NonNull
  public final TextView tvStreamStatus;

  @NonNull
  public final LinearLayout urlInputLayout;

  /**
   * Only bind calls this constructor, after checking every argument for null.
   */
  private FragmentStreamBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnSettings,
      @NonNull Button btnStartStop, @NonNull Button btnSwitchCamera,
      @NonNull LinearLayout controlsLayout, @NonNull EditText etStreamUrl,
      @NonNull TextureView previewView, @NonNull TextView tvStreamInfo,
      @NonNull TextView tvStreamStatus, @NonNull LinearLayout urlInputLayout) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.btnStartStop = btnStartStop;
    this.btnSwitchCamera = btnSwitchCamera;
    this.controlsLayout = controlsLayout;
    this.etStreamUrl = etStreamUrl;
    this.previewView = previewView;
    this.tvStreamInfo = tvStreamInfo;
    this.tvStreamStatus = tvStreamStatus;
    this.urlInputLayout = urlInputLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStreamBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with no parent and no attaching, leaving placement to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attachToRoot keeps the return value as the ConstraintLayout rather than
    // the parent, which bind requires.
    View root = inflater.inflate(R.layout.fragment_stream, parent, false);
    if (attachToParent) {
      // The parent must be non-null when attachToParent is true, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStreamBinding bind(@NonNull View rootView) {
    int id;
    // A null result from any lookup breaks out of this block with id set to that view's id,
    // skipping construction.
    missingId: {
      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      Button btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      Button btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.controlsLayout;
      LinearLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlsLayout == null) {
        break missingId;
      }

      id = R.id.etStreamUrl;
      // etStreamUrl here is a plain EditText, unlike the TextInputEditText fields with similar
      // names in the dialog bindings.
      EditText etStreamUrl = ViewBindings.findChildViewById(rootView, id);
      if (etStreamUrl == null) {
        break missingId;
      }

      id = R.id.previewView;
      TextureView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.tvStreamInfo;
      TextView tvStreamInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamInfo == null) {
        break missingId;
      }

      id = R.id.tvStreamStatus;
      TextView tvStreamStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamStatus == null) {
        break missingId;
      }

      id = R.id.urlInputLayout;
      LinearLayout urlInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (urlInputLayout == null) {
        break missingId;
      }

      // This cast succeeds only if the layout root is a ConstraintLayout.
      return new FragmentStreamBinding((ConstraintLayout) rootView, btnSettings, btnStartStop,
          btnSwitchCamera, controlsLayout, etStreamUrl, previewView, tvStreamInfo, tvStreamStatus,
          urlInputLayout);
    }
    // The leftover id becomes a package:type/entry name. For example, if previewView were missing,
    // the message would end in id/previewView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
