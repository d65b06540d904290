/*
 * Holds typed references to the views of the boss_vpn_layout2 layout and offers static factories
 * that either inflate that layout or bind to a view tree already inflated from it. Each overload
 * without a component argument fetches DataBindingUtil's default component and passes it to the
 * deprecated overload that takes one, which hands the layout id to ViewDataBinding. The protected
 * constructor is for a subclass that has already located every view, so each field is final and
 * set once. The included announcement layout is kept as its own binding and registered as
 * contained, so its rebind requests pass through this binding.
 */
package com.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.app.R;
import com.app.view.CircleImageView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class BossVpnLayout2Binding extends ViewDataBinding {
  @NonNull
  public final AdView adView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextInputEditText editUsername;

  @NonNull
  public final Guideline guidelineL;

  @NonNull
  public final Guideline guidelineLl;

  @NonNull
  public final Guideline guidelineR;

  @NonNull
  public final Guideline guidelineRr;

  /**
   * This is a binding object, not a view; the views inside the included announcement layout are
   * reached through its own fields.
   */
  @NonNull
  public final IncludeAnnouncementVipBinding includeAnnouncement;

  @NonNull
  public final ImageView ivBanner;

  @NonNull
  public final CircleImageView ivSplash;

  @NonNull
  public final View overlay;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatSpinner spinnerServers;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final FrameLayout top;

  @NonNull
  public final TextView tvAnnounce;

  @NonNull
  public final TextView tvConnection;

  @NonNull
  public final TextView tvExpiryDate;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvLogs;

  @NonNull
  public final TextView tvServers;

  @NonNull
  public final TextView tvVersion;

  /**
   * The view arguments must arrive in exactly this order, already resolved from the inflated tree;
   * _localFieldCount is how many observable local fields the base class should track.
   */
  protected BossVpnLayout2Binding(Object _bindingComponent, View _root, int _localFieldCount,
      AdView adView, Button btnCancel, Button btnConnect, TextInputEditText editPassword,
      TextInputEditText editUsername, Guideline guidelineL, Guideline guidelineLl,
      Guideline guidelineR, Guideline guidelineRr,
      IncludeAnnouncementVipBinding includeAnnouncement, ImageView ivBanner,
      CircleImageView ivSplash, View overlay, ProgressBar progressBar,
      AppCompatSpinner spinnerServers, TextInputLayout tilPassword, TextInputLayout tilUsername,
      FrameLayout top, TextView tvAnnounce, TextView tvConnection, TextView tvExpiryDate,
      TextView tvLoading, TextView tvLogs, TextView tvServers, TextView tvVersion) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adView = adView;
    this.btnCancel = btnCancel;
    this.btnConnect = btnConnect;
    this.editPassword = editPassword;
    this.editUsername = editUsername;
    this.guidelineL = guidelineL;
    this.guidelineLl = guidelineLl;
    this.guidelineR = guidelineR;
    this.guidelineRr = guidelineRr;
    this.includeAnnouncement = includeAnnouncement;
    // Marks this binding as the include's container, so rebind requests from the include are
    // routed here; it reads the field, so it must follow the assignment above.
    setContainedBinding(this.includeAnnouncement);
    this.ivBanner = ivBanner;
    this.ivSplash = ivSplash;
    this.overlay = overlay;
    this.progressBar = progressBar;
    this.spinnerServers = spinnerServers;
    this.tilPassword = tilPassword;
    this.tilUsername = tilUsername;
    this.top = top;
    this.tvAnnounce = tvAnnounce;
    this.tvConnection = tvConnection;
    this.tvExpiryDate = tvExpiryDate;
    this.tvLoading = tvLoading;
    this.tvLogs = tvLogs;
    this.tvServers = tvServers;
    this.tvVersion = tvVersion;
  }

  /**
   * When attachToRoot is false, root only supplies layout parameters and the caller must add the
   * returned root view itself.
   */
  @NonNull
  public static BossVpnLayout2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BossVpnLayout2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the resource through DataBindingUtil and returns the binding it
    // creates for boss_vpn_layout2.
    return ViewDataBinding.<BossVpnLayout2Binding>inflateInternal(inflater, R.layout.boss_vpn_layout2, root, attachToRoot, component);
  }

  @NonNull
  public static BossVpnLayout2Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the returned root carries no layout parameters
    // from a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BossVpnLayout2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BossVpnLayout2Binding>inflateInternal(inflater, R.layout.boss_vpn_layout2, null, false, component);
  }

  /**
   * Expects view to be the root of a tree inflated from boss_vpn_layout2, since the lookup is
   * keyed by that layout id.
   */
  public static BossVpnLayout2Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BossVpnLayout2Binding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the binding returned for R.layout.boss_vpn_layout2 being a subclass of
    // this type.
    return (BossVpnLayout2Binding)bind(component, view, R.layout.boss_vpn_layout2);
  }
}
