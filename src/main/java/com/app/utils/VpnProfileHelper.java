package com.app.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.app.VpnProfile;
import com.app.core.ProfileManager;
import com.app.model.Server;

/**
 * Helper class responsible for creating VPN profiles from server information.
 */
public class VpnProfileHelper {

    /**
     * Creates a VPN profile from the given server.
     *
     * @param server the server to create a VPN profile for
     * @param activity the current activity
     * @return the created VPN profile or null if the server has no IP address
     */
    public VpnProfile createVpnProfile(Server server, Activity activity) {
        // A null server or address gives null rather than an exception; callers must check the
        // result.
        if (server == null || server.getServerIpAddress() == null) {
            return null;
        }

        // Surrounding whitespace is removed, so an address of only spaces is also rejected.
        String serverIpAddress = server.getServerIpAddress().trim();
        if (TextUtils.isEmpty(serverIpAddress)) {
            return null;
        }

        // The activity argument is not used when building the profile.
        return ProfileManager.create(serverIpAddress);
    }
}
