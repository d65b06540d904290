package com.app;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * A VPN connection profile: the server address the service connects to, found again by its UUID.
 */
public class VpnProfile {

    /**
     * Each instance draws its own UUID, so two profiles with the same address still get separate
     * keys in ProfileManager.
     */
    private final UUID uuid = UUID.randomUUID();
    private final String serverAddress;

    public VpnProfile(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public UUID getUUID() {
        return uuid;
    }

    /**
     * The server as host[:port].
     */
    public String getServerAddress() {
        return serverAddress;
    }

    @NonNull
    @Override
    public String toString() {
        return "VpnProfile{uuid=" + uuid + ", serverAddress='" + serverAddress + "'}";
    }
}
