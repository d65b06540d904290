package com.app.utils;

import android.content.SharedPreferences;

import com.app.model.Server;

/**
 * Manages application preferences and stores user data and server information.
 * This class provides methods to save and retrieve user credentials and server details.
 */
public class PrefsManager {
    public static final String USERNAME = "user_name";
    public static final String PASSWORD = "password";
    public static final String SERVER_POSITION = "server_position";
    public static final String SERVER_ID = "server_id";
    public static final String SERVER_IP = "server_ip";
    public static final String SERVER_NAME = "server_name";

    private final SharedPreferences preferences;

    /**
     * Constructor that takes a SharedPreferences instance.
     *
     * @param preferences SharedPreferences instance to use for storing data
     */
    public PrefsManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Saves the last used username.
     *
     * @param user The username to save
     */
    public void setLastUsername(String user) {
        preferences.edit().putString(USERNAME, user).apply();
    }

    /**
     * Returns an empty string when no address has been stored.
     */
    public String getLastIpAddress() {
        return preferences.getString(SERVER_IP, "");
    }

    /**
     * Saves the last used IP address.
     *
     * @param server The IP address to save
     */
    public void setLastIpAddress(String server) {
        // Shares the SERVER_IP key with setLastConnectedServer, so either call overwrites the
        // address the other saved.
        preferences.edit().putString(SERVER_IP, server).apply();
    }

    /**
     * Retrieves the last used username.
     *
     * @return The last username or an empty string if none exists
     */
    public String getLastUsername() {
        return preferences.getString(USERNAME, "");
    }

    /**
     * Saves the last used password.
     *
     * @param pass The password to save
     */
    public void setLastPassword(String pass) {
        // The password is stored as given, in the same preferences as the other values.
        preferences.edit().putString(PASSWORD, pass).apply();
    }

    /**
     * Retrieves the last used password.
     *
     * @return The last password or an empty string if none exists
     */
    public String getLastPassword() {
        return preferences.getString(PASSWORD, "");
    }

    /**
     * Saves the position of the last connected server.
     *
     * @param pos The position to save
     */
    public void setLastConnectedServerPosition(int pos) {
        preferences.edit().putInt(SERVER_POSITION, pos).apply();
    }

    /**
     * Retrieves the position of the last connected server.
     *
     * @return The last server position or 0 if not set
     */
    public int getLastConnectedServerPosition() {
        // A default of 0 cannot be told apart from a stored position of 0.
        return preferences.getInt(SERVER_POSITION, 0);
    }

    /**
     * Retrieves the last connected server details.
     *
     * @return The last connected Server object or a default one if not available
     */
    public Server getLastConnectedServer() {
        String serverId = preferences.getString(SERVER_ID, "");
        String serverIpAddress = preferences.getString(SERVER_IP, "");
        String serverName = preferences.getString(SERVER_NAME, "");

        // getString can still return null when the key holds an explicit null value; only the id
        // is normalised, so the IP and name may still be null.
        if (serverId == null) {
            serverId = "";
        }

        return new Server(serverId, serverIpAddress, serverName);
    }

    /**
     * Saves the last connected server details.
     *
     * @param server The Server object to save
     */
    public void setLastConnectedServer(Server server) {
        // Three separate edits are applied one by one, so a reader in between can see a mix of old
        // and new fields; a null server throws on the first line.
        preferences.edit().putString(SERVER_ID, server.getId()).apply();
        preferences.edit().putString(SERVER_IP, server.getServerIpAddress()).apply();
        preferences.edit().putString(SERVER_NAME, server.getServerName()).apply();
    }
}
