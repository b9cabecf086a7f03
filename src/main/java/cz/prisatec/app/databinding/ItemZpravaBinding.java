/*
 * Binds the item_zprava layout, holding its root LinearLayout, the btnSmazat button and five text
 * views as final fields. inflate builds the tree from the layout resource and passes it to bind.
 * bind resolves each child by id in a fixed order and either returns a fully populated instance or
 * throws, so no instance exists with a missing view.
 */
package cz.prisatec.app.databinding;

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

import cz.prisatec.app.R;

public final class ItemZpravaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSmazat;

  @NonNull
  public final TextView lblDatum;

  @NonNull
  public final TextView lblPopis;

  @NonNull
  public final TextView lblPrecteno;

  @NonNull
  public final TextView lblTitulek;

  @NonNull
  public final TextView lblViceZde;

  private ItemZpravaBinding(@NonNull LinearLayout rootView, @NonNull Button btnSmazat,
      @NonNull TextView lblDatum, @NonNull TextView lblPopis, @NonNull TextView lblPrecteno,
      @NonNull TextView lblTitulek, @NonNull TextView lblViceZde) {
    this.rootView = rootView;
    this.btnSmazat = btnSmazat;
    this.lblDatum = lblDatum;
    this.lblPopis = lblPopis;
    this.lblPrecteno = lblPrecteno;
    this.lblTitulek = lblTitulek;
    this.lblViceZde = lblViceZde;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemZpravaBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree with no parent; the caller must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemZpravaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; the parent only supplies layout params, and
    // the addView below performs the attach.
    View root = inflater.inflate(R.layout.item_zprava, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemZpravaBinding bind(@NonNull View rootView) {
    int id;
    // The break target is the code after this block; id keeps the last id assigned, which is the
    // id of the lookup that returned null.
    missingId: {
      id = R.id.btnSmazat;
      Button btnSmazat = ViewBindings.findChildViewById(rootView, id);
      if (btnSmazat == null) {
        break missingId;
      }

      id = R.id.lblDatum;
      TextView lblDatum = ViewBindings.findChildViewById(rootView, id);
      if (lblDatum == null) {
        break missingId;
      }

      id = R.id.lblPopis;
      TextView lblPopis = ViewBindings.findChildViewById(rootView, id);
      if (lblPopis == null) {
        break missingId;
      }

      id = R.id.lblPrecteno;
      TextView lblPrecteno = ViewBindings.findChildViewById(rootView, id);
      if (lblPrecteno == null) {
        break missingId;
      }

      id = R.id.lblTitulek;
      TextView lblTitulek = ViewBindings.findChildViewById(rootView, id);
      if (lblTitulek == null) {
        break missingId;
      }

      id = R.id.lblViceZde;
      TextView lblViceZde = ViewBindings.findChildViewById(rootView, id);
      if (lblViceZde == null) {
        break missingId;
      }

      return new ItemZpravaBinding((LinearLayout) rootView, btnSmazat, lblDatum, lblPopis,
          lblPrecteno, lblTitulek, lblViceZde);
    }
    // getResourceName turns the numeric id into its full resource name for the exception message;
    // for example, a missing lblPrecteno is reported by name after btnSmazat, lblDatum and
    // lblPopis were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
