/*
 * Runs the connection screen where a user picks a server, enters a username and password, and
 * starts or stops a VPN session. Server records from the "servers" node of a Firebase Realtime
 * Database are written into a local VpnRepository, and the spinner is refilled only from that
 * repository's live query. The newest "announcements" child drives an optional banner. Database
 * listeners are attached only after a Firebase user exists and are removed in onDestroyView.
 * Subclasses supply the connector used from onResume to onPause, the permission activity that
 * receives connection details, the ads and the version name.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Base for concrete screens: each subclass must supply getConnection, initAds,
 * getVPNPermissionsClass and getVersionName; everything else here is shared.
 */
public abstract class MainFragment extends Fragment {
    protected static final String TAG = "MainFragment";

    protected static final String SERVERS_REF = "servers";
    protected static final String ANNOUNCEMENT_REF = "announcements";
    /**
     * Each of the four numbers is limited to 0–255 by the alternation: up to 199 through the
     * optional leading 0 or 1, then 200–249, then 250–255.
     */
    protected static final String IPADDRESS_PATTERN =
            "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    protected Pattern addressPattern = Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]" +
            "{2,6}|localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3})(:[0-9]{1,5})?$");
    protected final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    protected BossVpnLayoutBinding binding;
    protected ServerSpinnerAdapter spinnerAdapter;
    protected Server selectedServer;
    /**
     * Backing list of spinnerAdapter; it is changed in place (clear, add, sort) and followed by
     * notifyDataSetChanged, so it must stay the same list object.
     */
    protected List<Server> serverList = new ArrayList<>();
    /**
     * Replaced on every onResume by getConnection and unbound in onPause.
     */
    protected VPNConnector mConn;
    /**
     * Last service state seen by updateUI; it starts as disconnected, so the UI changes only when
     * the service reports a different state.
     */
    protected int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    /**
     * Decides whether the connect button disconnects or validates and connects; only updateUI sets
     * it.
     */
    protected boolean connected = false;
    protected DatabaseReference serverRef;
    protected Query announcementRef;
    protected VpnRepository vpnRepository;
    /**
     * Holds the delete-then-insert chain started by each server snapshot.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    protected PrefsManager prefsManager;
    protected ErrorReceiver errorReceiver;
    private AnalyticsUtil analyticsUtil;

    // Event listeners
    protected ValueEventListener announcementListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // announcementRef is limited to the last key, so this loop sees at most one child.
            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Announcement announcement = snapshot.getValue(Announcement.class);
                    if (announcement != null) {
                        // An update announcement with a version code of -1 or lower hides the
                        // banner instead of showing it.
                        if (announcement.isIsUpdate()){
                            // Update announcement: only shown when it carries a version code
                            if (announcement.getVersionCode() > -1) {
                                populateAnnouncement(announcement);
                            }
                            else {
                                hideAnnouncement();
                            }
                        }
                        else {
                            // Regular announcement
                            populateAnnouncement(announcement);
                        }
                    }
                    else {
                        // A child that cannot be mapped to Announcement is skipped, and the banner
                        // keeps whatever state it had.
                        Log.d(TAG, "onDataChange: Announcement is null");
                    }
                }
            }
            else {
                // An empty or missing announcements node hides any banner shown before.
                hideAnnouncement();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.i(TAG, "Announcement onCancelled: ", databaseError.toException());
        }

    };

    /**
     * Shows both the banner root and tvAnnounce; hideAnnouncement hides the same two views.
     */
    protected void populateAnnouncement(Announcement announcement){
        Log.d(TAG, "populateAnnouncement: Gotten: " + announcement);
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.VISIBLE);
        binding.tvAnnounce.setVisibility(View.VISIBLE);
        binding.includeAnnouncement.tvTitle.setText(announcement.getTitle());
        binding.includeAnnouncement.tvMessage.setText(announcement.getMessage());

        // The click listener is set only for update announcements; a regular one clears it.
        if (announcement.isIsUpdate()) {
            // setOnClickListener replaces any earlier listener, so repeated snapshots do not stack
            // click handlers.
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(view -> {
                Log.d(TAG, "populateAnnouncement: Opening playstore...");
                openPlayStore();
            });
        }
        else {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(null);
        }
    }

    /**
     * Mirrors the remote servers node into the local repository; the screen never reads the
     * snapshot directly.
     */
    protected ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

            // An empty or missing node leaves the local table untouched, so the last cached
            // servers stay listed.
            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                // Replace the local servers with the ones from the snapshot
                Log.i(TAG, "onDataChange: Delete local and add the servers");

                // The old rows are deleted before the snapshot is converted and inserted, so
                // servers removed remotely disappear locally and a repeated snapshot does not
                // leave duplicates; the repository's live query in onViewCreated then refreshes
                // the spinner.
                disposable.add(vpnRepository.deleteAllServers()
                        .flatMap(integer -> Single.fromCallable(() -> snapshotsToList(dataSnapshot)))
                        .flatMap(servers -> vpnRepository.addServers(servers))
                        .subscribe(longs -> {
                            // Logs the size of the list that addServers emits.
                            Log.i(TAG, "onDataChange: Inserted: " + longs.size());
                        }, throwable -> {
                            Log.e(TAG, "onDataChange: ", throwable);
                        }));
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.i(TAG, "onCancelled: ", databaseError.toException());
        }
    };

    /**
     * Children that map to null are dropped; the local list shadows the serverList field, so the
     * spinner's list is not touched here.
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
     * The repository and analytics helper made here are used later by onViewCreated, updateUI and
     * ErrorReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            vpnRepository = new VpnRepository(getContext());

            // ============================== Setup firebase analytics ==========================
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            analyticsUtil = new AnalyticsUtil(firebaseAnalytics);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.boss_vpn_layout, container, false);
        return binding.getRoot();
    }

    /**
     * Called from authenticateFirebase only once a signed-in user exists.
     */
    protected void initFirebaseListeners() {
        Log.d(TAG, "initFirebaseListeners: Getting data");
        // ==========================Is authenticated user get the data ===========================
        serverRef = firebaseDatabase.getReference().child(SERVERS_REF);
        // keepSynced keeps a local copy of the servers node fresh even while no listener is
        // attached.
        serverRef.keepSynced(true);
        serverRef.addValueEventListener(listener);

        // Only get the last announcement
        announcementRef = firebaseDatabase.getReference().child(ANNOUNCEMENT_REF).orderByKey().limitToLast(1);
        announcementRef.addValueEventListener(announcementListener);
        // ===========================================================================================
    }

    @Override
    public void onDestroyView() {
        // Removing the listeners here pairs with authenticateFirebase attaching them for each new
        // view, so a recreated view does not receive every snapshot twice.
        super.onDestroyView();

        if (serverRef != null) {
            serverRef.removeEventListener(listener);
        }

        if (announcementRef != null) {
            announcementRef.removeEventListener(announcementListener);
        }

        // Clearing the composite cancels any delete-and-insert still running from the last server
        // snapshot and keeps it open for the next view.
        disposable.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before onStart, which registers this receiver.
        errorReceiver = new ErrorReceiver();
        // PrefsManager reads and writes the private "servers" preferences that hold the last
        // credentials, server and spinner position.
        prefsManager = new PrefsManager(getContext().getSharedPreferences("servers",
                Context.MODE_PRIVATE));

        // A placeholder entry named with the loading text fills the spinner until the repository
        // emits.
        Server server = getDefaultServer();
        serverList.add(server);
        // The adapter wraps serverList itself, so later in-place changes reach the spinner after
        // notifyDataSetChanged.
        spinnerAdapter = new ServerSpinnerAdapter(getContext(), R.id.tv_category,
                serverList);

        binding.spinnerServers.setAdapter(spinnerAdapter);

        binding.tvConnection.setText(getString(R.string.server_state_disconnected));

        // ===============  Set a Linkified privacy policy ===================
        URLSpan urlSpan = new URLSpan(getString(R.string.privacy_policy_url));
        String privacyPolicy = getString(R.string.privacy_policy);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                privacyPolicy);
        spannableStringBuilder.setSpan(urlSpan, 0,
                privacyPolicy.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tvExpiryDate.setVisibility(View.GONE);

        binding.tvExpiryDate.setText(spannableStringBuilder);
        binding.tvExpiryDate.setMovementMethod(new LinkMovementMethod());

        // ===============  authenticate User here ===================
        authenticateFirebase();

        initAds();

        // =================================== Spinner item selected listener ==============================
        binding.spinnerServers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView <?> adapterView, View view, int i, long l) {
                // Positions outside serverList leave the previous selectedServer in place.
                if (i >= 0 && i < serverList.size()) {
                    selectedServer = spinnerAdapter.getItem(i);
                }
                Log.d(TAG, "onItemSelected: " + selectedServer);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedServer = null;
                Log.d(TAG, "onNothingSelected: ");
            }
        });

        // =============================== Connect button listener ========================
        binding.btnConnect.setOnClickListener(v -> {

            // connected is set only by updateUI, so a tap during connecting still takes the
            // validate path.
            if (connected) {
                disconnectVPN();
            }
            else {
                validateAndConnect();
            }

        });

        binding.editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any edit clears the error set by validateAndConnect or ErrorReceiver.
                binding.tilUsername.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        binding.editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                binding.tilPassword.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The banner stays hidden until announcementListener delivers something to show.
        hideAnnouncement();

        // ================================   Cancel connection dialog =======================
        binding.btnCancel.setOnClickListener(v -> {
            // Stops the service only when the connector is bound to it, but always removes the
            // loading overlay.
            if (mConn != null && mConn.service != null) {
                mConn.service.stopVPN();
            }
            hideLoading();
        });

        // ============================= Set username and password field to be the last username and password
        binding.editUsername.setText(prefsManager.getLastUsername());
        binding.editPassword.setText(prefsManager.getLastPassword());

        // show the up to date version name
        binding.tvVersion.setText(getString(R.string.version, getVersionName()));

        // View logs
        binding.tvLogs.setVisibility(View.GONE);
        binding.tvLogs.setOnClickListener(view1 ->
                startActivity(new Intent(getActivity(), LogsActivity.class)));

        // ================================== Get the servers ===============================
        vpnRepository.getAllServers().observe(getViewLifecycleOwner(), servers -> {
            Log.i(TAG, "onViewCreated: Getting Local serverrs");
            serverList.clear();
            serverList.addAll(servers);
            initData();
        });

    }

    /**
     * Sorts the list by lower-cased name, so "b", "A", "c" become "A", "b", "c", and then chooses
     * which entry to select.
     */
    private void initData() {
        if (serverList.size() > 0) {
            Collections.sort(serverList, (server, t1) ->
                    server.getServerName().toLowerCase().compareTo(t1.getServerName().toLowerCase()));
            spinnerAdapter.notifyDataSetChanged();

            // track selected server
            if (selectedServer != null && !selectedServer.equals(getDefaultServer())) {
                Log.d(TAG, "onDataChange: restoring selected server");
                binding.spinnerServers.setSelection(spinnerAdapter.getPosition(selectedServer));
            } else {
                Log.d(TAG, "onDataChange: No selected server");
                // Select the last connected server
                int lastServerPosition = prefsManager.getLastConnectedServerPosition();

                if (serverList.size() > lastServerPosition) {
                    Log.d(TAG, "onDataChange: Selecting last connected position " + lastServerPosition);
                    binding.spinnerServers.setSelection(lastServerPosition);
                } else {
                    // Select a random position based on time
                    int position = new Random(Calendar.getInstance().getTimeInMillis())
                            .nextInt(serverList.size() > 0 ? serverList.size() : 1);
                    Log.i(TAG, "onDataChange: Randomly selecting server POSITION = " + position);
                    binding.spinnerServers.setSelection(position);
                }
            }

            // selectedServer is read back from the spinner here, so it matches the selection
            // without waiting for onItemSelected.
            int currentPosition = binding.spinnerServers.getSelectedItemPosition();
            if (currentPosition >= 0 && currentPosition < serverList.size()) {
                selectedServer = spinnerAdapter.getItem(currentPosition);
            }

            Log.d(TAG, "onDataChange: Current server: " + selectedServer);
        }
        else {
            // An empty repository shows a single "no servers" entry; it has no address, so
            // validateAndConnect rejects it.
            Server server = getNoServer();
            serverList.clear();
            serverList.add(server);
            spinnerAdapter.notifyDataSetChanged();
            Log.i(TAG, "initData: No servers");
        }

    }

    /**
     * Has only a name and no address; initData compares against it to tell the placeholder from a
     * real choice.
     */
    private Server getDefaultServer() {
        Server server = new Server();
        server.setServerName(getString(R.string.loading));
        return server;
    }

    private Server getNoServer() {
        Server server = new Server();
        server.setServerName(getString(R.string.no_servers));
        return server;
    }

    protected abstract VPNConnector getConnection();

    protected abstract void initAds();

    protected void hideAnnouncement() {
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.GONE);
        binding.tvAnnounce.setVisibility(View.GONE);
    }

    /**
     * Only asks the service to stop; the button text and fields change later, when updateUI sees
     * the disconnected state.
     */
    protected void disconnectVPN() {
        Toast.makeText(getContext(), R.string.disconnecting_vpn,
                Toast.LENGTH_SHORT).show();
        if (mConn != null && (mConn.service != null)) {
            mConn.service.stopVPN();
        }
    }

    /**
     * Authenticate user with firebase
     */
    protected void authenticateFirebase() {

        // With no current user, an anonymous sign-in runs first; on failure it is only logged and
        // no database listeners are attached.
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Log.d(TAG, "authenticateFirebase: Checking auth state");

        if (firebaseAuth.getCurrentUser() == null) {
            Log.d(TAG, "authenticateFirebase: User is not authenticated, try to sign in");
            firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "onComplete: ", task.getException());
                    }
                    else {
                        Log.d(TAG, "onComplete: User signed in sucessfully");
                        // The view may be gone by the time sign-in completes, and the listeners
                        // write into binding, so they are attached only while a view exists.
                        if (getView() != null) initFirebaseListeners();
                    }
                }
            });
        }
        else {
            Log.d(TAG, "authenticateFirebase: User is already signed in");
            initFirebaseListeners();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh connector is obtained on each resume because onPause unbinds the previous one.
        mConn = getConnection();
    }

    @Override
    public void onPause() {
        // Closes the service's dialog and unbinds before the fragment pauses; this relies on
        // onResume having set mConn.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null) {
            // Registered from onStart to onStop, so error broadcasts are handled only while the
            // fragment is started.
            LocalBroadcastManager
                    .getInstance(getContext())
                    .registerReceiver(errorReceiver,
                            new IntentFilter("com.toofanboss.VPN_ERRORS"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() != null) {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(errorReceiver);
        }
    }

    /**
     * Only two transitions change the UI: to disconnected, or from disconnected to any other
     * state, which is treated as connected; other changes only update mConnectionState.
     */
    protected void updateUI(OpenVpnService service) {
        int connectionState = service.getConnectionState();
        // The service dialog is attached on every call, whether or not the state changed.
        service.startActiveDialog(getActivity());
        Server lastServer = prefsManager.getLastConnectedServer();
        if (mConnectionState != connectionState) {
            if (connectionState == OpenVpnService.STATE_DISCONNECTED) {


                if (service.startTime != null) {
                    long connectionTime =service.startTime.getTime();
                    long dateNow = Calendar.getInstance().getTimeInMillis();
                    // Whole seconds connected: a start of 10:00:00 and a current time of 10:05:30
                    // give (330000 ms) / 1000 = 330.
                    long elapsed = (dateNow - connectionTime) / 1000;

                    analyticsUtil.logDisconnection(lastServer, elapsed);
                }

                binding.tvConnection.setText(getString(R.string.server_state_disconnected));
                binding.editUsername.setEnabled(true);
                binding.editPassword.setEnabled(true);
                binding.spinnerServers.setEnabled(true);
                binding.btnConnect.setText(R.string.connect);
                connected = false;
            }
            else if (mConnectionState == OpenVpnService.STATE_DISCONNECTED) {

                // The label uses the last server saved by validateAndConnect, not the spinner's
                // current item.
                binding.tvConnection.setText(getString(R.string.connected,
                        lastServer.getServerName()));
                binding.editUsername.setEnabled(false);
                binding.editPassword.setEnabled(false);
                binding.spinnerServers.setEnabled(false);
                binding.btnConnect.setText(R.string.disconnect);
                // The fields are locked and show the credentials saved at the last connect
                // attempt.
                binding.editUsername.setText(prefsManager.getLastUsername());
                binding.editPassword.setText(prefsManager.getLastPassword());

                analyticsUtil.logConnectionSuccess(lastServer);

                connected = true;
                hideLoading();
            }

            mConnectionState = connectionState;
        }

    }

    /**
     * Requires a non-empty username and password and a selectedServer address that matches
     * addressPattern; on success it saves the credentials, the server and the spinner position,
     * then calls startVPN.
     */
    protected void validateAndConnect() {
        Log.d(TAG, "validateAndConnect: selectedServer-->" + selectedServer);

        // The server address must match addressPattern: a host name, localhost or a dotted-number
        // address, each with an optional port of up to five digits; a null server or empty address
        // is tested as "", which fails.
        if (!TextUtils.isEmpty(binding.editPassword.getText())
                && !TextUtils.isEmpty(binding.editUsername.getText())
                && addressPattern.matcher(
                selectedServer != null && !TextUtils.isEmpty(selectedServer.getServerIpAddress())
                        ? selectedServer.getServerIpAddress() : ""
        ).matches()) {

            // The server to connect is taken from the spinner position, while the address check
            // above used selectedServer.
            int position = binding.spinnerServers.getSelectedItemPosition();
            Log.d(TAG, "validateAndConnect: POSITION-->" + position + "|||||| spinnerAdapter.getCount() --> " + spinnerAdapter.getCount());
            if (position >= 0 && position < spinnerAdapter.getCount()) {
                Server currentServer = spinnerAdapter.getItem(position);
                if (currentServer != null) {
                    showLoading(currentServer.getServerName());
                }
                Log.d(TAG, "validateAndConnect: " + currentServer);
                // The credentials are saved before startVPN, so they persist even if the profile
                // cannot be built.
                prefsManager.setLastPassword(binding.editPassword.getText().toString());
                prefsManager.setLastUsername(binding.editUsername.getText().toString());
                if (currentServer != null) {
                    prefsManager.setLastConnectedServer(currentServer);
                    // keep track of last connected position
                    int lastPosition = binding.spinnerServers.getSelectedItemPosition();
                    Log.d(TAG, "validateAndConnect: Last connected position is " + lastPosition);
                    prefsManager.setLastConnectedServerPosition(lastPosition);
                    startVPN(currentServer);
                }
                else {
                    Toast.makeText(
                            getContext(),
                            getString(
                                    R.string.error_cant_connect_ss
                            ),
                            Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(
                        getContext(),
                        getString(
                                R.string.error_cant_connect_ss
                        ),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // Each failed check reports separately, so an empty username, an empty password and a
            // bad address can all show at once.
            if (TextUtils.isEmpty(binding.editUsername.getText())) {
                binding.tilUsername.setError(getString(R.string.enter_username));
            }

            if (TextUtils.isEmpty(binding.editPassword.getText())) {
                binding.tilPassword.setError(getString(R.string.enter_password));
            }

            if (!addressPattern.matcher(
                    selectedServer != null && !TextUtils.isEmpty(selectedServer.getServerIpAddress())
                            ? selectedServer.getServerIpAddress() : ""
            ).matches()) {
                Log.d(TAG, "validateAndConnect: IpAddress does not match the pattern --> " + selectedServer);
                // A non-empty but invalid address is shown in the toast as it stands, for example
                // "vpn"; an empty one shows the select-server prompt.
                if (selectedServer != null) {
                    Toast.makeText(
                            getContext(),
                            !TextUtils.isEmpty(selectedServer.getServerIpAddress())
                                    ? selectedServer.getServerIpAddress() : getString(
                                            R.string.select_server
                            ),
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(
                            getContext(),
                            getString(
                                    R.string.error_cant_connect_ss
                            ),
                            Toast.LENGTH_SHORT).show();
                }
            }


        }
    }

    /**
     * Builds a profile from the server and hands its UUID, the typed credentials and the server
     * name as extras to the subclass's permission activity; a null profile only shows an error
     * toast.
     */
    protected void startVPN(Server server) {

        VpnProfile vpnProfile = new VpnProfileHelper().createVpnProfile(server, getActivity());
        if (vpnProfile != null) {
            Log.i(TAG, "startVPN: PROFILE = " + vpnProfile);
            Intent intent = new Intent(getActivity(), getVPNPermissionsClass());
            // The UUID extra key is the package name followed by ".UUID".
            intent.putExtra(getActivity().getPackageName() + ".UUID", vpnProfile.getUUID().toString());
            intent.putExtra("EXTRA_USER_NAME", binding.editUsername.getText().toString());
            intent.putExtra("EXTRA_PASSWORD", binding.editPassword.getText().toString());
            intent.putExtra("EXTRA_SERVER_NAME", server.getServerName());

            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        }
        else {
            Toast.makeText(
                    getContext(),
                    getString(
                            R.string.error_cant_connect_ss
                    ),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected abstract Class<? extends GrantPermissionsActivity> getVPNPermissionsClass();

    /**
     * Shows the overlay, progress bar, text and cancel button together; hideLoading hides the same
     * four views.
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

    /**
     * Open the app in google play store
     */
    protected void openPlayStore() {
        // Tries the market scheme first and falls back to the web store page when no activity
        // handles it.
        String appPackageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + appPackageName)));
        }
        catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
    }

    protected abstract String getVersionName();

    /**
     * Handles the error broadcasts registered in onStart: every error removes the loading overlay,
     * is logged to analytics, and is then shown according to its type.
     */
    protected class ErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: ");
            String action = intent.getAction();
            if ("com.toofanboss.VPN_ERRORS".equals(action)) {
                hideLoading();
                // A broadcast without a type defaults to ERROR_PASSWORD, so its message lands on
                // the password field.
                int type = intent.getIntExtra("com.toofanboss.EXTRA_TYPE", OpenVpnService.ERROR_PASSWORD);
                String message = intent.getStringExtra("com.toofanboss.EXTRA_MESSAGE");

                Server lastConnected = prefsManager.getLastConnectedServer();

                // Log connection failure
                analyticsUtil.logConnectionFailure(lastConnected, message);

                Log.i(TAG, "onReceive: Handle errors: "+ message + " TYPE: " + type);
                switch (type) {
                    case OpenVpnService.ERROR_USERNAME:
                        binding.tilUsername.setError(message);
                        break;
                    case OpenVpnService.ERROR_PASSWORD:
                        binding.tilPassword.setError(message);
                        break;
                    case OpenVpnService.ERROR_UNREACHABLE:
                        Toast.makeText(
                                context,
                                message,
                                Toast.LENGTH_SHORT
                        ).show();
                        break;
                    // Any other type gets no message shown beyond the hidden overlay and the logs.
                    default:

                        break;

                }
            }

        }
    }
}
