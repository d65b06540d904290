/*
 * Abstract base for a VPN connect screen: it collects a username, password and server address,
 * validates them, saves them through PrefsManager and launches a subclass-supplied permissions
 * activity that receives the profile UUID and credentials. Service state arrives through updateUI,
 * which toggles the form between editable and connected. Connection errors arrive as local
 * broadcasts, and the latest announcement is read from the Firebase Realtime Database once an
 * anonymous sign-in exists. The lifecycle order matters: onViewCreated creates the
 * binding-dependent state and the receiver, onStart registers the receiver, and onResume obtains
 * the connector that onPause unbinds. Subclasses supply ads, the version name, the connector and
 * the permissions activity class.
 */
package com.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.LogsActivity;
import com.app.R;
import com.app.VpnProfile;
import com.app.api.GrantPermissionsActivity;
import com.app.core.OpenVpnService;
import com.app.core.VPNConnector;
import com.app.databinding.VpnLayoutBinding;
import com.app.model.Announcement;
import com.app.model.Server;
import com.app.utils.AnalyticsUtil;
import com.app.utils.PrefsManager;
import com.app.utils.VpnProfileHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public abstract class LiteMainFragment extends Fragment {
    protected static final String TAG = "LiteMainFragment";
    private static final String APP_PREFS = "app_prefs";
    /**
     * Shared database instance; initFirebaseListeners builds the announcement query from it.
     */
    protected final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    protected final static String ANNOUNCEMENT_REF = "announcements";
    protected final static String IPADDRESS_PATTERN = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    /**
     * Accepts a hostname of labels of 1 to 63 letters, digits or hyphens that neither start nor
     * end with a hyphen, followed by a 2 to 6 letter suffix; or "localhost"; or four dot-separated
     * groups of 1 to 3 digits. Any of these may take an optional port of 1 to 5 digits. For
     * example, "vpn.example.com:1194" matches, while "-vpn.example.com" and "example" do not.
     */
    protected Pattern addressPattern = Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|" +
            "localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3})(:[0-9]{1,5})?$");
    private AnalyticsUtil analyticsUtil;
    /**
     * Last service state seen by updateUI; it starts as disconnected, so the first
     * non-disconnected state counts as a new connection.
     */
    protected int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    /**
     * Drives the connect button: true sends a click to disconnectVPN, false sends it to
     * validateAndConnect.
     */
    protected boolean connected = false;
    /**
     * Created in onViewCreated, which runs before onStart registers it.
     */
    protected ErrorReceiver errorReceiver;
    protected VpnLayoutBinding binding;
    protected PrefsManager prefsManager;
    /**
     * Set in onResume and released in onPause, so it is only meant to be used while the fragment
     * is resumed.
     */
    protected VPNConnector mConn;
    protected DatabaseReference serverRef;
    /**
     * Kept so onDestroyView can detach the same listener that initFirebaseListeners attached.
     */
    protected Query announcementRef;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            // Analytics is only set up when a context is available; the connection and error
            // handlers below call analyticsUtil.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            analyticsUtil = new AnalyticsUtil(firebaseAnalytics);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is created here, so every method that touches binding depends on the view
        // existing.
        binding = DataBindingUtil.inflate(inflater, R.layout.vpn_layout, container, false);
        return binding.getRoot();
    }

    protected void initFirebaseListeners() {
        Log.d(TAG, "initFirebaseListeners: Getting data");
        // Ordering by key and keeping the last child means the listener receives at most one
        // announcement, the one with the greatest key.
        announcementRef = firebaseDatabase.getReference().child(ANNOUNCEMENT_REF).orderByKey().limitToLast(1);
        announcementRef.addValueEventListener(announcementListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops later database updates from writing into a binding whose view is
        // gone; the check covers the case where sign-in never attached the listener.
        if (announcementRef != null)
            announcementRef.removeEventListener(announcementListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorReceiver = new ErrorReceiver();
        // The form fields and saved server are restored from this private preferences file further
        // down.
        prefsManager = new PrefsManager(getContext().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE));
        binding.tvConnection.setText(getString(R.string.server_state_disconnected));

        URLSpan urlSpan = new URLSpan(getString(R.string.privacy_policy_url));
        String str = getString(R.string.privacy_policy);
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        // The URL span covers the whole string, so any tap on the text opens the privacy policy
        // URL; LinkMovementMethod is what makes the span clickable.
        ssb.setSpan(urlSpan, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The link text is set up but the view stays hidden.
        binding.tvExpiryDate.setVisibility(View.GONE);
        binding.tvExpiryDate.setText(ssb);
        binding.tvExpiryDate.setMovementMethod(new LinkMovementMethod());
        // Announcement loading starts here, but it may finish asynchronously after sign-in
        // completes.
        authenticateFirebase();
        initAds();

        binding.btnConnect.setOnClickListener(view1 -> {
            if (connected)
                disconnectVPN();
            else
                validateAndConnect();
        });

        binding.editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Editing a field clears the error that validateAndConnect or the error receiver
                // placed on it.
                binding.tilUsername.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        binding.editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                binding.tilPassword.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        binding.editIpAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The address error is cleared after the edit rather than during it, unlike the
                // username and password fields.
                binding.tilIpAddress.setError(null);
            }
        });

        // The announcement stays hidden until the database listener delivers one.
        hideAnnouncement();

        binding.btnCancel.setOnClickListener(view14 -> {
            // The service is stopped only when the connector is bound, but the loading overlay is
            // always dismissed so the user can retry.
            if (mConn != null && mConn.service != null) {
                mConn.service.stopVPN();
            }
            hideLoading();
        });

        // Credentials and address from the last attempt prefill the form.
        binding.editUsername.setText(prefsManager.getLastUsername());
        binding.editPassword.setText(prefsManager.getLastPassword());
        binding.editIpAddress.setText(prefsManager.getLastIpAddress());

        binding.tvVersion.setText(getString(R.string.version, getVersionName()));

        binding.tvLogs.setVisibility(View.GONE);

        binding.tvLogs.setOnClickListener(
                view13 -> startActivity(new Intent(getActivity(), LogsActivity.class))
        );
    }

    protected abstract void initAds();

    protected abstract String getVersionName();

    protected void hideAnnouncement() {
        // Both the announcement card and its heading text are hidden together, mirroring
        // populateAnnouncement.
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.GONE);
        binding.tvAnnounce.setVisibility(View.GONE);
    }

    protected void disconnectVPN() {
        // The toast is shown even when no service is bound; the UI itself only changes when
        // updateUI later sees the disconnected state.
        Toast.makeText(getContext(), R.string.disconnecting_vpn, Toast.LENGTH_SHORT).show();
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
    }

    protected void authenticateFirebase() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Log.d(TAG, "authenticateFirebase: Checking auth state");
        // With no current user, sign in anonymously first; otherwise attach listeners at once.
        if (auth.getCurrentUser() == null) {
            Log.d(TAG, "authenticateFirebase: User is not authenticated, try to sign in");
            // Listeners are attached only after sign-in succeeds, and only if the view still
            // exists. If anonymous sign-in fails, the failure is only logged and no announcement
            // is ever loaded.
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "onComplete: ", task.getException());
                    } else {
                        Log.d(TAG, "onComplete: User signed in sucessfully");
                        if (getView() != null) initFirebaseListeners();
                    }
                }
            });
        } else {
            Log.d(TAG, "authenticateFirebase: User is already signed in");
            initFirebaseListeners();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subclass provides the connector each time the fragment resumes; it is released again
        // in onPause.
        mConn = getConnection();
    }

    @Override
    public void onPause() {
        // The active dialog is stopped and the connector unbound before super.onPause runs.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() == null)
            return;
        // Registration happens in onStart and unregistration in onStop, so errors are only handled
        // while the fragment is started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(errorReceiver,
                new IntentFilter("com.toofanboss.VPN_ERRORS"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() == null)
            return;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(errorReceiver);
    }

    protected void updateUI(OpenVpnService service) {
        int connectionState = service.getConnectionState();
        // The active dialog is started on every call, even when the state has not changed.
        service.startActiveDialog(getActivity());
        Server server = prefsManager.getLastConnectedServer();
        // Nothing else changes unless the state differs from the last one seen.
        if (mConnectionState != connectionState) {
            if (connectionState == OpenVpnService.STATE_DISCONNECTED) {
                // The session length is logged only when the service has a start time.
                Date startTime = service.startTime;
                if (startTime != null) {
                    // Elapsed milliseconds are converted to whole seconds by integer division, so
                    // a start 90,500 ms ago is logged as 90 seconds.
                    long seconds = Calendar.getInstance().getTimeInMillis() - startTime.getTime();
                    seconds /= 1000;
                    analyticsUtil.logDisconnection(server, seconds);
                }

                binding.tvConnection.setText(getString(R.string.server_state_disconnected));
                binding.editUsername.setEnabled(true);
                binding.editPassword.setEnabled(true);
                binding.editIpAddress.setEnabled(true);
                binding.btnConnect.setText(R.string.connect);
                connected = false;
            } else if (mConnectionState == OpenVpnService.STATE_DISCONNECTED) {
                binding.tvConnection.setText(getString(R.string.connected, server.getServerName()));
                binding.editUsername.setEnabled(false);
                binding.editPassword.setEnabled(false);
                binding.editIpAddress.setEnabled(false);
                binding.btnConnect.setText(R.string.disconnect);
                // Username and password are restored from preferences, which validateAndConnect
                // saved before starting.
                binding.editUsername.setText(prefsManager.getLastUsername());
                binding.editPassword.setText(prefsManager.getLastPassword());
                analyticsUtil.logConnectionSuccess(server);
                connected = true;
                hideLoading();
            }
            // The state is recorded only after a change, so repeated calls with the same state do
            // nothing beyond starting the dialog.
            mConnectionState = connectionState;
        }
    }

    protected abstract VPNConnector getConnection();

    protected void validateAndConnect() {
        // Connection proceeds only when all three fields are filled and the address matches
        // addressPattern.
        if (
                TextUtils.isEmpty(binding.editPassword.getText()) ||
                        TextUtils.isEmpty(binding.editUsername.getText()) ||
                        TextUtils.isEmpty(binding.editIpAddress.getText()) ||
                        !addressPattern.matcher(binding.editIpAddress.getText()).matches()

        ) {
            // Every failing field gets its own error, so several fields can be marked at once.
            if (TextUtils.isEmpty(binding.editUsername.getText())) {
                binding.tilUsername.setError(getString(R.string.enter_username));
            }
            if (TextUtils.isEmpty(binding.editPassword.getText())) {
                binding.tilPassword.setError(getString(R.string.enter_password));
            }
            // An empty address gets the empty-field message, and a non-empty address that fails
            // the pattern gets the format message; only one of the two is shown.
            if (TextUtils.isEmpty(binding.editIpAddress.getText())) {
                binding.tilIpAddress.setError(getString(R.string.ip_address_empty_msg));
            } else if (!addressPattern.matcher(binding.editIpAddress.getText()).matches()) {
                Log.d(TAG, "validateAndConnect: IpAddress does not match the pattern --> ");
                binding.tilIpAddress.setError(getString(R.string.enter_ip_address));
            }
        } else {
            // The entered address is passed twice to the Server constructor, with an empty first
            // argument.
            Server server = new Server("", binding.editIpAddress.getText().toString(),
                    binding.editIpAddress.getText().toString());
            showLoading(server.getServerName());
            // The server and credentials are saved before the VPN starts, so the error receiver
            // and updateUI can read them back through prefsManager.
            prefsManager.setLastConnectedServer(server);
            Log.d(TAG, "validateAndConnect: " + server);
            prefsManager.setLastPassword(binding.editPassword.getText().toString());
            prefsManager.setLastUsername(binding.editUsername.getText().toString());
            startVPN(server);
        }
    }


    protected void startVPN(Server server) {
        // A null profile means no connection can be attempted, and the user sees the error toast
        // instead.
        VpnProfile profile = new VpnProfileHelper().createVpnProfile(server, getActivity());
        if (profile != null) {
            Log.i(TAG, "startVPN: PROFILE = " + profile);
            Intent intent = new Intent(getActivity(), getVPNPermissionsClass());
            // The profile UUID is sent under a key prefixed with the app's package name, together
            // with the credentials and server name, to the permissions activity.
            intent.putExtra(getActivity().getPackageName() + ".UUID", profile.getUUID().toString());
            intent.putExtra("EXTRA_USER_NAME", binding.editUsername.getText().toString());
            intent.putExtra("EXTRA_PASSWORD", binding.editPassword.getText().toString());
            intent.putExtra("EXTRA_SERVER_NAME", server.getServerName());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected abstract Class<? extends GrantPermissionsActivity> getVPNPermissionsClass();


    /**
     * The overlay and cancel button stay visible until hideLoading runs, which happens on cancel,
     * on a new connection in updateUI, or on an error broadcast.
     */
    protected void showLoading(String serverName) {
        binding.overlay.setVisibility(View.VISIBLE);
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.tvLoading.setVisibility(View.VISIBLE);
        binding.btnCancel.setVisibility(View.VISIBLE);
        binding.tvLoading.setText(getString(R.string.connecting_to_server, serverName));
    }

    protected void hideLoading() {
        binding.overlay.setVisibility(View.GONE);
        binding.progressBar.setVisibility(View.GONE);
        binding.tvLoading.setVisibility(View.GONE);
        binding.btnCancel.setVisibility(View.GONE);
    }

    protected class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: ");
            // The action is checked again here because the receiver only acts on the VPN error
            // action it was registered for.
            if ("com.toofanboss.VPN_ERRORS".equals(intent.getAction())) {
                // Any error ends the loading state first, whatever its type.
                hideLoading();
                // When the type extra is missing it defaults to the password error, so the message
                // lands on the password field.
                int type = intent.getIntExtra("com.toofanboss.EXTRA_TYPE", OpenVpnService.ERROR_PASSWORD);
                String message = intent.getStringExtra("com.toofanboss.EXTRA_MESSAGE");
                Server server = prefsManager.getLastConnectedServer();
                // Each error is logged as a connection failure against the last saved server.
                analyticsUtil.logConnectionFailure(server, message);
                Log.i(TAG, "onReceive: Handle errors: " + message + " TYPE: " + type);
                // 1: username error, 2: password error, 11: general error
                switch (type) {
                    case OpenVpnService.ERROR_USERNAME:
                        binding.tilUsername.setError(message);
                        break;
                    case OpenVpnService.ERROR_PASSWORD:
                        binding.tilPassword.setError(message);
                        break;
                    default:
                        // Other types show no message; only the unreachable type shows a toast.
                        if (type == OpenVpnService.ERROR_UNREACHABLE)
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    protected void openPlayStore() {
        final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
        try {
            // The market URI is tried first; if no activity can handle it, the web store page is
            // opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    protected void populateAnnouncement(Announcement value) {
        Log.d(TAG, "populateAnnouncement: Gotten: " + value);
        // The card and its heading are made visible again, since hideAnnouncement may have hidden
        // them earlier.
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.VISIBLE);
        binding.tvAnnounce.setVisibility(View.VISIBLE);
        binding.includeAnnouncement.tvTitle.setText(value.getTitle());
        binding.includeAnnouncement.tvMessage.setText(value.getMessage());
        // Only update announcements open the store on tap; other announcements get their click
        // listener cleared so a listener left by an earlier update does not stay active.
        if (value.isIsUpdate()) {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(view -> {
                Log.d(TAG, "populateAnnouncement: Opening playstore...");
                openPlayStore();
            });
        } else {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(null);
        }
    }

    protected ValueEventListener announcementListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            // No data or no children hides the announcement, so deleting it from the database
            // removes it from the screen.
            if (snapshot.exists() && snapshot.hasChildren()) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    Announcement value = dataSnapshot.getValue(Announcement.class);
                    if (value != null) {
                        // An update announcement is shown only when its version code is greater
                        // than -1; otherwise it is hidden. A non-update announcement is always
                        // shown.
                        if (value.isIsUpdate()) {
                            if (value.getVersionCode() > -1) {
                                populateAnnouncement(value);
                            } else {
                                hideAnnouncement();
                            }
                        } else {
                            populateAnnouncement(value);
                        }
                    } else {
                        // A child that cannot be read as an Announcement leaves the current
                        // display unchanged.
                        Log.d(TAG, "onDataChange: Announcement is null");
                    }
                }

            } else {
                hideAnnouncement();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            // A cancelled query is only logged, and whatever announcement is on screen stays
            // there.
            Log.i(TAG, "Announcement onCancelled: ", error.toException());
        }
    };

}
