/*
 * Binds the settings_activity layout, rooted at a LinearLayout, to one required FrameLayout field
 * named settings. inflate creates the view tree and passes its root to bind, which finds settings
 * by ID and constructs the object, or throws a NullPointerException naming settings when no view
 * carries that ID.
 */
package net.lannevo.hapsmaps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import net.lannevo.hapsmaps.R;

public final class SettingsActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout settings;

  /**
   * Private, so bind's null check always runs before an instance exists.
   */
  private SettingsActivityBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout settings) {
    this.rootView = rootView;
    this.settings = settings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent shapes the root's layout parameters only; attaching happens in addView below,
    // which needs parent to be non-null.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with the name of the first missing view.
    String missingId;
    missingId: {
      missingId = "settings";
      // Assigning the generic findViewById result to a FrameLayout means a view with this ID of
      // any other type throws ClassCastException here rather than being reported as missing.
      FrameLayout settings = rootView.findViewById(R.id.settings);
      if (settings == null) {
        break missingId;
      }

      // The root passed to bind must be a LinearLayout, or this cast throws ClassCastException.
      return new SettingsActivityBinding((LinearLayout) rootView, settings);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
