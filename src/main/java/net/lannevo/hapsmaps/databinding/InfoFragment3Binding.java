/*
 * Binds the views of the info_fragment3 layout resource to eleven typed TextView fields: six named
 * text… and five named title…. inflate builds the view tree and hands its root to bind, while a
 * caller that already holds an inflated root can call bind directly. bind looks each ID up beneath
 * that root and calls the private constructor only once every view is found, so no public field is
 * null on a returned instance. A missing view ends in a NullPointerException that names it.
 */
package net.lannevo.hapsmaps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import net.lannevo.hapsmaps.R;

public final class InfoFragment3Binding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns it as the ConstraintLayout type
   * so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textAlt;

  @NonNull
  public final TextView textAz;

  @NonNull
  public final TextView textEl;

  @NonNull
  public final TextView textLat;

  @NonNull
  public final TextView textLon;

  @NonNull
  public final TextView textTime;

  @NonNull
  public final TextView titleAnt;

  @NonNull
  public final TextView titleAz;

  @NonNull
  public final TextView titleEl;

  @NonNull
  public final TextView titleHaps;

  @NonNull
  public final TextView titleTime;

  /**
   * Private so that bind is the only way to build an instance, and every argument has passed its
   * null check by then.
   */
  private InfoFragment3Binding(@NonNull ConstraintLayout rootView, @NonNull TextView textAlt,
      @NonNull TextView textAz, @NonNull TextView textEl, @NonNull TextView textLat,
      @NonNull TextView textLon, @NonNull TextView textTime, @NonNull TextView titleAnt,
      @NonNull TextView titleAz, @NonNull TextView titleEl, @NonNull TextView titleHaps,
      @NonNull TextView titleTime) {
    this.rootView = rootView;
    this.textAlt = textAlt;
    this.textAz = textAz;
    this.textEl = textEl;
    this.textLat = textLat;
    this.textLon = textLon;
    this.textTime = textTime;
    this.titleAnt = titleAnt;
    this.titleAz = titleAz;
    this.titleEl = titleEl;
    this.titleHaps = titleHaps;
    this.titleTime = titleTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoFragment3Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater gets no container to build layout parameters for the root, and
    // the root stays detached until the caller adds getRoot() to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoFragment3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can give the root layout parameters suited to it;
    // attaching is always false here and is done by the explicit addView below instead.
    View root = inflater.inflate(R.layout.info_fragment3, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoFragment3Binding bind(@NonNull View rootView) {
    // Leaves the block with the name of the first missing view.
    String missingId;
    missingId: {
      missingId = "textAlt";
      // findViewById searches rootView and its descendants, and the lookups run in this fixed
      // order, so with both textAz and titleEl absent the message names textAz.
      TextView textAlt = rootView.findViewById(R.id.textAlt);
      if (textAlt == null) {
        break missingId;
      }

      missingId = "textAz";
      TextView textAz = rootView.findViewById(R.id.textAz);
      if (textAz == null) {
        break missingId;
      }

      missingId = "textEl";
      TextView textEl = rootView.findViewById(R.id.textEl);
      if (textEl == null) {
        break missingId;
      }

      missingId = "textLat";
      TextView textLat = rootView.findViewById(R.id.textLat);
      if (textLat == null) {
        break missingId;
      }

      missingId = "textLon";
      TextView textLon = rootView.findViewById(R.id.textLon);
      if (textLon == null) {
        break missingId;
      }

      missingId = "textTime";
      TextView textTime = rootView.findViewById(R.id.textTime);
      if (textTime == null) {
        break missingId;
      }

      missingId = "titleAnt";
      TextView titleAnt = rootView.findViewById(R.id.titleAnt);
      if (titleAnt == null) {
        break missingId;
      }

      missingId = "titleAz";
      TextView titleAz = rootView.findViewById(R.id.titleAz);
      if (titleAz == null) {
        break missingId;
      }

      missingId = "titleEl";
      TextView titleEl = rootView.findViewById(R.id.titleEl);
      if (titleEl == null) {
        break missingId;
      }

      missingId = "titleHaps";
      TextView titleHaps = rootView.findViewById(R.id.titleHaps);
      if (titleHaps == null) {
        break missingId;
      }

      missingId = "titleTime";
      TextView titleTime = rootView.findViewById(R.id.titleTime);
      if (titleTime == null) {
        break missingId;
      }

      // The cast requires bind's argument to be a ConstraintLayout; any other root type throws
      // ClassCastException here even after all eleven children were found.
      return new InfoFragment3Binding((ConstraintLayout) rootView, textAlt, textAz, textEl, textLat,
          textLon, textTime, titleAnt, titleAz, titleEl, titleHaps, titleTime);
    }
    // Reached only through a break; if textLat is the first view not found, missingId was last set
    // to "textLat" and the message reads "Missing required view with ID: textLat".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
