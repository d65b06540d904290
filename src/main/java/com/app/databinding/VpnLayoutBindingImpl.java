/*
 * Finds the views of vpn_layout in one walk, casts them by slot into the base class fields, and
 * drives the included announcement binding along with its own. Two dirty flags track rebinds: 0x2
 * for a full invalidation and 0x1 for a change the include reports as local field 0.
 * executeBindings has nothing of its own to set, so a pass clears the flags and runs the include's
 * pending bindings.
 */
package com.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.app.BR;
import com.app.R;

/**
 * Concrete binding for vpn_layout. It keeps no variables of its own, so a rebind only
 * rebinds the included announcement binding.
 */
public class VpnLayoutBindingImpl extends VpnLayoutBinding {
  /**
   * There are 20 slots: 0 is the root, 1 is the include's container, 2 is the include, and 3 to 19
   * are the id'd views. The count, the slots and the constructor casts must change together.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = new ViewDataBinding.IncludedLayouts(20);
    // Inside the view at slot 1, a child matching the layout name include_announcement_vip is
    // bound with that layout and stored in slot 2. The constructor casts slot 2 to
    // IncludeAnnouncementVipBinding.
    sIncludes.setIncludes(1, 
            new String[] {"include_announcement_vip"},
            new int[] {2},
            new int[] {R.layout.include_announcement_vip});
    // Maps each view id to its slot. For example, R.id.adView goes to slot 16, and the constructor
    // reads bindings[16] as the AdView.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.tv_connection, 3);
    sViewsWithIds.put(R.id.til_username, 4);
    sViewsWithIds.put(R.id.edit_username, 5);
    sViewsWithIds.put(R.id.til_password, 6);
    sViewsWithIds.put(R.id.edit_password, 7);
    sViewsWithIds.put(R.id.til_ip_address, 8);
    sViewsWithIds.put(R.id.edit_ip_address, 9);
    sViewsWithIds.put(R.id.btn_connect, 10);
    sViewsWithIds.put(R.id.tv_version, 11);
    sViewsWithIds.put(R.id.tv_logs, 12);
    sViewsWithIds.put(R.id.tv_expiry_date, 13);
    sViewsWithIds.put(R.id.tv_announce, 14);
    sViewsWithIds.put(R.id.overlay, 15);
    sViewsWithIds.put(R.id.adView, 16);
    sViewsWithIds.put(R.id.progress_bar, 17);
    sViewsWithIds.put(R.id.tv_loading, 18);
    sViewsWithIds.put(R.id.btn_cancel, 19);
  }
  // views
  @NonNull
  private final RelativeLayout mboundView0;
  @NonNull
  private final LinearLayout mboundView1;

  public VpnLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings fills the 20-entry array in a single walk of the hierarchy, and the private
    // constructor reads it by index.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
  }
  private VpnLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are passed in the base constructor's parameter order, not in slot order: btnCancel is
    // slot 19 yet comes second.
    super(bindingComponent, root, 1
        , (com.google.android.gms.ads.AdView) bindings[16]
        , (android.widget.Button) bindings[19]
        , (android.widget.Button) bindings[10]
        , (com.google.android.material.textfield.TextInputEditText) bindings[9]
        , (com.google.android.material.textfield.TextInputEditText) bindings[7]
        , (com.google.android.material.textfield.TextInputEditText) bindings[5]
        , (com.app.databinding.IncludeAnnouncementVipBinding) bindings[2]
        , (android.view.View) bindings[15]
        , (android.widget.ProgressBar) bindings[17]
        , (com.google.android.material.textfield.TextInputLayout) bindings[8]
        , (com.google.android.material.textfield.TextInputLayout) bindings[6]
        , (com.google.android.material.textfield.TextInputLayout) bindings[4]
        , (android.widget.TextView) bindings[14]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[13]
        , (android.widget.TextView) bindings[18]
        , (android.widget.TextView) bindings[12]
        , (android.widget.TextView) bindings[11]
        );
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (android.widget.LinearLayout) bindings[1];
    // The container carried a binding tag only because it holds the include. Clearing it, like the
    // root's tag above, leaves no binding tags on these views.
    this.mboundView1.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Plain assignment, not OR: flag 1 stands for the whole binding, so it covers any pending
        // flag 0.
        mDirtyFlags = 0x2L;
    }
    // The include is invalidated too, and its rebind request goes through this binding, so the
    // next pass runs both.
    includeAnnouncement.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Pending work in the include counts as pending here.
    if (includeAnnouncement.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return true;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // Passes the owner on, so the include observes with the same lifecycle.
    includeAnnouncement.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeIncludeAnnouncement((com.app.databinding.IncludeAnnouncementVipBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeIncludeAnnouncement(com.app.databinding.IncludeAnnouncementVipBinding IncludeAnnouncement, int fieldId) {
    // Only a whole-object change of the include sets flag 0 and returns true. Any other field id
    // returns false and leaves the flags alone.
    if (fieldId == BR._all) {
      synchronized(this) {
              mDirtyFlags |= 0x1L;
          }
          return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // The flags are read and cleared under the lock, so a change reported while bindings run sets
    // new flags for the next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Runs the include's pending bindings now, within this pass.
    executeBindingsOn(includeAnnouncement);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): includeAnnouncement
      flag 1 (0x2L): null
    flag mapping end*/
}
