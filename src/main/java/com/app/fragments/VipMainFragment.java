/*
 * Drives a VPN connect screen. It keeps a local server list in step with a remote database, picks
 * one server at random, checks the typed credentials and the server's address, and then starts a
 * permissions activity that brings up the VPN. Firebase listeners are attached once anonymous
 * sign-in succeeds; they rewrite the local repository, whose observed contents refill serverList
 * and rerun initData. Connection errors arrive as local broadcasts and either mark an input field
 * or drop the failing server and retry with another. Subclasses supply the connector, the
 * permissions activity, the ads setup and the version name, and updateUI turns service state
 * changes into button and field state.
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
import com.app.databinding.BossVpnLayoutBinding;
import com.app.db.VpnRepository;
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

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public abstract class VipMainFragment extends Fragment {

    protected static final String TAG = "MainFragment";

    protected static final String SERVERS_REF = "servers";
    protected static final String ANNOUNCEMENT_REF = "announcements";
    protected static final String IPADDRESS_PATTERN = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    /**
     * Accepts one of three forms, each optionally followed by a colon and a port of one to five
     * digits. The first is a host name of dotted labels (each 1 to 63 letters, digits or hyphens,
     * not starting or ending with a hyphen) ending in a 2 to 6 letter suffix. The others are
     * localhost, or four dot-separated groups of one to three digits. validateAndConnect matches
     * the selected server's address against it, and the empty string used for a null server or
     * address never matches.
     */
    protected Pattern addressPattern = Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3})(:[0-9]{1,5})?$");
    protected final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    protected DatabaseReference serverRef;
    protected Query announcementRef;

    protected Server selectedServer;
    /**
     * Candidate servers for the random pick. It starts with a loading placeholder, is replaced
     * wholesale on each local repository update, and shrinks as failing servers move to
     * removedServerMap.
     */
    protected List<Server> serverList = new ArrayList<>();
    protected Announcement remoteAnnouncement;
    /**
     * Servers taken out of serverList after a failure, keyed by server id so a server dropped
     * twice is stored once. validateAndConnect puts them back when no server is selected, and each
     * repository update empties the map.
     */
    protected Map<String, Server> removedServerMap = new HashMap<>();

    protected PrefsManager prefsManager;

    protected ErrorReceiver errorReceiver;

    protected VPNConnector mConn;
    /**
     * Last connection state seen by updateUI; it acts only when the service reports a different
     * value.
     */
    protected int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    /**
     * Set by updateUI; decides whether the connect button disconnects or validates and connects.
     */
    protected boolean connected = false;

    /**
     * Holds the server sync subscriptions so they can be cleared together with the view.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    private AnalyticsUtil analyticsUtil;

    protected BossVpnLayoutBinding binding;

    protected VpnRepository vpnRepository;


    /**
     * Handles error broadcasts from the VPN service while the fragment is started. Each error is
     * logged to analytics against the last connected server. Username and password errors mark the
     * matching input and end the loading overlay, an unreachable server is dropped in favour of
     * another, and any other type is only logged.
     */
    protected class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: ");
            if ("com.toofanboss.VPN_ERRORS".equals(intent.getAction())) {

                // A broadcast without a type extra is treated as a password error.
                int type = intent.getIntExtra("com.toofanboss.EXTRA_TYPE", OpenVpnService.ERROR_PASSWORD);
                String msg = intent.getStringExtra("com.toofanboss.EXTRA_MESSAGE");
                Server currentServer = prefsManager.getLastConnectedServer();
                analyticsUtil.logConnectionFailure(currentServer, msg);
                Log.i(TAG, "onReceive: Handle errors: " + msg + " TYPE: " + type);

                switch (type) {
                    case OpenVpnService.ERROR_USERNAME:
                        binding.tilUsername.setError(msg);
                        hideLoading();
                        break;
                    case OpenVpnService.ERROR_PASSWORD:
                        binding.tilPassword.setError(msg);
                        hideLoading();
                        break;
                    // The loading overlay stays up here, since removeCurrentServerAndSelectAnother
                    // either starts another attempt or hides the overlay itself.
                    case OpenVpnService.ERROR_UNREACHABLE:
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        removeCurrentServerAndSelectAnother();
                        break;
                }


            }
        }
    }


    /**
     * Converts each child of the servers node into a Server, skipping children that map to null,
     * so an empty node gives an empty list.
     */
    private List<Server> snapshotsToList(DataSnapshot dataSnapshot) {
        List<Server> serverList = new ArrayList<>();
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            Server server = snapshot.getValue(Server.class);
            Log.i(TAG, "snapshotsToList: Adding server: " + server);
            if (server != null) {
                serverList.add(server);
            }
        }
        return serverList;
    }

    /**
     * Listen for data changes in the server reference
     */
    protected ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // A missing or childless node leaves the stored servers as they are, so an empty
            // remote result does not wipe the local list.
            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                Log.i(TAG, "onDataChange: Delete local and add the servers");

                // Order matters: the old rows are deleted before the snapshot is converted and
                // inserted, so the local table ends up holding just the remote set. Rows are only
                // written here; serverList is refilled by the repository observation set up in
                // onViewCreated.
                disposable.add(
                        vpnRepository.deleteAllServers()
                                .flatMap(integer -> Single.fromCallable(() -> snapshotsToList(dataSnapshot)))
                                .flatMap(vpnRepository::addServers)
                                .subscribe(servers -> {
                                    Log.i(TAG, "onDataChange: Inserted: " + servers.size());
                                }, throwable -> {
                                    Log.e(TAG, "onDataChange: ", throwable);
                                })
                );
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.e(TAG, "onCancelled: ", databaseError.toException());
            if (databaseError.getCode() == DatabaseError.NETWORK_ERROR) {
                Toast.makeText(getContext(), getString(R.string.network_error_msg), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows the announcement and keeps it in remoteAnnouncement so initData can show it again
     * after a server refresh; a missing or empty node hides the card.
     */
    protected ValueEventListener announcementListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                // The query keeps only the last key, so this loop runs at most once per change.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    final Announcement announcement = snapshot.getValue(Announcement.class);
                    if (announcement != null) {
                        remoteAnnouncement = announcement;
                        if (announcement.isIsUpdate()) {
                            // An update announcement with a negative version code counts as
                            // hidden; zero and above are shown.
                            if (announcement.getVersionCode() > -1) {
                                populateAnnouncement(announcement);
                            } else {
                                // A hidden update is forgotten, so initData does not show it again.
                                remoteAnnouncement = null;
                                hideAnnouncement();
                            }
                        } else {
                            populateAnnouncement(announcement);
                        }
                    } else {
                        Log.d(TAG, "onDataChange: Announcement is null");
                    }
                }
            } else {
                hideAnnouncement();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.i(TAG, "Announcement onCancelled: ", databaseError.toException());
        }
    };

    /**
     * The click listener is set only for update announcements; a plain announcement clears it.
     */
    protected void populateAnnouncement(Announcement announcement) {
        Log.d(TAG, "populateAnnouncement: Gotten: " + announcement);
        // The card and its heading are shown together here and hidden together in
        // hideAnnouncement.
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.VISIBLE);
        binding.tvAnnounce.setVisibility(View.VISIBLE);
        binding.includeAnnouncement.tvTitle.setText(announcement.getTitle());
        binding.includeAnnouncement.tvMessage.setText(announcement.getMessage());
        if (announcement.isIsUpdate()) {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(view -> {
                Log.d(TAG, "populateAnnouncement: Opening playstore...");
                openPlayStore();
            });
        } else {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(null);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository and analytics helper are built only when a context is available; later
        // steps in the view and the error receiver use both.
        if (getContext() != null) {
            vpnRepository = new VpnRepository(getContext());
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            analyticsUtil = new AnalyticsUtil(firebaseAnalytics);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.boss_vpn_layout, container, false);

        // Inflate the layout for this fragment
        return binding.getRoot();
    }

    /**
     * Needs a signed-in user, so it is called from authenticateFirebase, either at once or after
     * anonymous sign-in. Both listeners write to binding, which is why onDestroyView removes them.
     */
    protected void initFirebaseListeners() {
        Log.d(TAG, "initFirebaseListeners: Getting data");
        serverRef = firebaseDatabase.getReference().child(SERVERS_REF);
        // keepSynced keeps a local copy of the servers node current even without an active
        // listener, so cached server data is available offline.
        serverRef.keepSynced(true);
        serverRef.addValueEventListener(listener);

        // Ordering by key and keeping only the last child selects the announcement with the
        // greatest key.
        announcementRef = firebaseDatabase.getReference().child(ANNOUNCEMENT_REF).orderByKey().limitToLast(1);
        announcementRef.addValueEventListener(announcementListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both references stay null if sign-in never completed, hence the checks.
        if (serverRef != null) {
            serverRef.removeEventListener(listener);
        }

        if (announcementRef != null) {
            announcementRef.removeEventListener(announcementListener);
        }
        // Clearing, unlike disposing, leaves the composite open, so server sync started after the
        // view is recreated still runs.
        disposable.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here and registered in onStart, which the lifecycle runs after this method.
        errorReceiver = new ErrorReceiver();
        // ErrorReceiver, updateUI and validateAndConnect read and write through this, so it must
        // exist before any of them run.
        prefsManager = new PrefsManager(getContext().getSharedPreferences("servers", Context.MODE_PRIVATE));
        // Until local data arrives, the only choice is this loading placeholder;
        // validateAndConnect recognizes it by equality and shows a loading message instead of
        // connecting.
        serverList.add(getDefaultServer());
        binding.tvConnection.setText(getString(R.string.server_state_disconnected));

        // The span covers the whole privacy-policy text, and LinkMovementMethod makes the link
        // respond to taps.
        URLSpan urlSpan = new URLSpan(getString(R.string.privacy_policy_url));

        String text = getString(R.string.privacy_policy);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(urlSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tvExpiryDate.setVisibility(View.GONE);
        binding.tvExpiryDate.setText(builder);
        binding.tvExpiryDate.setMovementMethod(new LinkMovementMethod());
        // Sign-in may finish asynchronously; the remote listeners start only once it succeeds.
        authenticateFirebase();
        initAds();

        binding.tvServers.setVisibility(View.GONE);
        binding.spinnerServers.setVisibility(View.GONE);

        // connected is kept by updateUI, so the same button disconnects an active tunnel or starts
        // a new attempt.
        binding.btnConnect.setOnClickListener(v -> {
            if (connected) {
                disconnectVPN();
            } else {
                validateAndConnect();
            }
        });

        binding.editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears any earlier validation or service error shown on the field.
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

        hideAnnouncement();
        // Cancel stops whatever tunnel the bound service is bringing up and drops the overlay;
        // with no bound service it only hides the overlay.
        binding.btnCancel.setOnClickListener(v -> {
            if (mConn != null) {
                if (mConn.service != null) {
                    mConn.service.stopVPN();
                }
            }
            hideLoading();
        });

        binding.editUsername.setText(prefsManager.getLastUsername());
        binding.editPassword.setText(prefsManager.getLastPassword());
        binding.tvVersion.setText(getString(R.string.version, getVersionName()));


        binding.tvLogs.setVisibility(View.GONE);
        binding.tvLogs.setOnClickListener(v->{
            startActivity(new Intent(getActivity(), LogsActivity.class));
        });

        // Each emission of the stored servers replaces serverList, forgets removed servers and
        // reruns the random pick. Tying the observation to the view's lifecycle owner stops
        // updates once the view is destroyed.
        vpnRepository.getAllServers().observe(getViewLifecycleOwner(), servers -> {
            Log.i(TAG, "onViewCreated: Getting Local serverrs");
            serverList.clear();
            removedServerMap.clear();
            serverList.addAll(servers);
            initData();
        });
    }

    /**
     * Chooses the starting server after each local refresh and decides which announcement, if any,
     * to show.
     */
    private void initData() {
        Log.i(TAG, "initData: No servers");
        if (serverList.size() > 0) {
            selectedServer = selectRandomServer();
            Log.d(TAG, "onDataChange: Current server: " + selectedServer);
            if (remoteAnnouncement != null) {
                populateAnnouncement(remoteAnnouncement);
            } else {
                hideAnnouncement();
            }
        } else {
            // With no stored servers, a single no-servers placeholder becomes the only entry, so a
            // connect attempt shows the no-servers message. Its announcement is used only when no
            // remote announcement is known.
            selectedServer = getNoServer();
            serverList.clear();
            serverList.add(selectedServer);
            if (remoteAnnouncement != null) {
                populateAnnouncement(remoteAnnouncement);
            } else {
                populateAnnouncement(getNoServerAnnouncement());
            }
            Log.i(TAG, "initData: No servers");
        }
    }

    /**
     * Seeds a new Random from the current time on each call and returns an entry picked at random,
     * or null when the list is empty.
     */
    private Server selectRandomServer() {
        final Random random = new Random(Calendar.getInstance().getTimeInMillis());
        // nextInt needs a positive bound, so an empty list uses 1. For a list of three the
        // position is 0, 1 or 2; for an empty list it is 0, which fails the bounds check below and
        // yields null.
        int position = random.nextInt(serverList.size() > 0 ? serverList.size() : 1);
        Log.i(TAG, "onDataChange: Randomly selecting server POSITION = " + position);
        if (position >= 0 && position < serverList.size()) {
            return serverList.get(position);
        } else {
            return null;
        }
    }


    /**
     * A fresh server carrying only the loading name; validateAndConnect compares the selection
     * against a new copy, so the check relies on Server.equals matching two such copies.
     */
    private Server getDefaultServer() {
        Server server = new Server();
        server.setServerName(getString(R.string.loading));
        return server;
    }

    /**
     * Placeholder carrying the no-servers name, matched the same way in validateAndConnect.
     */
    private Server getNoServer() {
        Server server = new Server();
        server.setServerName(getString(R.string.no_servers));
        return server;
    }

    /**
     * Announcement shown when there are no servers and no remote announcement; it is not an
     * update, so its card gets no click action.
     */
    private Announcement getNoServerAnnouncement() {
        Announcement announcement = new Announcement();
        announcement.setTitle(getString(R.string.no_servers));
        announcement.setMessage(getString(R.string.no_servers_message));
        return announcement;
    }

    protected void hideAnnouncement() {
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.GONE);
        binding.tvAnnounce.setVisibility(View.GONE);
    }

    /**
     * Only asks the bound service to stop; the button and fields are reset by updateUI once it
     * sees the disconnected state.
     */
    protected void disconnectVPN() {
        Toast.makeText(getContext(), R.string.disconnecting_vpn, Toast.LENGTH_SHORT).show();
        if (mConn != null) {
            if (mConn.service != null) {
                mConn.service.stopVPN();
            }
        }
    }

    /**
     * Signs in anonymously when no user is present, then attaches the database listeners; an
     * already signed-in user gets them at once. A failed sign-in is only logged, so no server data
     * arrives in that case.
     */
    protected void authenticateFirebase() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Log.d(TAG, "authenticateFirebase: Checking auth state");
        if (firebaseAuth.getCurrentUser() == null) {
            Log.d(TAG, "authenticateFirebase: User is not authenticated, try to sign in");
            firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "onComplete: User signed in sucessfully");
                        // The callback can arrive after the view is gone. Attaching then would
                        // write to a destroyed binding, and no later onDestroyView would remove
                        // these listeners.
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


    /**
     * Called during onViewCreated after the text views are set up and sign-in has been started.
     */
    protected abstract void initAds();


    @Override
    public void onResume() {
        super.onResume();
        // A new connector is made on every resume; onPause releases it, so onPause depends on this
        // having run.
        mConn = getConnection();
    }

    protected abstract VPNConnector getConnection();

    @Override
    public void onPause() {
        // Stops the service's active dialog and unbinds before the fragment pauses; a fresh
        // connector is made on the next resume.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null) {
            // Error broadcasts are received only between onStart and onStop.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(errorReceiver, new IntentFilter("com.toofanboss.VPN_ERRORS"));
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(errorReceiver);
        }
    }

    /**
     * Called with the bound service: it reads the service's state, starts its active dialog for
     * this activity, and redraws only when that state differs from mConnectionState. Moving to
     * disconnected logs the session length and unlocks the fields. Moving from disconnected to any
     * other state is shown as connected, with the last server's name. A change between two states
     * that are both not disconnected only updates mConnectionState.
     */
    protected void updateUI(OpenVpnService service) {

        int state = service.getConnectionState();
        service.startActiveDialog(getActivity());

        final Server lastServer = prefsManager.getLastConnectedServer();
        if (state != mConnectionState) {
            if (state == OpenVpnService.STATE_DISCONNECTED) {
                if (service.startTime != null) {
                    long startTime = service.startTime.getTime();
                    long now = Calendar.getInstance().getTimeInMillis();
                    // Session length in whole seconds, truncated: a session started 90500 ms ago
                    // logs 90.
                    long diff = (now - startTime) / 1000;
                    analyticsUtil.logDisconnection(lastServer, diff);
                }
                binding.tvConnection.setText(getString(R.string.server_state_disconnected));
                binding.editUsername.setEnabled(true);
                binding.editPassword.setEnabled(true);
                binding.btnConnect.setText(R.string.connect);
                connected = false;
            } else if (mConnectionState == OpenVpnService.STATE_DISCONNECTED) {
                // connected
                binding.tvConnection.setText(getString(R.string.connected, lastServer.getServerName()));
                binding.editUsername.setEnabled(false);
                binding.editPassword.setEnabled(false);
                binding.btnConnect.setText(R.string.disconnect);
                // Refills the fields from the saved credentials used for this connection.
                binding.editUsername.setText(prefsManager.getLastUsername());
                binding.editPassword.setText(prefsManager.getLastPassword());
                analyticsUtil.logConnectionSuccess(lastServer);
                connected = true;
                hideLoading();
            }
            // Recorded even when neither branch redraws, so the next call compares against the
            // latest state.
            mConnectionState = state;
        }
    }

    /**
     * Shows the overlay, then checks the username, the password and the server address. Each
     * failed check reports on its own, so empty fields and a bad address can both be handled in
     * one call. If all pass, the credentials and server are saved and the VPN is started. It can
     * recurse through removeCurrentServerAndSelectAnother and through the null-server branch
     * below.
     */
    protected void validateAndConnect() {
        Log.e(TAG, "validateAndConnect: Selected server: " + selectedServer);
        if (selectedServer != null) {
            // The overlay is shown before validation, and each failure branch hides it again
            // unless it moves on to another server.
            showLoading(selectedServer.getServerName());
        }
        // check the details are entered
        if (TextUtils.isEmpty(binding.editPassword.getText()) || TextUtils.isEmpty(binding.editUsername.getText())
                || !addressPattern.matcher(selectedServer == null || TextUtils.isEmpty(selectedServer.getServerIpAddress()) ? "" : selectedServer.getServerIpAddress()).matches()) {
            if (TextUtils.isEmpty(binding.editUsername.getText())) {
                binding.tilUsername.setError(getString(R.string.enter_username));
                hideLoading();
            }
            if (TextUtils.isEmpty(binding.editPassword.getText())) {
                binding.tilPassword.setError(getString(R.string.enter_password));
                hideLoading();
            }
            // Placeholders are checked first: the loading and no-servers entries have no address
            // and get a message rather than being dropped, while a real server with a bad address
            // is removed and another is tried.
            if (!addressPattern.matcher(selectedServer == null || TextUtils.isEmpty(selectedServer.getServerIpAddress()) ? "" : selectedServer.getServerIpAddress()).matches()) {
                if (selectedServer != null) {
                    if (selectedServer.equals(getDefaultServer())) {
                        Toast.makeText(getContext(), getString(R.string.server_loading_message), Toast.LENGTH_SHORT).show();
                        hideLoading();
                    } else if (selectedServer.equals(getNoServer())) {
                        Toast.makeText(getContext(), getString(R.string.no_servers_message), Toast.LENGTH_SHORT).show();
                        hideLoading();
                    } else {
                        Log.d(TAG, "validateAndConnect: IpAddress does not match the pattern --> " + selectedServer);
                        removeCurrentServerAndSelectAnother();
                    }
                } else {
                    Log.d(TAG, "validateAndConnect: Current server is null --> " + selectedServer);
                    // With no selection, servers dropped earlier go back into the list, and a new
                    // random pick is validated again.
                    serverList.addAll(removedServerMap.values());
                    selectedServer = selectRandomServer();
                    Log.d(TAG, "validateAndConnect: Current server is --> " + selectedServer);
                    validateAndConnect();
                }
            }

        } else {

            // we have everything, so proceed to connect to vpn
            Log.d(TAG, "validateAndConnect: " + selectedServer);
            // Credentials are saved before starting, so updateUI can show them and the next view
            // refills the fields.
            prefsManager.setLastPassword(binding.editPassword.getText().toString());
            prefsManager.setLastUsername(binding.editUsername.getText().toString());
            if (selectedServer != null) {
                // The last connected server is what ErrorReceiver and updateUI report to analytics
                // and show as the connected name.
                prefsManager.setLastConnectedServer(selectedServer);
                startVPN(selectedServer);
            } else {

                Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Moves the failed server out of serverList into removedServerMap, keyed by its id, then
     * retries with a random pick from the rest. Once the list is empty, selectRandomServer returns
     * null and the retry chain stops here, showing the failure and hiding the loading overlay.
     */
    private void removeCurrentServerAndSelectAnother() {
        // The failure text names the server when it has a name; the next attempt's name is
        // appended below it.
        String message = "";
        if (!TextUtils.isEmpty(selectedServer.getServerName())) {
            message = getString(R.string.failed_to_connect_to_message, selectedServer.getServerName());
        } else {
            message = getString(R.string.failed_to_connect_message);
        }
        // Removal uses Server.equals, and the id key means a server that fails again overwrites
        // its earlier entry.
        serverList.remove(selectedServer);
        removedServerMap.put(selectedServer.getId(), selectedServer);
        selectedServer = selectRandomServer();
        if (selectedServer != null) {
            message += "\n" + getString(R.string.trying_connect_to,
                    !TextUtils.isEmpty(selectedServer.getServerName()) ? selectedServer.getServerName() : selectedServer.getServerIpAddress());
            binding.tvLoading.setText(message);
            // Retries with the new pick; the chain ends when a pick validates or the list runs
            // out.
            validateAndConnect();
        } else {
            Log.e(TAG, "removeCurrentServerAndSelectAnother: Server is null");
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            hideLoading();
        }
    }

    /**
     * Builds a profile from the server and hands it, with the typed credentials and server name,
     * to the subclass's permissions activity, which starts the connection. A null profile shows an
     * error and nothing is started.
     */
    protected void startVPN(final Server server) {
        VpnProfile profile = new VpnProfileHelper().createVpnProfile(server, getActivity());
        if (profile != null) {
            Log.i(TAG, "startVPN: PROFILE = " + profile);
            Intent intent = new Intent(getActivity(), getVPNPermissionsClass());
            // The profile is passed by UUID under a key prefixed with the package name.
            intent.putExtra(getActivity().getPackageName() + ".UUID", profile.getUUID().toString());
            intent.putExtra("EXTRA_USER_NAME", binding.editUsername.getText().toString());
            intent.putExtra("EXTRA_PASSWORD", binding.editPassword.getText().toString());
            intent.putExtra("EXTRA_SERVER_NAME", server.getServerName());
            intent.setAction(Intent.ACTION_MAIN);

            startActivity(intent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activity that receives the profile and credentials in startVPN.
     */
    protected abstract Class<? extends GrantPermissionsActivity> getVPNPermissionsClass();

    /**
     * The overlay, spinner, text and cancel button are shown and hidden as one group.
     */
    protected void showLoading(final String serverName) {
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

    /**
     * Opens this app's store listing through the store app's scheme, and falls back to the web
     * page when no activity can handle that scheme.
     */
    protected void openPlayStore() {
        final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /**
     * Shown in the version label set up in onViewCreated.
     */
    protected abstract String getVersionName();
}
