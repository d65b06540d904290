/*
 * Activity that hands its base class a new VipRajaBossFragment each time getFragment is called.
 */
package com.pridatra.ae;

import com.app.BaseFragmentActivity;

public class VipRajaBossActivity extends BaseFragmentActivity<VipRajaBossFragment> {

    @Override
    public VipRajaBossFragment getFragment() {
        return new VipRajaBossFragment();
    }

}
