/*
 * Collects the views of boss_vpn_layout2 into a 27-slot array, passes them to the parent
 * constructor in field order, and then tracks whether a binding pass is due. That state is the bit
 * set mDirtyFlags, read and written under synchronized(this): invalidateAll sets 0x2 and a
 * whole-object change of the included announcement binding sets 0x1. A pass ends in
 * executeBindings, which clears the bits and forwards the work to the include, since this layout's
 * own views receive no bound values. The constructor maps first, sets fields next, and calls
 * invalidateAll last because it uses includeAnnouncement.
 */
package com.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.app.BR;
import com.app.R;

public class BossVpnLayout2BindingImpl extends BossVpnLayout2Binding {
  /**
   * Tells mapBindings that the view in slot 1, the ConstraintLayout, contains
   * include_announcement_vip, whose binding goes into slot 2.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    // 27 slots: 0 is the root RelativeLayout, 1 the ConstraintLayout, 2 the include, and 3 through
    // 26 the 24 views in the id map below.
    sIncludes = new ViewDataBinding.IncludedLayouts(27);
    sIncludes.setIncludes(1, 
            new String[] {"include_announcement_vip"},
            new int[] {2},
            new int[] {R.layout.include_announcement_vip});
    sViewsWithIds = new SparseIntArray();
    // Guidelines take slots 3 to 6 in the order l, r, ll, rr, while the parent takes them as l,
    // ll, r, rr, so the constructor reads indexes 3, 5, 4, 6; each slot here must match its cast
    // there.
    sViewsWithIds.put(R.id.guideline_l, 3);
    sViewsWithIds.put(R.id.guideline_r, 4);
    sViewsWithIds.put(R.id.guideline_ll, 5);
    sViewsWithIds.put(R.id.guideline_rr, 6);
    sViewsWithIds.put(R.id.tv_connection, 7);
    sViewsWithIds.put(R.id.til_username, 8);
    sViewsWithIds.put(R.id.edit_username, 9);
    sViewsWithIds.put(R.id.til_password, 10);
    sViewsWithIds.put(R.id.edit_password, 11);
    sViewsWithIds.put(R.id.tv_servers, 12);
    sViewsWithIds.put(R.id.spinner_servers, 13);
    sViewsWithIds.put(R.id.btn_connect, 14);
    sViewsWithIds.put(R.id.tv_version, 15);
    sViewsWithIds.put(R.id.tv_logs, 16);
    sViewsWithIds.put(R.id.tv_expiry_date, 17);
    sViewsWithIds.put(R.id.tv_announce, 18);
    sViewsWithIds.put(R.id.top, 19);
    sViewsWithIds.put(R.id.ivBanner, 20);
    sViewsWithIds.put(R.id.ivSplash, 21);
    sViewsWithIds.put(R.id.overlay, 22);
    sViewsWithIds.put(R.id.adView, 23);
    sViewsWithIds.put(R.id.progress_bar, 24);
    sViewsWithIds.put(R.id.tv_loading, 25);
    sViewsWithIds.put(R.id.btn_cancel, 26);
  }
  // views
  @NonNull
  private final RelativeLayout mboundView0;
  @NonNull
  private final ConstraintLayout mboundView1;

  public BossVpnLayout2BindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
  }
  private BossVpnLayout2BindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 1 is the single tracked local field, the include at localFieldId 0; for example
    // btnConnect is read from slot 14 and btnCancel from slot 26, as mapped above.
    super(bindingComponent, root, 1
        , (com.google.android.gms.ads.AdView) bindings[23]
        , (android.widget.Button) bindings[26]
        , (android.widget.Button) bindings[14]
        , (com.google.android.material.textfield.TextInputEditText) bindings[11]
        , (com.google.android.material.textfield.TextInputEditText) bindings[9]
        , (androidx.constraintlayout.widget.Guideline) bindings[3]
        , (androidx.constraintlayout.widget.Guideline) bindings[5]
        , (androidx.constraintlayout.widget.Guideline) bindings[4]
        , (androidx.constraintlayout.widget.Guideline) bindings[6]
        , (com.app.databinding.IncludeAnnouncementVipBinding) bindings[2]
        , (android.widget.ImageView) bindings[20]
        , (com.app.view.CircleImageView) bindings[21]
        , (android.view.View) bindings[22]
        , (android.widget.ProgressBar) bindings[24]
        , (androidx.appcompat.widget.AppCompatSpinner) bindings[13]
        , (com.google.android.material.textfield.TextInputLayout) bindings[10]
        , (com.google.android.material.textfield.TextInputLayout) bindings[8]
        , (android.widget.FrameLayout) bindings[19]
        , (android.widget.TextView) bindings[18]
        , (android.widget.TextView) bindings[7]
        , (android.widget.TextView) bindings[17]
        , (android.widget.TextView) bindings[25]
        , (android.widget.TextView) bindings[16]
        , (android.widget.TextView) bindings[12]
        , (android.widget.TextView) bindings[15]
        );
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[1];
    this.mboundView1.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // This replaces any earlier bits with 0x2; any nonzero value makes hasPendingBindings
        // report true.
        mDirtyFlags = 0x2L;
    }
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
    includeAnnouncement.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Only localFieldId 0, the include, is tracked, matching the count of 1 given to the parent;
    // any other id reports no change.
    switch (localFieldId) {
      case 0 :
        return onChangeIncludeAnnouncement((com.app.databinding.IncludeAnnouncementVipBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeIncludeAnnouncement(com.app.databinding.IncludeAnnouncementVipBinding IncludeAnnouncement, int fieldId) {
    // Only a change to all fields (BR._all) sets bit 0x1 and returns true, which lets the base
    // class schedule a rebind; a single-field change of the include returns false.
    if (fieldId == BR._all) {
      synchronized(this) {
              mDirtyFlags |= 0x1L;
          }
          return true;
    }
    return false;
  }

  /**
   * mDirtyFlags starts with every bit set, so bindings count as pending even before the
   * constructor's invalidateAll narrows it to 0x2.
   */
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Reading and clearing under the lock means a change arriving during the pass sets fresh bits
    // for the next one.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // The pass is forwarded to the include, which binds its own views.
    executeBindingsOn(includeAnnouncement);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): includeAnnouncement
      flag 1 (0x2L): null
    flag mapping end*/
}
