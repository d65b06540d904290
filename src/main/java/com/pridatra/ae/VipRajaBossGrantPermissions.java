/*
 * Permission activity that tells its base class to use VipRajaBossService as the VPN service.
 */
package com.pridatra.ae;

import com.app.api.GrantPermissionsActivity;
import com.app.core.OpenVpnService;

public class VipRajaBossGrantPermissions extends GrantPermissionsActivity {

    @Override
    protected Class<? extends OpenVpnService> getVpnService() {
        return VipRajaBossService.class;
    }
}
