package com.app.core;

import com.app.VpnProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the profiles created in this process, so that the service finds the one the screen built
 * by its UUID.
 */
public class ProfileManager {

    /**
     * Entries are never removed, so a profile lasts until the process ends, and a new process
     * starts with none.
     */
    private static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnProfile create(String serverAddress) {
        VpnProfile profile = new VpnProfile(serverAddress);
        // The key is the UUID in string form, the same form the service reads back from the intent
        // extra.
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
