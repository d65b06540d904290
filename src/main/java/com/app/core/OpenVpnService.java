/*
 * Each start replaces any earlier session: onStartCommand looks up the profile in ProfileManager,
 * stops the current tunnel, stores a new one in the tunnel field and hands it to a worker thread
 * running connect. The tunnel field, guarded by the service's lock, is the token shared by that
 * thread, the main thread and stopVPN. release and connected act only while it still holds the
 * tunnel they were given, so the worker of a replaced or stopped session sends no error and
 * changes no state. State changes are pushed to every registered VPNConnector.
 */
package com.app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.BaseFragmentActivity;
import com.app.R;
import com.app.VpnProfile;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import vpnstub.VpnTunnel;

/**
 * The VPN service. Started with a profile UUID and credentials, it logs in to the profile's server
 * on a worker thread and, once the server accepts, runs in the foreground until stopVPN or until
 * the server drops the connection. Login failures reach the screen as the local VPN_ERRORS
 * broadcast.
 */
public abstract class OpenVpnService extends VpnService {

    private static final String TAG = "OpenVpnService";

    /**
     * Action of the local broadcast sent by sendError; EXTRA_TYPE carries ERROR_USERNAME,
     * ERROR_PASSWORD or ERROR_UNREACHABLE and EXTRA_MESSAGE the localized text for the user.
     */
    private static final String VPN_ERRORS = "com.toofanboss.VPN_ERRORS";
    private static final String EXTRA_TYPE = "com.toofanboss.EXTRA_TYPE";
    private static final String EXTRA_MESSAGE = "com.toofanboss.EXTRA_MESSAGE";
    public static final int ERROR_USERNAME = 1;
    public static final int ERROR_PASSWORD = 2;
    public static final int ERROR_UNREACHABLE = 11;

    private static final int STATE_CONNECTED = 0;
    public static final int STATE_DISCONNECTED = 6;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "vpn";

    /**
     * Shared by every instance in the process and touched only inside the static synchronized log
     * and getLog, which lock on the class.
     */
    private static final List<String> log = new ArrayList<>();

    /**
     * When the current session began; kept after it ends so the screen can log its length.
     */
    public Date startTime;

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<VPNConnector<?>> connectors = new LinkedHashSet<>();
    private int connectionState = STATE_DISCONNECTED;
    /**
     * The current session's tunnel, or null; read and written only under this object's lock.
     */
    private VpnTunnel tunnel;
    /**
     * Text the server sent after its OK prefix; null when there was none or once the user pressed
     * OK in the dialog.
     */
    private String serverMessage;
    /**
     * Non-null while a dialog is showing, which keeps startActiveDialog from opening a second one.
     */
    private AlertDialog activeDialog;

    public class LocalBinder extends Binder {
        OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    public static synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    private static synchronized void log(String line) {
        Log.i(TAG, line);
        log.add(DateFormat.getTimeInstance().format(new Date()) + " " + line);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; the screens bind for the local binder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The UUID extra is keyed by this app's package name plus ".UUID"; a missing or unknown
        // UUID gives a null profile and nothing is started.
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile == null) {
            log("No profile to connect with");
            return START_NOT_STICKY;
        }
        // Drops any previous tunnel first, so its worker's release returns false and it stays
        // silent; this also notifies connectors of the disconnected state before the new attempt.
        stopVPN();
        String serverName = intent.getStringExtra("EXTRA_SERVER_NAME");
        String username = intent.getStringExtra("EXTRA_USER_NAME");
        String password = intent.getStringExtra("EXTRA_PASSWORD");
        VpnTunnel newTunnel = new VpnTunnel(profile.getServerAddress());
        synchronized (this) {
            tunnel = newTunnel;
        }
        log("Connecting to " + serverName + " at " + profile.getServerAddress());
        // The lambda captures newTunnel rather than reading the field, so the worker always tests
        // its own tunnel against the current one.
        new Thread(() -> connect(newTunnel, username, password, serverName), "vpn-tunnel").start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread: logs in, then holds the tunnel until either side closes it.
     */
    private void connect(VpnTunnel newTunnel, String username, String password, String serverName) {
        String answer;
        try {
            answer = newTunnel.login(username, password);
        } catch (IOException e) {
            log("Cannot reach " + serverName + ": " + e.getMessage());
            // release is false when stopVPN or a newer start already replaced this tunnel; the
            // error then belongs to a finished session and is not broadcast.
            if (release(newTunnel)) {
                sendError(ERROR_UNREACHABLE, getString(R.string.error_server_unreachable, serverName));
            }
            return;
        }
        if (!answer.startsWith(VpnTunnel.OK)) {
            log("Login rejected: " + answer);
            if (release(newTunnel)) {
                // Only an answer equal to UNKNOWN_USER counts as a bad username; any other
                // rejection is reported as a wrong password.
                boolean unknownUser = VpnTunnel.UNKNOWN_USER.equals(answer);
                sendError(unknownUser ? ERROR_USERNAME : ERROR_PASSWORD,
                        getString(unknownUser ? R.string.error_unknown_username : R.string.error_wrong_password));
            }
            return;
        }
        log("Connected to " + serverName);
        // Whatever follows the OK prefix, trimmed, becomes the server message; an answer that is
        // just the prefix gives an empty string, which connected turns into null.
        String message = answer.substring(VpnTunnel.OK.length()).trim();
        // Posted so the foreground start and connector updates happen on the main thread; the
        // tunnel may be replaced before the post runs, which connected checks.
        mainHandler.post(() -> connected(newTunnel, message));
        newTunnel.awaitClose();
        // True only when the server side closed the tunnel; when stopVPN closed it, stopVPN has
        // already moved the state to disconnected.
        if (release(newTunnel)) {
            log("The server closed the connection");
            mainHandler.post(this::disconnected);
        }
    }

    /**
     * Drops the tunnel if it is still the current one; false when stopVPN dropped it first.
     */
    private synchronized boolean release(VpnTunnel oldTunnel) {
        if (tunnel != oldTunnel) {
            return false;
        }
        tunnel = null;
        oldTunnel.close();
        return true;
    }

    private synchronized void connected(VpnTunnel newTunnel, String message) {
        // Skips a session that was stopped or replaced after its login succeeded, so the service
        // does not go foreground for a tunnel that is gone.
        if (tunnel != newTunnel) {
            return;
        }
        serverMessage = message.isEmpty() ? null : message;
        startTime = new Date();
        startForeground(NOTIFICATION_ID, buildNotification());
        setState(STATE_CONNECTED);
    }

    private void disconnected() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        setState(STATE_DISCONNECTED);
    }

    private void setState(int state) {
        connectionState = state;
        // Iterates a copy so a connector may unbind, and so call removeConnector, from inside
        // onUpdate.
        for (VPNConnector<?> connector : new ArrayList<>(connectors)) {
            connector.onUpdate(this);
        }
    }

    private void sendError(int type, String message) {
        // A local broadcast stays within the app's process, and LocalBroadcastManager delivers it
        // to receivers on the main thread even though it is sent from the worker.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VPN_ERRORS)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_MESSAGE, message));
    }

    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getNotificationTitle(),
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getPendingIntentActivity()), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getNotificationTitle())
                .setContentText(getNotificationMessage())
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    void addConnector(VPNConnector<?> connector) {
        connectors.add(connector);
    }

    void removeConnector(VPNConnector<?> connector) {
        connectors.remove(connector);
    }

    /**
     * 6 while disconnected; it leaves 6 only once the server has accepted the login.
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Callable with no session: the tunnel step is then skipped, but disconnected still runs, so
     * the state is set to 6 and every connector is notified on each call.
     */
    public void stopVPN() {
        synchronized (this) {
            if (tunnel != null) {
                tunnel.close();
                tunnel = null;
                log("Disconnected");
            }
        }
        disconnected();
    }

    /**
     * Shows in the activity the message the server sent with its answer, until the user
     * acknowledges it.
     */
    public void startActiveDialog(Activity activity) {
        // Returns early when there is no message, a dialog is already showing, or no activity was
        // given.
        if (serverMessage == null || activeDialog != null || activity == null) {
            return;
        }
        // Only the OK button clears serverMessage; a dismissal by back press or by
        // stopActiveDialog keeps it, so the next call shows it again.
        activeDialog = new AlertDialog.Builder(activity)
                .setMessage(serverMessage)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> serverMessage = null)
                .setOnDismissListener(dialog -> activeDialog = null)
                .show();
    }

    public void stopActiveDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    protected abstract CharSequence getNotificationMessage();

    protected abstract CharSequence getNotificationTitle();

    protected abstract Class<? extends BaseFragmentActivity> getPendingIntentActivity();

    protected abstract int getNotificationIcon();
}
