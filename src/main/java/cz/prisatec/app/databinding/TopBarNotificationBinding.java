/*
 * Binds the top_bar_notification layout: a root LinearLayout holding a close button, a
 * show-changes button, an info image and a message text. inflate creates the tree from the
 * resource and delegates to bind. bind looks up the four children by id and returns a binding only
 * when all of them are present; otherwise it throws, naming the first absent id.
 */
package cz.prisatec.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.prisatec.app.R;

public final class TopBarNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCloseNotification;

  @NonNull
  public final Button btnShowChanges;

  @NonNull
  public final ImageView iconInfo;

  @NonNull
  public final TextView notificationMessage;

  private TopBarNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCloseNotification, @NonNull Button btnShowChanges,
      @NonNull ImageView iconInfo, @NonNull TextView notificationMessage) {
    this.rootView = rootView;
    this.btnCloseNotification = btnCloseNotification;
    this.btnShowChanges = btnShowChanges;
    this.iconInfo = iconInfo;
    this.notificationMessage = notificationMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopBarNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopBarNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true; the explicit addView below adds
    // the root to the parent afterwards.
    View root = inflater.inflate(R.layout.top_bar_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopBarNotificationBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order close button, show-changes button, icon, message; each sets id
    // first, so a break leaves id on the failing lookup.
    missingId: {
      id = R.id.btnCloseNotification;
      Button btnCloseNotification = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseNotification == null) {
        break missingId;
      }

      id = R.id.btnShowChanges;
      Button btnShowChanges = ViewBindings.findChildViewById(rootView, id);
      if (btnShowChanges == null) {
        break missingId;
      }

      id = R.id.iconInfo;
      ImageView iconInfo = ViewBindings.findChildViewById(rootView, id);
      if (iconInfo == null) {
        break missingId;
      }

      id = R.id.notificationMessage;
      TextView notificationMessage = ViewBindings.findChildViewById(rootView, id);
      if (notificationMessage == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a LinearLayout.
      return new TopBarNotificationBinding((LinearLayout) rootView, btnCloseNotification,
          btnShowChanges, iconInfo, notificationMessage);
    }
    // For example, if only iconInfo is absent, the first two lookups succeed, the third breaks
    // out, and the message names iconInfo's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
