/*
 * Binds the nav_header layout, whose root LinearLayout and single required text view
 * nav_header_title are held as final fields. inflate builds the tree from the resource and passes
 * it to bind. With only one view to find, bind checks it directly instead of using a labelled
 * block.
 */
package cz.prisatec.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.prisatec.app.R;

public final class NavHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView navHeaderTitle;

  private NavHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView navHeaderTitle) {
    this.rootView = rootView;
    this.navHeaderTitle = navHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.nav_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The tree reaches bind whether or not it was added to the parent.
    return bind(root);
  }

  @NonNull
  public static NavHeaderBinding bind(@NonNull View rootView) {
    int id = R.id.nav_header_title;
    TextView navHeaderTitle = ViewBindings.findChildViewById(rootView, id);
    // A missing title aborts binding with its resource name in the message rather than returning
    // an instance with a null field.
    if (navHeaderTitle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the view given to bind to be a LinearLayout; any other root type throws
    // ClassCastException here.
    return new NavHeaderBinding((LinearLayout) rootView, navHeaderTitle);
  }
}
