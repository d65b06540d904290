package com.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.app.R;

/**
 * Concrete binding for include_announcement_vip. It keeps no variables and observes nothing, so a
 * rebind only clears its dirty flags.
 */
public class IncludeAnnouncementVipBindingImpl extends IncludeAnnouncementVipBinding {
  /**
   * There are 3 slots: 0 is the root, found by its layout tag, and 1 and 2 are the id'd views. The
   * count, the slots and the constructor casts must change together.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  /**
   * Supplies slots 1 and 2. Slot 0 has no entry because the root is found by its layout tag.
   */
  private static final SparseIntArray sViewsWithIds;

  static {
    // This layout includes no other layout.
    sIncludes = null;
    // Maps each view id to its slot in the binding array. The slots must be unique.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.tv_title, 1);
    sViewsWithIds.put(R.id.tv_message, 2);
  }

  public IncludeAnnouncementVipBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings fills the 3-entry array in a single walk of the hierarchy, and the private
    // constructor reads it by index.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  /**
   * The slot indexes must follow sViewsWithIds. Slot 2 goes to tvMessage and slot 1 to tvTitle, so
   * swapping the puts or these casts swaps the texts the two fields reach.
   */
  private IncludeAnnouncementVipBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The local field count is 0, as nothing is observed.
    super(bindingComponent, root, 0
        , (android.widget.LinearLayout) bindings[0]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[1]
        );
    // Clears the binding marker from the root's layout tag so the view carries no leftover tag.
    this.annoncementRoot.setTag(null);
    // Lets a later bind() on this root return this binding instead of building a new one.
    setRootTag(root);
    // mDirtyFlags starts as all ones. This narrows it to flag 0 and schedules the first rebind.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    // Every read and write of mDirtyFlags locks on this, so a rebind on another thread sees a
    // consistent value.
    synchronized(this) {
        // Sets flag 0, which means the whole binding.
        mDirtyFlags = 0x1L;
    }
    // The rebind is deferred until the next frame or executePendingBindings.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Uses the same lock as the writers, so an invalidateAll racing with this call is either seen
    // or not, never half-seen.
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Any variable id is reported as accepted, but nothing is stored.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No local fields are observed.
    return false;
  }

  @Override
  protected void executeBindings() {
    // Reading and resetting the flags under the lock keeps an invalidation that arrives during the
    // rebind from being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // There is nothing to bind.
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
    flag mapping end*/
}
