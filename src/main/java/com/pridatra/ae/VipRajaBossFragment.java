/*
 * Adapts VipMainFragment for this app. It hides the ad view and builds a VPN connector bound to
 * VipRajaBossService whose updates refresh the UI. It also names VipRajaBossGrantPermissions as
 * the permission activity and reports a fixed version string.
 */
package com.pridatra.ae;

import android.view.View;

import com.app.api.GrantPermissionsActivity;
import com.app.core.OpenVpnService;
import com.app.core.VPNConnector;
import com.app.fragments.VipMainFragment;

public class VipRajaBossFragment extends VipMainFragment {

    @Override
    protected void initAds() {
        binding.adView.setVisibility(View.GONE);
    }

    @Override
    protected VPNConnector getConnection() {
        return new VPNConnector<VipRajaBossService>(getActivity(), true, VipRajaBossService.class) {
            // Each service update is forwarded straight to this fragment's updateUI.
            @Override
            public void onUpdate(OpenVpnService service) {
                VipRajaBossFragment.this.updateUI(service);
            }
        };
    }

    @Override
    protected Class<? extends GrantPermissionsActivity> getVPNPermissionsClass() {
        return VipRajaBossGrantPermissions.class;
    }

    @Override
    protected String getVersionName() {
        return "1.0";
    }
}
