package com.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.app.R;

/**
 * Binding for R.layout.include_announcement_vip. Each public field is a view from that layout and
 * is set once in the constructor. The layouts that include it hold it as a contained binding.
 */
public abstract class IncludeAnnouncementVipBinding extends ViewDataBinding {
  /**
   * The root of the layout. An include's android:id replaces its id, so it is found by its tag.
   */
  @NonNull
  public final LinearLayout annoncementRoot;

  /**
   * Filled from slot 2 of the binding array, the view with id tv_message, not slot 1 as the field
   * order might suggest.
   */
  @NonNull
  public final TextView tvMessage;

  /**
   * Filled from slot 1, the view with id tv_title.
   */
  @NonNull
  public final TextView tvTitle;

  /**
   * The constructor receives views that the subclass has already looked up. _localFieldCount is
   * 0, because nothing in this layout is observed.
   */
  protected IncludeAnnouncementVipBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout annoncementRoot, TextView tvMessage, TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.annoncementRoot = annoncementRoot;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  /**
   * Uses the default component. With attachToRoot false, root only supplies layout params.
   */
  @NonNull
  public static IncludeAnnouncementVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the three-argument form, but with a caller-chosen component. A null root leaves the
   * inflated root without layout params.
   */
  @NonNull
  @Deprecated
  public static IncludeAnnouncementVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The cast holds only while include_announcement_vip is registered to a subclass of this type.
    return ViewDataBinding.<IncludeAnnouncementVipBinding>inflateInternal(inflater, R.layout.include_announcement_vip, root, attachToRoot, component);
  }

  /**
   * There is no parent, so the root gets no layout params until it is added.
   */
  @NonNull
  public static IncludeAnnouncementVipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the one-argument form, but with a caller-chosen component. The root is always inflated
   * with no parent and is never attached.
   */
  @NonNull
  @Deprecated
  public static IncludeAnnouncementVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<IncludeAnnouncementVipBinding>inflateInternal(inflater, R.layout.include_announcement_vip, null, false, component);
  }

  /**
   * The view must be the root of an inflated include_announcement_vip.
   */
  public static IncludeAnnouncementVipBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The root is tagged in the constructor, so binding a view that is already bound returns its
   * existing binding.
   */
  @Deprecated
  public static IncludeAnnouncementVipBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast fails if the view maps to a different binding class.
    return (IncludeAnnouncementVipBinding)bind(component, view, R.layout.include_announcement_vip);
  }
}
