/*
 * Wraps the view tree of the dialog_utils_layout layout and holds direct references to its two
 * buttons, five text views, progress bar and status text, so callers need no id lookups. Either
 * inflate overload creates the tree from the layout resource and hands it to bind. bind looks up
 * each required child by id and builds the instance through the private constructor. bind can also
 * be called directly on a tree inflated elsewhere. An instance is created only once every required
 * view has been found, so every public field is non-null.
 */
package cz.prisatec.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.prisatec.app.R;

public final class DialogUtilsLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button dialogCancelButton;

  @NonNull
  public final Button dialogConfirmButton;

  @NonNull
  public final TextView dialogText1;

  @NonNull
  public final TextView dialogText2;

  @NonNull
  public final TextView dialogText3;

  @NonNull
  public final TextView dialogText4;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final TextView downloadStatusText;

  private DialogUtilsLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button dialogCancelButton, @NonNull Button dialogConfirmButton,
      @NonNull TextView dialogText1, @NonNull TextView dialogText2, @NonNull TextView dialogText3,
      @NonNull TextView dialogText4, @NonNull TextView dialogTitle,
      @NonNull ProgressBar downloadProgressBar, @NonNull TextView downloadStatusText) {
    this.rootView = rootView;
    this.dialogCancelButton = dialogCancelButton;
    this.dialogConfirmButton = dialogConfirmButton;
    this.dialogText1 = dialogText1;
    this.dialogText2 = dialogText2;
    this.dialogText3 = dialogText3;
    this.dialogText4 = dialogText4;
    this.dialogTitle = dialogTitle;
    this.downloadProgressBar = downloadProgressBar;
    this.downloadStatusText = downloadStatusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUtilsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUtilsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so its layout params apply to the root, but attaching always happens
    // through the explicit addView below; the inflated root is then handed to bind.
    View root = inflater.inflate(R.layout.dialog_utils_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUtilsLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching, so a break out of this labelled block
    // leaves id naming the first view that was not found, which the code after the block reports.
    missingId: {
      id = R.id.dialogCancelButton;
      Button dialogCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogCancelButton == null) {
        break missingId;
      }

      id = R.id.dialogConfirmButton;
      Button dialogConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogConfirmButton == null) {
        break missingId;
      }

      id = R.id.dialog_text1;
      TextView dialogText1 = ViewBindings.findChildViewById(rootView, id);
      if (dialogText1 == null) {
        break missingId;
      }

      id = R.id.dialog_text2;
      TextView dialogText2 = ViewBindings.findChildViewById(rootView, id);
      if (dialogText2 == null) {
        break missingId;
      }

      id = R.id.dialog_text3;
      TextView dialogText3 = ViewBindings.findChildViewById(rootView, id);
      if (dialogText3 == null) {
        break missingId;
      }

      id = R.id.dialog_text4;
      TextView dialogText4 = ViewBindings.findChildViewById(rootView, id);
      if (dialogText4 == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.downloadProgressBar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.downloadStatusText;
      TextView downloadStatusText = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatusText == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed, so the constructor never receives a null view.
      return new DialogUtilsLayoutBinding((LinearLayout) rootView, dialogCancelButton,
          dialogConfirmButton, dialogText1, dialogText2, dialogText3, dialogText4, dialogTitle,
          downloadProgressBar, downloadStatusText);
    }
    // For example, if dialog_text3 is absent, the first four lookups succeed, the search stops at
    // the fifth, and the message carries dialog_text3's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
