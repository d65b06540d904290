package com.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.app.databinding.BossVpnLayout2BindingImpl;
import com.app.databinding.BossVpnLayout3BindingImpl;
import com.app.databinding.BossVpnLayoutBindingImpl;
import com.app.databinding.IncludeAnnouncementVipBindingImpl;
import com.app.databinding.VpnLayoutBindingImpl;

/**
 * Maps the app's data-binding layouts to their binding classes. A layout's root view must carry
 * the tag "layout/<name>_0", which is how a view is matched to the layout it came from.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * These local ids run from 1 to 5 and must stay above 0, because the lookup below reads 0 as
   * "not this mapper's layout".
   */
  private static final int LAYOUT_BOSSVPNLAYOUT = 1;

  private static final int LAYOUT_BOSSVPNLAYOUT2 = 2;

  private static final int LAYOUT_BOSSVPNLAYOUT3 = 3;

  private static final int LAYOUT_INCLUDEANNOUNCEMENTVIP = 4;

  private static final int LAYOUT_VPNLAYOUT = 5;

  /**
   * Maps a resource id to one of the local constants above. Ids that are not in it read as 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    // Each entry here needs a matching case in getDataBinder and in getLayoutId, or that layout
    // cannot bind.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.boss_vpn_layout, LAYOUT_BOSSVPNLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.boss_vpn_layout2, LAYOUT_BOSSVPNLAYOUT2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.boss_vpn_layout3, LAYOUT_BOSSVPNLAYOUT3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_announcement_vip, LAYOUT_INCLUDEANNOUNCEMENTVIP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.vpn_layout, LAYOUT_VPNLAYOUT);
  }

  /**
   * Returns null for a layout this mapper does not know, so the merged mapper can ask the next
   * one. A known layout whose root lacks the expected tag is an error.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an absent key, so a layout id from another mapper skips the
    // block and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch (localizedLayoutId) {
        case LAYOUT_BOSSVPNLAYOUT: {
          // The check uses equals on the constant, so a tag that is not a String counts as invalid
          // instead of failing on a cast.
          if ("layout/boss_vpn_layout_0".equals(tag)) {
            return new BossVpnLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for boss_vpn_layout is invalid. Received: " + tag);
        }
        case LAYOUT_BOSSVPNLAYOUT2: {
          if ("layout/boss_vpn_layout2_0".equals(tag)) {
            return new BossVpnLayout2BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for boss_vpn_layout2 is invalid. Received: " + tag);
        }
        case LAYOUT_BOSSVPNLAYOUT3: {
          if ("layout/boss_vpn_layout3_0".equals(tag)) {
            return new BossVpnLayout3BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for boss_vpn_layout3 is invalid. Received: " + tag);
        }
        case LAYOUT_INCLUDEANNOUNCEMENTVIP: {
          if ("layout/include_announcement_vip_0".equals(tag)) {
            return new IncludeAnnouncementVipBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for include_announcement_vip is invalid. Received: " + tag);
        }
        case LAYOUT_VPNLAYOUT: {
          if ("layout/vpn_layout_0".equals(tag)) {
            return new VpnLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for vpn_layout is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Only layouts whose root is a merge tag bind several views, and none of the app's layouts does.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  /**
   * Returns the layout id for a root tag such as "layout/vpn_layout_0", or 0 if the tag is unknown.
   */
  @Override
  public int getLayoutId(String tag) {
    // A switch on a null String throws, so a null tag is answered first.
    if (tag == null) {
      return 0;
    }
    switch (tag) {
      case "layout/boss_vpn_layout_0":
        return R.layout.boss_vpn_layout;
      case "layout/boss_vpn_layout2_0":
        return R.layout.boss_vpn_layout2;
      case "layout/boss_vpn_layout3_0":
        return R.layout.boss_vpn_layout3;
      case "layout/include_announcement_vip_0":
        return R.layout.include_announcement_vip;
      case "layout/vpn_layout_0":
        return R.layout.vpn_layout;
      default:
        return 0;
    }
  }

  /**
   * BR._all is the only binding id, so every other id has no name.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // For example, convertBrIdToString(0) gives "_all" and convertBrIdToString(3) gives null.
    return localId == BR._all ? "_all" : null;
  }
}
