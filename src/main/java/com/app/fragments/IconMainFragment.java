/*
 * Drives a VPN connect screen. After anonymous Firebase sign-in it listens to a servers node and
 * an announcements node. It mirrors the servers into a local repository and rebuilds the spinner
 * from that repository's observed list, not straight from Firebase. Connecting checks the
 * credentials and the chosen server's address, saves them in preferences, and hands a built VPN
 * profile to a permissions activity that the subclass supplies. State changes come back through
 * the subclass's VPNConnector into updateUI, and failures arrive as local broadcasts handled by
 * ErrorReceiver.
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
import com.app.databinding.BossVpnLayout2Binding;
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

public abstract class IconMainFragment extends Fragment {
    protected static final String TAG = "MainFragment";
    protected static final String IPADDRESS_PATTERN =
            "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    protected static final String ANNOUNCEMENT_REF = "announcements";
    protected static final String SERVERS_REF = "servers";
    protected Pattern addressPattern =
            Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3})(:[0-9]{1,5})?$");
    protected ErrorReceiver errorReceiver;
    protected final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    protected DatabaseReference serverRef;
    protected PrefsManager prefsManager;
    protected VpnRepository vpnRepository;
    protected BossVpnLayout2Binding binding;
    protected ServerSpinnerAdapter2 spinnerAdapter;
    /**
     * Shared with the spinner adapter. onViewCreated seeds it with a loading placeholder, and
     * every repository emission replaces its contents before initData sorts it.
     */
    protected List<Server> serverList = new ArrayList<>();
    /**
     * Set by the spinner callback and by initData. validateAndConnect checks this server's address
     * but connects to the spinner's current item.
     */
    protected Server selectedServer;
    protected Query announcementRef;
    protected VPNConnector mConn;
    /**
     * Last state seen by updateUI. Starting at disconnected means the first other state reported
     * is treated as a new connection.
     */
    protected int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    /**
     * Decides what the connect button does: true disconnects, false validates and connects. Only
     * updateUI changes it.
     */
    protected boolean connected = false;
    /**
     * Holds the server sync chain started by listener, so onDestroyView can cancel it.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private AnalyticsUtil analyticsUtil;

    // A single event listener to check for updates
    protected ValueEventListener announcementListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            // A missing or empty node hides the card. For each child the card is filled or hidden
            // in turn, so the last child decides what stays on screen.
            if (snapshot.exists() && snapshot.hasChildren()) {
                for (DataSnapshot announcementSnapshot : snapshot.getChildren()) {
                    Announcement announcement = announcementSnapshot.getValue(Announcement.class);
                    if (announcement != null) {
                        // Update notices show only when their version code is greater than -1, and
                        // any other code hides the card. Plain notices are always shown.
                        if (announcement.isIsUpdate()) {
                            if (announcement.getVersionCode() > -1) {
                                populateAnnouncement(announcement);
                            } else {
                                hideAnnouncement();
                            }
                        } else {
                            populateAnnouncement(announcement);
                        }
                    } else {
                        // A child that maps to null leaves the card as it was.
                        Log.d(TAG, "onDataChange: Announcement is null");
                    }
                }
            } else {
                hideAnnouncement();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            Log.i(TAG, "Announcement onCancelled: ", error.toException());
        }
    };

    // A single event listener to check for servers
    protected ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull final DataSnapshot snapshot) {
            // A missing or empty node does nothing, so the locally stored servers stay as they
            // were.
            if (snapshot.exists() && snapshot.hasChildren()) {
                Log.i(TAG, "onDataChange: Delete local and add the servers");
                // Deletes every stored server first, then converts the snapshot inside the chain
                // and inserts the result. The repository observer in onViewCreated then refreshes
                // the spinner.
                disposable.add(vpnRepository.deleteAllServers()
                        .flatMap(count -> Single.fromCallable(() -> snapshotsToList(snapshot)))
                        .flatMap(servers -> vpnRepository.addServers(servers))
                        .subscribe(serverList -> {
                            Log.i(TAG, "onDataChange: Inserted: " + serverList.size());
                        }, throwable -> {
                            Log.e(TAG, "onDataChange: ", throwable);
                        }));
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            Log.i(TAG, "onCancelled: ", error.toException());
        }
    };

    protected void populateAnnouncement(Announcement announcement) {
        Log.d(TAG, "populateAnnouncement: Gotten: " + announcement);
        // Shows both the card and its label; hideAnnouncement hides the same two views.
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.VISIBLE);
        binding.tvAnnounce.setVisibility(View.VISIBLE);
        binding.includeAnnouncement.tvTitle.setText(announcement.getTitle());
        binding.includeAnnouncement.tvMessage.setText(announcement.getMessage());
        // Only update notices are clickable. Setting a null listener otherwise stops an earlier
        // update notice's click from carrying over.
        if (announcement.isIsUpdate()) {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(view -> {
                Log.d(TAG, "populateAnnouncement: Opening playstore...");
                openPlayStore();
            });
        } else {
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(null);
        }
    }

    protected void openPlayStore() {
        final String appPackageName = getActivity().getPackageName();
        // Tries the store app's market URI first. If no activity can handle it, it opens the store
        // web page for the same package instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Builds one Server per child of the servers node, in snapshot order, skipping children that
     * map to null.
     */
    private List<Server> snapshotsToList(@NonNull DataSnapshot snapshot) {
        List<Server> serverList = new ArrayList<>();
        for (DataSnapshot serverSnapshot : snapshot.getChildren()) {
            Server server = serverSnapshot.getValue(Server.class);
            Log.i(TAG, "snapshotsToList: Adding server: " + server);
            if (server != null) {
                serverList.add(server);
            }
        }
        return serverList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository and analytics helper are created only when a context is attached, and the
        // rest of the class uses both.
        if (getContext() != null) {
            vpnRepository = new VpnRepository(getContext());
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            analyticsUtil = new AnalyticsUtil(firebaseAnalytics);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Kept in binding, which every UI method below reads.
        binding = DataBindingUtil.inflate(inflater, R.layout.boss_vpn_layout2, container, false);
        return binding.getRoot();
    }

    protected void initFirebaseListeners() {
        Log.d(TAG, "initFirebaseListeners: Getting data");
        // keepSynced keeps a local copy of the servers node up to date even while no listener has
        // fired yet.
        serverRef = firebaseDatabase.getReference().child(SERVERS_REF);
        serverRef.keepSynced(true);
        serverRef.addValueEventListener(listener);
        // orderByKey with limitToLast(1) fetches only the child with the greatest key.
        announcementRef = firebaseDatabase.getReference().child(ANNOUNCEMENT_REF)
                .orderByKey().limitToLast(1);
        announcementRef.addValueEventListener(announcementListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Close your reference esp for the databse
        if (serverRef != null) serverRef.removeEventListener(listener);
        if (announcementRef != null) announcementRef.removeEventListener(announcementListener);
        // Cancel the server sync still running; the composite stays open for the next view
        disposable.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, before onStart registers it.
        errorReceiver = new ErrorReceiver();
        // These preferences store the last username, password, connected server and its spinner
        // position.
        prefsManager = new PrefsManager(getContext().getSharedPreferences("servers",
                Context.MODE_PRIVATE));
        // Placeholder so the spinner shows a loading entry until the repository emits.
        Server defaultServer = getDefaultServer();
        serverList.add(defaultServer);
        spinnerAdapter = new ServerSpinnerAdapter2(getContext(), R.id.tv_category,
                serverList);
        binding.spinnerServers.setAdapter(spinnerAdapter);
        binding.tvConnection.setText(getString(R.string.server_state_disconnected));
        // The whole privacy text becomes one link, and LinkMovementMethod makes it tappable,
        // though the view starts hidden.
        URLSpan urlSpan = new URLSpan(getString(R.string.privacy_policy_url));
        String privacyPolicy = getString(R.string.privacy_policy);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(privacyPolicy);
        spannableStringBuilder.setSpan(urlSpan, 0, privacyPolicy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tvExpiryDate.setVisibility(View.GONE);
        binding.tvExpiryDate.setText(spannableStringBuilder);
        binding.tvExpiryDate.setMovementMethod(new LinkMovementMethod());
        // Sign-in is what attaches the Firebase listeners, either at once or when sign-in
        // completes.
        authenticateFirebase();
        initAds();
        binding.spinnerServers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The bounds check ignores positions outside the current list, such as while the
                // list is being replaced.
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
        // connected is set by updateUI, so the button follows the service's reported state.
        binding.btnConnect.setOnClickListener(view1 -> {
            if (connected) {
                disconnectVPN();
            } else {
                validateAndConnect();
            }
        });
        binding.editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears the field error as soon as the user edits the field.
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
        // The card stays hidden until the announcement listener finds something to show.
        hideAnnouncement();
        binding.btnCancel.setOnClickListener(view1 -> {
            // Stops the VPN only if a service is bound, but always hides the loading overlay.
            if (mConn != null && mConn.service != null) {
                mConn.service.stopVPN();
            }
            hideLoading();
        });
        // Restores the credentials saved by the last connect attempt.
        binding.editUsername.setText(prefsManager.getLastUsername());
        binding.editPassword.setText(prefsManager.getLastPassword());
        binding.tvVersion.setText(getString(R.string.version, getVersionName()));
        binding.tvLogs.setVisibility(View.GONE);
        binding.tvLogs.setOnClickListener(view1 -> startActivity(new Intent(getActivity(),
                LogsActivity.class)));
        // Tied to the view lifecycle, so emissions stop with the view. Each emission replaces the
        // whole list before initData sorts it and picks a selection.
        vpnRepository.getAllServers().observe(getViewLifecycleOwner(), servers -> {
            Log.i(TAG, "onViewCreated: Getting Local serverrs");
            serverList.clear();
            serverList.addAll(servers);
            initData();
        });
    }

    private void initData() {
        if (serverList.size() > 0) {
            // Sorts case-insensitively by name, for example alpha, Beta, gamma. Saved positions
            // refer to this sorted order.
            Collections.sort(serverList, (server1, server2) ->
                    server1.getServerName().toLowerCase().compareTo(server2.getServerName().toLowerCase()));
            spinnerAdapter.notifyDataSetChanged();
            // Reselects the user's earlier pick by its adapter position, unless that pick equals
            // the loading placeholder.
            if (selectedServer != null && !selectedServer.equals(getDefaultServer())) {
                Log.d(TAG, "onDataChange: restoring selected server");
                binding.spinnerServers.setSelection(spinnerAdapter.getPosition(selectedServer));
            } else {
                Log.d(TAG, "onDataChange: No selected server");
                // A saved position of 2 with five servers selects index 2. A saved position of 5
                // with three servers falls through to a random pick.
                int position = prefsManager.getLastConnectedServerPosition();
                if (serverList.size() > position) {
                    Log.d(TAG, "onDataChange: Selecting last connected position " + position);
                    binding.spinnerServers.setSelection(position);
                } else {
                    // Let's select randomly
                    Random random = new Random(Calendar.getInstance().getTimeInMillis());
                    // Seeded from the current time in milliseconds. nextInt(3) yields 0, 1 or 2,
                    // and the ternary keeps the bound from being zero.
                    int finalPosition = random.nextInt(serverList.size() > 0 ? serverList.size() : 1);
                    Log.i(TAG, "onDataChange: Randomly selecting server POSITION = " + finalPosition);
                    binding.spinnerServers.setSelection(finalPosition);
                }
            }
            // Now update the selectedServer
            int pos = binding.spinnerServers.getSelectedItemPosition();
            if (pos >= 0 && pos < serverList.size()) {
                selectedServer = spinnerAdapter.getItem(pos);
            }
            Log.d(TAG, "onDataChange: Current server: " + selectedServer);
        } else {
            // An empty list becomes a single "no servers" entry. It has no address, so
            // validateAndConnect refuses it.
            Server noServer = getNoServer();
            serverList.clear();
            serverList.add(noServer);
            spinnerAdapter.notifyDataSetChanged();
            Log.i(TAG, "initData: No servers");
        }
    }
    
    /**
     * Called from onViewCreated right after sign-in is started.
     */
    protected abstract void initAds();

    /**
     * Each call builds a new Server named with the loading text; initData compares selectedServer
     * against it with equals.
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

    protected void hideAnnouncement() {
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.GONE);
        binding.tvAnnounce.setVisibility(View.GONE);
    }

    /**
     * The toast appears even when no service is bound. The UI itself resets only when updateUI
     * later sees the disconnected state.
     */
    protected void disconnectVPN() {
        Toast.makeText(getContext(), R.string.disconnecting_vpn, Toast.LENGTH_SHORT).show();
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
    }

    protected void authenticateFirebase() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Log.d(TAG, "authenticateFirebase: Checking auth state");
        // With no current user it signs in anonymously first; either way initFirebaseListeners
        // attaches the two listeners.
        if (firebaseAuth.getCurrentUser() == null) {
            Log.d(TAG, "authenticateFirebase: User is not authenticated, try to sign in");
            firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "onComplete: User signed in sucessfully");
                        // Skips attaching listeners if the view is already gone, because
                        // onDestroyView is where they are removed.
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
        // A new connector is fetched on every resume, and onPause stops its dialog and unbinds it.
        mConn = getConnection();
    }

    protected abstract VPNConnector getConnection();

    @Override
    public void onPause() {
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null) {
            // Registered only between onStart and onStop, so errors broadcast while stopped don't
            // reach this fragment.
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(errorReceiver, new IntentFilter("com.toofanboss.VPN_ERRORS"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(errorReceiver);
        }
    }

    protected void updateUI(OpenVpnService service) {
        // Starts the service's active dialog on every call, even when the state is unchanged.
        final int state = service.getConnectionState();
        service.startActiveDialog(getActivity());
        Server lastConnectedServer = prefsManager.getLastConnectedServer();
        // Only update the UI if the State has been changed
        if (mConnectionState != state) {
            if (state == OpenVpnService.STATE_DISCONNECTED) {
                // The duration is in whole seconds. A start at 10:00:00.000 and an end at
                // 10:02:05.500 differ by 125500 ms, which gives 125 seconds.
                if (service.startTime != null) {
                    long startTime = service.startTime.getTime();
                    long endTime = Calendar.getInstance().getTimeInMillis();
                    long seconds = (endTime - startTime) / 1000;
                    analyticsUtil.logDisconnection(lastConnectedServer, seconds);
                }
                binding.tvConnection.setText(getString(R.string.server_state_disconnected));
                binding.editUsername.setEnabled(true);
                binding.editPassword.setEnabled(true);
                binding.spinnerServers.setEnabled(true);
                binding.btnConnect.setText(R.string.connect);
                connected = false;
            } else if (mConnectionState == OpenVpnService.STATE_DISCONNECTED) { // CONNECTED
                // Names the server saved by validateAndConnect, not the spinner's current item.
                binding.tvConnection.setText(getString(R.string.connected, lastConnectedServer.getServerName()));
                binding.editUsername.setEnabled(false);
                binding.editPassword.setEnabled(false);
                binding.spinnerServers.setEnabled(false);
                binding.btnConnect.setText(R.string.disconnect);
                binding.editUsername.setText(prefsManager.getLastUsername());
                binding.editPassword.setText(prefsManager.getLastPassword());
                analyticsUtil.logConnectionSuccess(lastConnectedServer);
                connected = true;
                hideLoading();
            }
            mConnectionState = state;
        }
    }



    protected void validateAndConnect() {
        Log.d(TAG, "validateAndConnect: selectedServer-->" + selectedServer);
        // Fails if either field is empty or the selected server's address doesn't match
        // addressPattern.
        if (TextUtils.isEmpty(binding.editPassword.getText())
                || TextUtils.isEmpty(binding.editUsername.getText())
                || !addressPattern.matcher(selectedServer != null && !TextUtils.isEmpty(selectedServer.getServerIpAddress()) ?
                selectedServer.getServerIpAddress() : "").matches()) {
            if (TextUtils.isEmpty(binding.editUsername.getText()))
                binding.tilUsername.setError(getString(R.string.enter_username));
            if (TextUtils.isEmpty(binding.editPassword.getText()))
                binding.tilPassword.setError(getString(R.string.enter_password));
            if (!addressPattern.matcher(selectedServer != null && !TextUtils.isEmpty(selectedServer.getServerIpAddress()) ? selectedServer.getServerIpAddress() : "").matches()) {
                Log.d(TAG, "validateAndConnect: IpAddress does not match the pattern --> " + selectedServer);
                if (selectedServer != null) {
                    // Shows the rejected address if there is one, otherwise a prompt to select a
                    // server.
                    Toast.makeText(getContext(), !TextUtils.isEmpty(selectedServer.getServerIpAddress()) ? selectedServer.getServerIpAddress() : getString(R.string.select_server), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Connects to the spinner's current item, and the bounds check rejects an invalid
            // position with a toast.
            int position = binding.spinnerServers.getSelectedItemPosition();
            Log.d(TAG, "validateAndConnect: POSITION-->" + position + "|||||| spinnerAdapter.getCount() --> " + spinnerAdapter.getCount());
            if (position >= 0 && position < spinnerAdapter.getCount()) {
                Server server = spinnerAdapter.getItem(position);
                if (server != null) {
                    showLoading(server.getServerName());
                }
                Log.d(TAG, "validateAndConnect: " + server);
                // Credentials are saved before starting, so updateUI and the next onViewCreated
                // show them again.
                prefsManager.setLastPassword(binding.editPassword.getText().toString());
                prefsManager.setLastUsername(binding.editUsername.getText().toString());
                if (server != null) {
                    prefsManager.setLastConnectedServer(server); // Store the last connected server
                    int pos = binding.spinnerServers.getSelectedItemPosition();
                    Log.d(TAG, "validateAndConnect: Last connected position is " + pos);
                    // initData reads this position back to preselect the server next time.
                    prefsManager.setLastConnectedServerPosition(pos);
                    startVPN(server);
                } else {
                    Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected abstract String getVersionName();

    protected void startVPN(Server server) {
        VpnProfileHelper vpnProfileHelper = new VpnProfileHelper();
        // A null profile means no connection is attempted and only a toast is shown.
        VpnProfile vpnProfile = vpnProfileHelper.createVpnProfile(server, getActivity());
        if (vpnProfile != null) {
            Log.i(TAG, "startVPN: PROFILE = " + vpnProfile);
            Intent prepStartIntent = new Intent(getActivity(), getVPNPermissionsClass());
            // The profile UUID travels under a key built from the package name; the credentials
            // and server name travel as plain extras.
            prepStartIntent.putExtra(getActivity().getPackageName() + ".UUID", vpnProfile.getUUID().toString());
            prepStartIntent.putExtra("EXTRA_USER_NAME", binding.editUsername.getText().toString());
            prepStartIntent.putExtra("EXTRA_PASSWORD", binding.editPassword.getText().toString());
            prepStartIntent.putExtra("EXTRA_SERVER_NAME", server.getServerName());
            prepStartIntent.setAction(Intent.ACTION_MAIN);
            startActivity(prepStartIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The activity started by startVPN, which receives the profile UUID, credentials and server
     * name.
     */
    protected abstract Class<? extends GrantPermissionsActivity> getVPNPermissionsClass();

    protected void showLoading(String serverName) {
        // Overlay, progress bar, message and cancel button are shown together; hideLoading hides
        // the same four views.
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
     * Handles VPN error broadcasts while the fragment is started: it hides the loading overlay,
     * logs the failure and shows the message.
     */
    protected class ErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: ");
            // Ignores any broadcast with another action.
            if ("com.toofanboss.VPN_ERRORS".equals(intent.getAction())) {
                hideLoading();
                // A broadcast without a type extra is treated as a password error.
                int errorType = intent.getIntExtra("com.toofanboss.EXTRA_TYPE", OpenVpnService.ERROR_PASSWORD);
                String message = intent.getStringExtra("com.toofanboss.EXTRA_MESSAGE");
                // The failure is logged against the server saved by the last connect attempt.
                Server server = prefsManager.getLastConnectedServer();
                analyticsUtil.logConnectionFailure(server, message);
                Log.i(TAG, "onReceive: Handle errors: " + message + " TYPE: " + errorType);
                // 1: username error, 2: password error, 11: shown as a toast
                switch (errorType) {
                    // Types not listed here fall through, so they only hide the overlay and get
                    // logged.
                    case OpenVpnService.ERROR_USERNAME:
                        binding.tilUsername.setError(message);
                        break;
                    case OpenVpnService.ERROR_PASSWORD:
                        binding.tilPassword.setError(message);
                        break;
                    case OpenVpnService.ERROR_UNREACHABLE:
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
