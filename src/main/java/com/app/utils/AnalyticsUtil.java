/*
 * Sends server connection events to Firebase Analytics through the instance given to the
 * constructor. Each of the three logging methods packs the server's id, IP address and name into a
 * fresh Bundle under shared parameter keys, adds at most one extra value and logs a single event.
 * Disconnection also records the duration passed in, and failure records the error message. No
 * state is kept beyond the FirebaseAnalytics reference, so the methods may be called in any order.
 */
package com.app.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.app.model.Server;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Utility class for logging analytics using Firebase Analytics.
 */
public class AnalyticsUtil {

    /**
     * These keys are reused by all three events, so renaming one changes that field in every event
     * type.
     */
    public static final String PARAM_SERVER_ID = "server_id";
    public static final String PARAM_SERVER_IP = "server_ip";
    public static final String PARAM_SERVER_NAME = "server_name";

    public static final String EVENT_SERVER_CONNECTION_SUCCESS = "server_connection_success";
    public static final String EVENT_SERVER_CONNECTION_FAILURE = "server_connection_failure";

    public static final String PARAM_CONNECTION_FAILURE_MESSAGE = "failure_message";
    public static final String PARAM_CONNECTION_DURATION = "connection_duration";
    public static final String EVENT_SERVER_DISCONNECTION = "server_disconnection";

    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * Constructor accepting a FirebaseAnalytics instance.
     *
     * @param firebaseAnalytics the FirebaseAnalytics instance to use
     */
    public AnalyticsUtil(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * Logs a successful connection to a server.
     */
    public void logConnectionSuccess(Server server) {
        Bundle params = new Bundle();
        // The server must be non-null; a null server throws here, before any event is logged.
        params.putString(PARAM_SERVER_ID, server.getId());
        params.putString(PARAM_SERVER_IP, server.getServerIpAddress());
        params.putString(PARAM_SERVER_NAME, server.getServerName());
        firebaseAnalytics.logEvent(EVENT_SERVER_CONNECTION_SUCCESS, params);
    }

    /**
     * Logs a server disconnection event.
     */
    public void logDisconnection(Server server, long connectionDuration) {
        Bundle params = new Bundle();
        params.putString(PARAM_SERVER_ID, server.getId());
        params.putString(PARAM_SERVER_IP, server.getServerIpAddress());
        params.putString(PARAM_SERVER_NAME, server.getServerName());
        // The duration is stored as a long exactly as the caller passes it; no unit conversion
        // happens here.
        params.putLong(PARAM_CONNECTION_DURATION, connectionDuration);

        firebaseAnalytics.logEvent(EVENT_SERVER_DISCONNECTION, params);
    }

    /**
     * Logs a connection failure to a server with an error message.
     */
    public void logConnectionFailure(Server server, String errorMessage) {
        // A null or empty message drops the whole failure event, so a failure without a message is
        // never logged.
        if (!TextUtils.isEmpty(errorMessage)) {
            Bundle params = new Bundle();
            params.putString(PARAM_SERVER_ID, server.getId());
            params.putString(PARAM_SERVER_IP, server.getServerIpAddress());
            params.putString(PARAM_SERVER_NAME, server.getServerName());
            params.putString(PARAM_CONNECTION_FAILURE_MESSAGE, errorMessage);
            firebaseAnalytics.logEvent(EVENT_SERVER_CONNECTION_FAILURE, params);
        }
    }
}
