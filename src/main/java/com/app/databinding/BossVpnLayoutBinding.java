/*
 * Gives callers typed access to boss_vpn_layout either by inflating it (inflate) or by wrapping an
 * already inflated root (bind). Each factory ends in ViewDataBinding's inflateInternal or bind
 * with R.layout.boss_vpn_layout, and the app's data-binding mapper then picks the concrete class
 * by that layout id and the root's tag; the overloads without a component pass DataBindingUtil's
 * default one.
 */
package com.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.app.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding for R.layout.boss_vpn_layout. Each public field is a view from that layout and is set
 * once in the constructor. The concrete subclass supplies the view lookup and the rebind logic.
 */
public abstract class BossVpnLayoutBinding extends ViewDataBinding {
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

  /**
   * Unlike the other fields this is the binding of the included announcement layout, not a view;
   * its root view is reached through getRoot.
   */
  @NonNull
  public final IncludeAnnouncementVipBinding includeAnnouncement;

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
   * _localFieldCount is how many observed slots the subclass keeps; BossVpnLayoutBindingImpl
   * passes 1, the slot for includeAnnouncement.
   */
  protected BossVpnLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AdView adView, Button btnCancel, Button btnConnect, TextInputEditText editPassword,
      TextInputEditText editUsername, IncludeAnnouncementVipBinding includeAnnouncement,
      View overlay, ProgressBar progressBar, AppCompatSpinner spinnerServers,
      TextInputLayout tilPassword, TextInputLayout tilUsername, TextView tvAnnounce,
      TextView tvConnection, TextView tvExpiryDate, TextView tvLoading, TextView tvLogs,
      TextView tvServers, TextView tvVersion) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adView = adView;
    this.btnCancel = btnCancel;
    this.btnConnect = btnConnect;
    this.editPassword = editPassword;
    this.editUsername = editUsername;
    this.includeAnnouncement = includeAnnouncement;
    // Registers the include as contained in this binding, so its rebinds run as part of this
    // binding's pass.
    setContainedBinding(this.includeAnnouncement);
    this.overlay = overlay;
    this.progressBar = progressBar;
    this.spinnerServers = spinnerServers;
    this.tilPassword = tilPassword;
    this.tilUsername = tilUsername;
    this.tvAnnounce = tvAnnounce;
    this.tvConnection = tvConnection;
    this.tvExpiryDate = tvExpiryDate;
    this.tvLoading = tvLoading;
    this.tvLogs = tvLogs;
    this.tvServers = tvServers;
    this.tvVersion = tvVersion;
  }

  /**
   * As with LayoutInflater, root supplies layout params and receives the view only when
   * attachToRoot is true; root may be null when it is false.
   */
  @NonNull
  public static BossVpnLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the three-argument overload but with an explicit component, which may be null.
   */
  @NonNull
  @Deprecated
  public static BossVpnLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The cast holds only while boss_vpn_layout is registered to a subclass of this type.
    return ViewDataBinding.<BossVpnLayoutBinding>inflateInternal(inflater, R.layout.boss_vpn_layout, root, attachToRoot, component);
  }

  @NonNull
  public static BossVpnLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against one and the
    // view is left unattached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BossVpnLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BossVpnLayoutBinding>inflateInternal(inflater, R.layout.boss_vpn_layout, null, false, component);
  }

  /**
   * The view must be the root of an inflated boss_vpn_layout.
   */
  public static BossVpnLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BossVpnLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The mapper throws when the view's tag is missing or is not "layout/boss_vpn_layout_0", so a
    // view from another layout fails here rather than yielding a wrong binding.
    return (BossVpnLayoutBinding)bind(component, view, R.layout.boss_vpn_layout);
  }
}
