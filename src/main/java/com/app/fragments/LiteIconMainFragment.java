/*
 * Runs the main VPN screen. It inflates the layout, restores the last credentials and host from
 * app_prefs, validates input and passes a built profile with the credentials to a permissions
 * activity that starts the tunnel. Firebase anonymous sign-in has to finish before the
 * latest-announcement listener is attached, and that listener shows or hides an announcement card.
 * The subclass supplies the service connector: it is fetched in onResume and unbound in onPause,
 * and updateUI turns the service's state into button, field and label changes. Error broadcasts
 * received between onStart and onStop hide the loading overlay and put messages on the matching
 * field.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import java.util.regex.Pattern;

/**
 * Subclasses supply the connector, the permissions activity class, ad setup and the version name.
 * All screen logic around them lives here and shares binding, prefsManager, mConn,
 * mConnectionState and connected.
 */
public abstract class LiteIconMainFragment extends Fragment {
    /**
     * Database root child whose last entry, ordered by key, is the single announcement shown.
     */
    protected static final String ANNOUNCEMENT_REF = "announcements";

    protected static final String TAG = "LiteMainFragment";
    private static final String APP_PREFS = "app_prefs";
    /**
     * Dotted-quad IPv4 matcher where each octet is limited to 0–255, for example "25[0-5]" covers
     * 250–255 and "2[0-4]\d" covers 200–249.
     */
    protected static final String IPADDRESS_PATTERN =
            "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    protected Pattern addressPattern = Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3})(:[0-9]{1,5})?$" );

    protected final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    protected DatabaseReference serverRef;
    protected Query announcementRef;
    protected VPNConnector mConn;
    protected PrefsManager prefsManager;
    protected VpnLayoutBinding binding;
    /**
     * Last state seen by updateUI. It starts as disconnected, so the first state that is not
     * disconnected is treated as a fresh connection.
     */
    protected int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    /**
     * Decides what the connect button does: true means a tap disconnects. Only updateUI changes
     * it.
     */
    protected boolean connected = false;
    protected ErrorReceiver errorReceiver;
    /**
     * Created in onCreate, and only when a context is available.
     */
    private AnalyticsUtil analyticsUtil;


    /**
     * Shows the card and its heading, then fills the title and message. binding must exist, so
     * this only works between onCreateView and onDestroyView.
     */
    protected void populateAnnouncement(Announcement announcement) {
        Log.d(TAG, "populateAnnouncement: Gotten: " + announcement);
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.VISIBLE);
        binding.tvAnnounce.setVisibility(View.VISIBLE);
        binding.includeAnnouncement.tvTitle.setText(announcement.getTitle());
        binding.includeAnnouncement.tvMessage.setText(announcement.getMessage());

        // The click listener is only set for update notices; a plain announcement clears it.
        if (announcement.isIsUpdate()) {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(v -> {
                Log.d(TAG, "populateAnnouncement: Opening playstore...");
                openPlayStore();
            });
        } else {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(null);
        }
    }


    /**
     * Receives the query built in initFirebaseListeners, which yields at most one child because of
     * limitToLast(1). An update notice is shown only when its versionCode is above -1 (0 shows, -1
     * hides), and any other notice is shown. A missing or empty node hides the card. A child that
     * maps to null is only logged and leaves the card as it was.
     */
    protected ValueEventListener announcementListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Announcement announcement = child.getValue(Announcement.class);
                    if (announcement != null) {
                        if (announcement.isIsUpdate()) {
                            if (announcement.getVersionCode() > -1) {
                                populateAnnouncement(announcement);
                            } else {
                                hideAnnouncement();
                            }
                        } else {
                            populateAnnouncement(announcement);
                        }
                    } else Log.d(TAG, "onDataChange: Announcement is null");

                }
            } else hideAnnouncement();
        }

        // Cancellation is only logged, so the card keeps its current state.
        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.i(TAG, "Announcement onCancelled: ", databaseError.toException());
        }
    };

    /**
     * The analytics helper is built before the view exists, so it is ready once connection events
     * arrive.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            analyticsUtil = new AnalyticsUtil(firebaseAnalytics);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned root. binding is set here, before onViewCreated reads it.
        binding = DataBindingUtil.inflate(inflater, R.layout.vpn_layout, container, false);
        return binding.getRoot();
    }

    /**
     * Builds the query and attaches the listener. It is called from authenticateFirebase, either
     * at once when a user is already signed in or after anonymous sign-in succeeds.
     */
    protected void initFirebaseListeners() {
        Log.d(TAG, "initFirebaseListeners: Getting data");
        // initiate announcement listener
        announcementRef = firebaseDatabase.getReference().child(ANNOUNCEMENT_REF).orderByKey().limitToLast(1);
        announcementRef.addValueEventListener(announcementListener);
    }

    /**
     * The listener is detached together with the view because its callbacks write into binding.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (announcementRef != null) {
            announcementRef.removeEventListener(announcementListener);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here and registered in onStart, which runs after onViewCreated, so the receiver
        // is never null when it is registered.
        errorReceiver = new ErrorReceiver();

        // Private preferences file that holds the last username, password, host and connected
        // server.
        prefsManager = new PrefsManager(getContext().getSharedPreferences(APP_PREFS,
                Context.MODE_PRIVATE));
        binding.tvConnection.setText(getString(R.string.server_state_disconnected));

        // The whole privacy-policy label becomes one clickable span pointing at the policy URL.
        // LinkMovementMethod below makes the span respond to taps in tvExpiryDate, which starts
        // hidden.
        URLSpan span = new URLSpan(getString(R.string.privacy_policy_url));
        String privacyPolicyLink = getString(R.string.privacy_policy);
        SpannableStringBuilder ssb = new SpannableStringBuilder(privacyPolicyLink);
        ssb.setSpan(span, 0, privacyPolicyLink.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        binding.tvExpiryDate.setVisibility(View.GONE);

        binding.tvExpiryDate.setText(ssb);
        binding.tvExpiryDate.setMovementMethod(new LinkMovementMethod());
        // Sign-in comes first, and the announcement listener follows from it. Ad setup is left to
        // the subclass.
        authenticateFirebase();
        initAds();

        // The same button toggles: it disconnects while connected is true and otherwise runs
        // validation before connecting.
        binding.btnConnect.setOnClickListener(v -> {
            if (connected) {
                disconnectVPN();
            } else {
                validateAndConnect();
            }
        });

        // Typing in a field clears the error left by validation or by ErrorReceiver. The host
        // watcher clears its error in afterTextChanged, which has the same effect on each edit.
        binding.editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                binding.tilUsername.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        binding.editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                binding.tilPassword.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        binding.editIpAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                binding.tilIpAddress.setError(null);
            }
        });

        // The card starts hidden until announcementListener decides to show it.
        hideAnnouncement();
        // Cancel stops the service only when the connector has a bound service. The overlay is
        // hidden either way.
        binding.btnCancel.setOnClickListener(v->{
            if (mConn!=null&&mConn.service!=null) {
                mConn.service.stopVPN();
            }
            hideLoading();
        });

        // Restores the values saved by validateAndConnect. Setting the text fires the watchers
        // above, which only clear errors.
        binding.editUsername.setText(prefsManager.getLastUsername());
        binding.editPassword.setText(prefsManager.getLastPassword());
        binding.editIpAddress.setText(prefsManager.getLastIpAddress());
        binding.tvVersion.setText(getString(R.string.version, getVersionName()));

        binding.tvLogs.setVisibility(View.GONE);
        // The logs entry starts hidden, but its handler opens LogsActivity whenever it is made
        // visible and tapped.
        binding.tvLogs.setOnClickListener(v->{
            Intent intent = new Intent(getActivity(), LogsActivity.class);
            startActivity(intent);
        });

    }

    /**
     * Hides both the card and its heading so neither stays visible without the other.
     */
    protected void hideAnnouncement() {
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.GONE);
        binding.tvAnnounce.setVisibility(View.GONE);
    }

    /**
     * The toast appears even when no service is bound. The UI itself changes only when updateUI
     * later sees the disconnected state.
     */
    protected void disconnectVPN() {
        Toast.makeText(getContext(), R.string.disconnecting_vpn, Toast.LENGTH_SHORT).show();
        if (mConn!=null&&mConn.service!=null) {
            mConn.service.stopVPN();
        }
    }

    /**
     * If a user is already signed in, the listeners are attached at once. Otherwise they are
     * attached after anonymous sign-in succeeds, and only if the view still exists, because the
     * listener writes into binding. A failed sign-in is logged and no announcement appears.
     */
    protected void authenticateFirebase() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Log.d(TAG, "authenticateFirebase: Checking auth state");
        if (auth.getCurrentUser() == null) {
            Log.d(TAG, "authenticateFirebase: User is not authenticated, try to sign in");
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "onComplete: User signed in sucessfully");
                        if (getView() != null) initFirebaseListeners();
                    } else {
                        Log.e(TAG, "onComplete: ", task.getException());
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
        // The connector is fetched again on every resume because onPause unbinds it. onPause
        // relies on this value.
        mConn = getConnection();
    }

    @Override
    public void onPause() {
        // The service's active dialog is stopped and the connector unbound before the fragment
        // finishes pausing.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver listens for the local error action only while started; it is unregistered
        // in the matching onStop.
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(errorReceiver,
                    new IntentFilter("com.toofanboss.VPN_ERRORS"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(errorReceiver);
    }

    /**
     * Acts only when the service state differs from mConnectionState, while startActiveDialog runs
     * on every call. A switch to disconnected logs the session length and re-enables the inputs.
     * Any other new state counts as a connection only if the previous state was disconnected.
     * Other changes just update mConnectionState, so the button and fields keep their current
     * state.
     */
    protected void updateUI(OpenVpnService service) {
        int connectionState = service.getConnectionState();
        service.startActiveDialog(getActivity());
        Server server = prefsManager.getLastConnectedServer();
        if (mConnectionState != connectionState) {
            if (connectionState == OpenVpnService.STATE_DISCONNECTED) {
                if (service.startTime!=null){

                    long startTime = service.startTime.getTime();

                    /**get the current time**/
                    Calendar c = Calendar.getInstance();
                    long endTime = c.getTimeInMillis();

                    // Whole seconds, with integer division truncating. For example, a start at
                    // 10:00:00.000 and an end at 10:05:30.500 gives 330500 ms / 1000 = 330.
                    long difference = (endTime - startTime) / 1000;
                    analyticsUtil.logDisconnection(server, difference);
                }
                binding.tvConnection.setText(getString(R.string.server_state_disconnected));
                binding.editUsername.setEnabled(true);
                binding.editPassword.setEnabled(true);
                binding.editIpAddress.setEnabled(true);
                binding.btnConnect.setText(R.string.connect);
                connected = false;
            } else if (mConnectionState == OpenVpnService.STATE_DISCONNECTED) {
                // Uses the server saved by validateAndConnect before startVPN.
                binding.tvConnection.setText(getString(R.string.connected, server.getServerName()));
                binding.editUsername.setEnabled(false);
                binding.editPassword.setEnabled(false);
                binding.editIpAddress.setEnabled(false);
                binding.btnConnect.setText(R.string.disconnect);
                // The locked fields are reset to the saved credentials, so they show what the
                // connection used.
                binding.editUsername.setText(prefsManager.getLastUsername());
                binding.editPassword.setText(prefsManager.getLastPassword());
                analyticsUtil.logConnectionSuccess(server);
                connected = true;
                hideLoading();
            }
            mConnectionState = connectionState;
        }
    }

    /**
     * Called on every resume. onPause calls it without a null check, so it must return a
     * connector.
     */
    protected abstract VPNConnector getConnection();

    protected abstract void initAds();

    protected abstract String getVersionName();

    /**
     * When the type extra is absent it defaults to ERROR_PASSWORD, so an untyped error lands on
     * the password field. Types not listed in the switch are only logged and reported to
     * analytics.
     */
    protected class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: ");
            if ("com.toofanboss.VPN_ERRORS".equals(intent.getAction())) {
                hideLoading();
                int type = intent.getIntExtra("com.toofanboss.EXTRA_TYPE", OpenVpnService.ERROR_PASSWORD);
                String message = intent.getStringExtra("com.toofanboss.EXTRA_MESSAGE");
                Server server = prefsManager.getLastConnectedServer();
                analyticsUtil.logConnectionFailure(server, message);
                Log.i(TAG, "onReceive: Handle errors: " + message + " TYPE: " + type);
                switch (type) {
                    case OpenVpnService.ERROR_PASSWORD:
                        binding.tilPassword.setError(message);
                        break;
                    case OpenVpnService.ERROR_USERNAME:
                        binding.tilUsername.setError(message);
                        break;
                    case OpenVpnService.ERROR_UNREACHABLE:
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Host errors are exclusive: an empty host gets the empty-field message, and only a host that
     * is present but fails the pattern gets the format message.
     */
    protected void validateAndConnect() {
        // Any missing field or a host that fails addressPattern blocks the connection; every
        // failing field gets its own error at once.
        if (TextUtils.isEmpty(binding.editPassword.getText()) ||
                TextUtils.isEmpty(binding.editUsername.getText()) ||
                TextUtils.isEmpty(binding.editIpAddress.getText()) ||
                !addressPattern.matcher(binding.editIpAddress.getText()).matches()) {
            if (TextUtils.isEmpty(binding.editUsername.getText()))
                binding.tilUsername.setError(getString(R.string.enter_username));
            if (TextUtils.isEmpty(binding.editPassword.getText()))
                binding.tilPassword.setError(getString(R.string.enter_password));
            if (TextUtils.isEmpty(binding.editIpAddress.getText()))
                binding.tilIpAddress.setError(getString(R.string.ip_address_empty_msg));
            else if (!addressPattern.matcher(binding.editIpAddress.getText()).matches()) {
                Log.d(TAG, "validateAndConnect: IpAddress does not match the pattern --> ");
                binding.tilIpAddress.setError(getString(R.string.enter_ip_address));
            }
        } else {
            // open overlay
            Server server = new Server("", binding.editIpAddress.getText().toString(), binding.editIpAddress.getText().toString());
            showLoading(server.getServerName());
            prefsManager.setLastConnectedServer(server);
            Log.d(TAG, "validateAndConnect: " + server);
            prefsManager.setLastPassword(binding.editPassword.getText().toString());
            prefsManager.setLastUsername(binding.editUsername.getText().toString());
            // connect to the server
            startVPN(server);
        }
    }

    protected abstract Class<? extends GrantPermissionsActivity> getVPNPermissionsClass();

    /**
     * Builds a profile for the server and passes its UUID string under the key "<package>.UUID",
     * together with the credentials and the server name, to the subclass's permissions activity. A
     * null profile produces only a toast.
     */
    protected void startVPN(Server server) {
        VpnProfileHelper helper = new VpnProfileHelper();
        VpnProfile profile = helper.createVpnProfile(server, getActivity());
        if (profile != null) {
            Log.i(TAG, "startVPN: PROFILE = " + profile);
            Intent i = new Intent(getActivity(), getVPNPermissionsClass());
            i.putExtra(getActivity().getPackageName() + ".UUID", profile.getUUID().toString());
            i.putExtra("EXTRA_USER_NAME", binding.editUsername.getText().toString());
            i.putExtra("EXTRA_PASSWORD", binding.editPassword.getText().toString());
            i.putExtra("EXTRA_SERVER_NAME", server.getServerName());
            i.setAction(Intent.ACTION_MAIN);
            startActivity(i);
        } else {
            // failed to create the vpn profile
            Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the overlay, progress bar, label and cancel button together. hideLoading reverses each
     * of them.
     */
    protected void showLoading(String serverName) {
        binding.overlay.setVisibility(View.VISIBLE);
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.tvLoading.setVisibility(View.VISIBLE);
        binding.btnCancel.setVisibility(View.VISIBLE);
        binding.tvLoading.setText(getString(R.string.connecting_to_server, serverName));
    }

    /**
     * Called on cancel, on a new connection in updateUI and on every error broadcast.
     */
    protected void hideLoading() {
        binding.overlay.setVisibility(View.GONE);
        binding.progressBar.setVisibility(View.GONE);
        binding.tvLoading.setVisibility(View.GONE);
        binding.btnCancel.setVisibility(View.GONE);
    }

    /**
     * Tries the market: scheme first. If no app handles it, ActivityNotFoundException triggers the
     * web store page for the same package.
     */
    protected void openPlayStore() {
        final String appPackageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
