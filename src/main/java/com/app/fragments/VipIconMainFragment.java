/*
 * Hosts the main VPN screen: it picks a server, checks the login fields and starts a connection,
 * then follows the connection state and shows announcements. Server data flows one way: the remote
 * "servers" node is copied into the local repository, and the repository's observer refills
 * serverList and calls initData to pick a random server. The Firebase listeners are registered
 * only after anonymous sign-in and are removed in onDestroyView. A connect tap runs
 * validateAndConnect, which may drop invalid servers and retry through
 * removeCurrentServerAndSelectAnother before startVPN hands off to the permissions activity.
 * Connection errors arrive as local broadcasts at ErrorReceiver, and state changes are drawn by
 * updateUI.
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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Subclasses supply the ad setup, the version label, the service connector and the permissions
 * activity that actually starts the tunnel.
 */
public abstract class VipIconMainFragment extends Fragment {

    protected static final String TAG = "MainFragment";
    protected static final String IPADDRESS_PATTERN ="(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    protected static final String SERVERS_REF = "servers";
    protected static final String ANNOUNCEMENT_REF = "announcements";

    private AnalyticsUtil analyticsUtil;
    protected PrefsManager prefsManager;

    protected  Pattern addressPattern = Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3})(:[0-9]{1,5})?$");

    //GOOGLE FIREBASE
    protected final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    protected DatabaseReference serverRef;
    protected Query announcementRef;

    /**
     * Candidate servers for random selection, refilled from the local repository; it holds a
     * single placeholder server until data arrives or when none exist.
     */
    protected List<Server> serverList = new ArrayList<>();
    /**
     * Servers dropped after a failed validation or an unreachable error, keyed by server id; they
     * are put back into serverList when selection ends up with a null server.
     */
    protected Map<String, Server> removedServerMap = new HashMap<>();
    protected Server selectedServer;
    protected Announcement remoteAnnouncement;

    /**
     * The last connection state that updateUI acted on; only a change from this value updates the
     * screen.
     */
    protected int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    /**
     * Drives the connect button: true makes a tap disconnect, false makes it validate and connect.
     * Only updateUI changes it.
     */
    protected boolean connected = false;
    protected ErrorReceiver errorReceiver;
    protected VPNConnector mConn;

    private final CompositeDisposable disposable = new CompositeDisposable();
    protected VpnRepository vpnRepository;

    protected  BossVpnLayout2Binding binding;

    /**
     * Receives the announcements query, which is limited to the last key. Each child overwrites
     * remoteAnnouncement, so the last valid child processed is the one kept.
     */
    protected ValueEventListener announcementListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // An empty node hides the panel but leaves any earlier remoteAnnouncement in place.
            if (!dataSnapshot.exists() || !dataSnapshot.hasChildren()) {
                hideAnnouncement();
                return;
            }

            for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                Announcement announcement = childSnapshot.getValue(Announcement.class);
                if(announcement != null) {
                    // Stored so initData can show it again when the local server list changes.
                    remoteAnnouncement = announcement;
                    if (announcement.isIsUpdate()) {
                        // For an update, a version code of -1 or lower marks it as hidden. Any
                        // other value, such as 0 or 42, shows it.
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
                }else{
                    Log.d(TAG, "onDataChange: Announcement is null");
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.i(TAG, "Announcement onCancelled: ", databaseError.toException());
        }
    };

    /**
     * Runs each time the local server list is emitted. A non-empty list gets a random pick; an
     * empty one is replaced by a single "no servers" placeholder, so selectedServer is never left
     * null here. validateAndConnect later recognises that placeholder.
     */
    private void initData() {
        //Got the servers, select the random server
        Log.i(TAG, "initData: No servers");
        if(serverList.size() > 0){
            selectedServer = selectRandomServer();
            Log.d(TAG, "onDataChange: Current server: " +selectedServer);
            //The announcement should be fetched before this code run
            if(remoteAnnouncement != null){
                populateAnnouncement(remoteAnnouncement);
            }else{
                hideAnnouncement();
            }
        }else{
            //No serer on remote db
            selectedServer = getNoServer();
            serverList.clear();
            serverList.add(selectedServer);
            if(remoteAnnouncement != null){
                populateAnnouncement(remoteAnnouncement);
            }else{
                // Without a remote announcement, the built-in "no servers" notice takes the
                // announcement panel.
                populateAnnouncement(getNoServerAnnouncement());
            }
            Log.i(TAG, "initData: No servers");
        }
    }

    /**
     * Turns each child of the servers node into a Server and skips children that map to null, so
     * the result can be shorter than the child count.
     */
    private List<Server> snapshotsToList(final DataSnapshot dataSnapshot){
        List<Server> serversList = new ArrayList<>();
        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
            Server server = childSnapshot.getValue(Server.class);
            Log.i(TAG, "snapshotsToList: Adding server: " + server);
            if(server !=null) {
                serversList.add(server);
            }
        }
        return serversList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository and analytics helper are only created when a context is attached; later
        // methods use them without a null check.
        if(getContext() != null) {
            vpnRepository = new VpnRepository(getContext());
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            analyticsUtil = new AnalyticsUtil(firebaseAnalytics);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.boss_vpn_layout2, container, false);
        return binding.getRoot();
    }

    /**
     * Mirrors the remote server list into the local store: delete all local rows, then insert the
     * parsed snapshot. The repository observer in onViewCreated then sees the new rows and
     * reselects a server.
     */
    protected ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            // An empty or missing node returns before the delete, so the last locally stored
            // servers stay usable.
            if(!dataSnapshot.exists() || !dataSnapshot.hasChildren()){
                return;
            }
            Log.i(TAG, "onDataChange: Delete local and add the servers");
            // Added to the composite so that onDestroyView can cancel a sync that is still in
            // flight.
            disposable.add(vpnRepository.deleteAllServers().flatMap(new Function<Integer, Single<? extends List<Server>>>() {
                @Override
                public Single<? extends List<Server>> apply(Integer integer) {
                    // The delete count is ignored; parsing is wrapped in fromCallable so it runs
                    // only after the delete succeeds.
                    return Single.fromCallable(() -> snapshotsToList(dataSnapshot));
                }
            }).flatMap(new Function<List<Server>, Single<? extends List<Long>>>() {
                @Override
                public Single<? extends List<Long>> apply(List<Server> servers) {
                    return vpnRepository.addServers(servers);
                }
            }).subscribe(new Consumer<List<Long>>() {
                @Override
                public void accept(List<Long> server) {
                    Log.i(TAG, "onDataChange: Inserted: " + server.size());
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    Log.e(TAG, "onDataChange: ", throwable);
                }
            }));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "onCancelled: ", databaseError.toException());
            // Only network errors are shown to the user; other cancellations are logged.
            if(databaseError.getCode() == DatabaseError.NETWORK_ERROR){
                Toast.makeText(getContext(), getString(R.string.network_error_msg), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Both references are kept in fields so onDestroyView can detach exactly these listeners.
     */
    protected void initFirebaseListeners() {
        Log.d(TAG, "initFirebaseListeners: Getting data");
        serverRef = firebaseDatabase.getReference().child(SERVERS_REF);
        // Keeps the servers node cached and synced on the device, so it can be read again without
        // a fresh fetch.
        serverRef.keepSynced(true);
        serverRef.addValueEventListener(listener);
        // Ordering by key and keeping the last one delivers at most the newest announcement.
        announcementRef = firebaseDatabase.getReference().child(ANNOUNCEMENT_REF).orderByKey().limitToLast(1);
        announcementRef.addValueEventListener(announcementListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(serverRef != null){
            serverRef.removeEventListener(listener);
        }
        if(announcementRef != null) {
            announcementRef.removeEventListener(announcementListener);
        }
        // clear() disposes running syncs but leaves the composite usable, which matters because a
        // recreated view adds new work to the same instance.
        disposable.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorReceiver = new ErrorReceiver();
        // prefsManager must exist before the saved credentials are restored further down and
        // before any connect tap.
        prefsManager = new PrefsManager(getContext().getSharedPreferences("servers", Context.MODE_PRIVATE));
        Server defaultServer = getDefaultServer();
        // Gives serverList a "loading" placeholder so that a tap before any data arrives can be
        // recognised in validateAndConnect.
        serverList.add(defaultServer);

        binding.tvConnection.setText(getString(R.string.server_state_disconnected));
        // The privacy-policy text is made one whole clickable link; LinkMovementMethod is what
        // lets taps on the span open it.
        URLSpan urlSpan = new URLSpan(getString(R.string.privacy_policy_url));
        String privacyPolicyText = getString(R.string.privacy_policy);
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(privacyPolicyText);
        spanBuilder.setSpan(urlSpan, 0, privacyPolicyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tvExpiryDate.setVisibility(View.GONE);
        binding.tvExpiryDate.setText(spanBuilder);
        binding.tvExpiryDate.setMovementMethod(new LinkMovementMethod());

        // Registers the Firebase listeners, either right away or after an asynchronous anonymous
        // sign-in.
        authenticateFirebase();
        initAds();

        binding.tvServers.setVisibility(View.GONE);
        binding.spinnerServers.setVisibility(View.GONE);

        binding.btnConnect.setOnClickListener(view1 -> {
            if(connected){
                disconnectVPN();
            }else {
                validateAndConnect();
            }
        });

        binding.editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing clears the field's error that validation or ErrorReceiver set.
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

        hideAnnouncement();

        binding.btnCancel.setOnClickListener(view1 -> {
            // Stops a tunnel that may already be starting, and only when a bound service exists.
            if(mConn != null && mConn.service != null){
                mConn.service.stopVPN();
            }
            hideLoading();
        });

        // Restores the credentials saved by the last connect attempt that passed validation.
        binding.editUsername.setText(prefsManager.getLastUsername());
        binding.editPassword.setText(prefsManager.getLastPassword());
        binding.tvVersion.setText(getString(R.string.version, getVersionName()));
        binding.tvLogs.setVisibility(View.GONE);
        binding.tvLogs.setOnClickListener(view1 -> startActivity(new Intent(getActivity(), LogsActivity.class)));

        // Scoped to the view's lifecycle, so a recreated view replaces the observer instead of
        // adding one more.
        vpnRepository.getAllServers().observe(getViewLifecycleOwner(), serverList -> {
            Log.i(TAG, "onViewCreated: Getting Local serverrs");
            // The list is replaced wholesale, and earlier removals are forgotten, since the new
            // data may contain fixed servers.
            this.serverList.clear();
            removedServerMap.clear();
            this.serverList.addAll(serverList);
            initData();
        });
    }

    /**
     * Seeds a new Random with the current time on each call. With 3 servers the index is 0, 1 or
     * 2. The bound is raised to 1 on an empty list, because nextInt(0) would throw; index 0 then
     * fails the range check and null is returned.
     */
    private Server selectRandomServer() {
        Random random = new Random(Calendar.getInstance().getTimeInMillis());
        int randomIndex = random.nextInt(serverList.size() > 0 ? serverList.size() : 1);
        Log.i(TAG, "onDataChange: Randomly selecting server POSITION = " + randomIndex);
        if(randomIndex >= 0 && randomIndex < serverList.size()) {
            return serverList.get(randomIndex);
        }
        return  null;
    }

    /**
     * Built fresh on each call, so validateAndConnect compares against it with equals rather than
     * by reference.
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

    private Announcement getNoServerAnnouncement() {
        Announcement announcement = new Announcement();
        announcement.setTitle(getString(R.string.no_servers));
        announcement.setMessage(getString(R.string.no_servers_message));
        return announcement;
    }

    /**
     * Update announcements open the app's store page when tapped; any other kind clears the click
     * listener, so an earlier update's handler does not stay attached.
     */
    protected void populateAnnouncement(Announcement announcement){
        Log.d(TAG, "populateAnnouncement: Gotten: " + announcement);
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.VISIBLE);
        binding.tvAnnounce.setVisibility(View.VISIBLE);
        binding.includeAnnouncement.tvTitle.setText(announcement.getTitle());
        binding.includeAnnouncement.tvMessage.setText(announcement.getMessage());
        if(announcement.isIsUpdate()){
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(view -> {
                Log.d(TAG, "populateAnnouncement: Opening playstore...");
                openPlayStore();
            });
        }else{
            binding.includeAnnouncement.annoncementRoot.setOnClickListener(null);
        }
    }

    protected void hideAnnouncement(){
        binding.includeAnnouncement.annoncementRoot.setVisibility(View.GONE);
        binding.tvAnnounce.setVisibility(View.GONE);
    }

    /**
     * Only asks the service to stop; the button text and the connected flag change later, when
     * updateUI sees the disconnected state.
     */
    protected void disconnectVPN(){
        Toast.makeText(getContext(), R.string.disconnecting_vpn, Toast.LENGTH_SHORT).show();
        if(mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
    }
    /**
     * Authenticates firebase if we're not authenticated, then registers the
     * server and announcement listeners.
     */
    protected void authenticateFirebase() {
        // Authenticate with firebase
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Log.d(TAG, "authenticateFirebase: Checking auth state");
        if(firebaseAuth.getCurrentUser() == null){
            Log.d(TAG, "authenticateFirebase: User is not authenticated, try to sign in");
            // User is not signed in, let's sign in
            Task<AuthResult> task = firebaseAuth.signInAnonymously();
            task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    // A failed sign-in is only logged, so no listeners are registered and the list
                    // stays at its placeholder until the next view creation.
                    if(!task.isSuccessful()){
                        Log.e(TAG, "onComplete: ", task.getException());
                        return;
                    }
                    // The sign-in completes asynchronously; listeners are attached only while a
                    // view exists, because onDestroyView, which removes them, may already have
                    // run.
                    Log.d(TAG, "onComplete: User signed in sucessfully");
                    //Authenticated, check the servers
                    if(getView() != null) initFirebaseListeners();
                }
            });
        }else{
            //Already authenticated, check for servers
            Log.d(TAG, "authenticateFirebase: User is already signed in");
            initFirebaseListeners();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new connector is obtained on each resume; onPause relies on this having run and
        // unbinds it.
        mConn = getConnection();
    }

    @Override
    public void onPause() {
        // Assumes onResume has set mConn; the active dialog is stopped before unbinding.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getContext() != null){
            // Registered while started and unregistered in onStop; errorReceiver comes from
            // onViewCreated, which runs before onStart.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(errorReceiver, new IntentFilter("com.toofanboss.VPN_ERRORS"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(errorReceiver);
        }
    }

    /**
     * Starts the service's active dialog on every call, but changes the screen only when the state
     * differs from mConnectionState.
     */
    protected  void updateUI(OpenVpnService service) {
        int state = service.getConnectionState();
        service.startActiveDialog(getActivity());
        Server server = prefsManager.getLastConnectedServer();
        if(mConnectionState != state){
            if(state == OpenVpnService.STATE_DISCONNECTED){
                if(service.startTime != null){
                    long startTimeMillis = service.startTime.getTime();
                    final Calendar calendar = Calendar.getInstance();
                    // Session length in whole seconds: a start at 10:00:00 and a disconnect at
                    // 10:05:30 give (330500 ms difference rounded down) 330.
                    long connectionTime = (calendar.getTimeInMillis() - startTimeMillis) / 1000L;
                    analyticsUtil.logDisconnection(server, connectionTime);
                }
                binding.tvConnection.setText(getString(R.string.server_state_disconnected));
                binding.editUsername.setEnabled(true);
                binding.editPassword.setEnabled(true);
                binding.btnConnect.setText(R.string.connect);
                connected = false;
            }else  if(mConnectionState == OpenVpnService.STATE_DISCONNECTED){
                binding.tvConnection.setText(getString(R.string.connected, server.getServerName()));
                binding.editUsername.setEnabled(false);
                binding.editPassword.setEnabled(false);
                binding.btnConnect.setText(R.string.disconnect);
                // Shows the credentials that were saved when this connection was started.
                binding.editUsername.setText(prefsManager.getLastUsername());
                binding.editPassword.setText(prefsManager.getLastPassword());
                analyticsUtil.logConnectionSuccess(server);
                connected = true;
                hideLoading();
            }
            mConnectionState = state;
        }
    }

    /**
     * Decides whether to start a connection or to retry with another server. It may call itself
     * again, directly or through removeCurrentServerAndSelectAnother, and each retry removes a
     * server or restores the removed ones first.
     */
    protected void validateAndConnect() {
        Log.e(TAG, "validateAndConnect: Selected server: " + selectedServer);
        if(selectedServer != null) {
            // The overlay is shown before validation, so each failing branch below is responsible
            // for hiding it.
            showLoading(selectedServer.getServerName());
        }
        // Validation runs whenever either field is empty or the selected server's address fails
        // addressPattern; a null server or empty address is matched as "", which never matches, so
        // it always takes this branch.
        if (TextUtils.isEmpty(binding.editPassword.getText()) || TextUtils.isEmpty(binding.editUsername.getText()) || !addressPattern.matcher(selectedServer != null && !TextUtils.isEmpty(selectedServer.getServerIpAddress()) ?
                selectedServer.getServerIpAddress() : "").matches()) {
            //Validation: verify the username, password and server address
            if (TextUtils.isEmpty(binding.editUsername.getText())) {
                binding.tilUsername.setError(getString(R.string.enter_username));
                hideLoading();
            }
            if (TextUtils.isEmpty(binding.editPassword.getText())) {
                binding.tilPassword.setError(getString(R.string.enter_password));
                hideLoading();
            }
            if(!addressPattern.matcher(selectedServer != null && !TextUtils.isEmpty(selectedServer.getServerIpAddress()) ?
                    selectedServer.getServerIpAddress() : "").matches()){
                //This are invalid servers. They're not domains or IP addresses
                if(selectedServer != null) {
                    // The "loading" placeholder means no data has arrived yet, so the user is
                    // asked to wait instead of starting a retry.
                    if(selectedServer.equals(getDefaultServer())){
                        Toast.makeText(getContext(), getString(R.string.server_loading_message), Toast.LENGTH_SHORT).show();
                        hideLoading();
                    }else if(selectedServer.equals(getNoServer())){
                        //Incase no vpn server is there
                        Toast.makeText(getContext(), getString(R.string.no_servers_message), Toast.LENGTH_SHORT).show();
                        hideLoading();
                    }else {
                        //IPaddress provided is invalid, try another server
                        Log.d(TAG, "validateAndConnect: IpAddress does not match the pattern --> " + selectedServer);
                        // A real server with an invalid address is dropped and another is tried.
                        removeCurrentServerAndSelectAnother();
                    }
                }else{
                    Log.d(TAG, "validateAndConnect: Current server is null --> " + selectedServer);
                    // A null selection puts every removed server back and picks again. If
                    // serverList is empty even after that, selectRandomServer returns null again
                    // and this branch repeats.
                    serverList.addAll(removedServerMap.values());
                    selectedServer = selectRandomServer();
                    //Re-validate
                    Log.d(TAG, "validateAndConnect: Current server is --> " + selectedServer);
                    validateAndConnect();
                }
            }
        } else {
            Log.d(TAG, "validateAndConnect: " + selectedServer);
            // Credentials are saved before the server check, so they persist even if no server can
            // be used.
            prefsManager.setLastPassword(binding.editPassword.getText().toString());
            prefsManager.setLastUsername(binding.editUsername.getText().toString());
            if (selectedServer != null) {
                prefsManager.setLastConnectedServer(selectedServer);
                startVPN(selectedServer);
            } else {
                Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Expects selectedServer to be non-null. It removes that server, remembers it by id, picks a
     * replacement and, when one exists, updates the loading text and validates again. Each pass
     * shrinks serverList by one: with 3 invalid servers the chain ends after 3 removals.
     */
    private void removeCurrentServerAndSelectAnother() {
        String message ="";
        if(!TextUtils.isEmpty(selectedServer.getServerName())){
            // The failure message names the server when it has a name and falls back to a generic
            // message otherwise.
            message = getString(R.string.failed_to_connect_to_message, selectedServer.getServerName());
        }else{
            message = getString(R.string.failed_to_connect_message);
        }

        serverList.remove(selectedServer);
        removedServerMap.put(selectedServer.getId(),selectedServer);

        // Once serverList is empty this returns null, and the retry chain stops: the failure is
        // shown and the loading overlay hidden.
        selectedServer = selectRandomServer();
        if(selectedServer != null) {
            // The next server is shown by name, or by its address when the name is empty.
            message = message + "\n" + getString(R.string.trying_connect_to, (!TextUtils.isEmpty(selectedServer.getServerName()) ? selectedServer.getServerName() : selectedServer.getServerIpAddress()));
            binding.tvLoading.setText(message);
            validateAndConnect();
        }else{
            Log.e(TAG, "removeCurrentServerAndSelectAnother: Server is null");
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            hideLoading();
        }
    }

    /**
     * A null profile means the helper could not build a configuration, and the user sees a toast
     * instead of the permissions screen.
     */
    protected void startVPN(Server server) {
        VpnProfile profile = new VpnProfileHelper().createVpnProfile(server, getActivity());
        if(profile != null){
            Log.i(TAG, "startVPN: PROFILE = " + profile);
            Intent intent = new Intent(getActivity(), getVPNPermissionsClass());
            // The profile UUID goes under a key prefixed with the app's package name, with the
            // credentials and server name as the other extras.
            intent.putExtra(getActivity().getPackageName() + ".UUID", profile.getUUID().toString());
            intent.putExtra("EXTRA_USER_NAME", binding.editUsername.getText().toString());
            intent.putExtra("EXTRA_PASSWORD", binding.editPassword.getText().toString());
            intent.putExtra("EXTRA_SERVER_NAME", server.getServerName());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        }else{
            Toast.makeText(getContext(), getString(R.string.error_cant_connect_ss), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the overlay, spinner, message and cancel button together; hideLoading hides the same
     * four views.
     */
    protected void showLoading(String server) {
        binding.overlay.setVisibility(View.VISIBLE);
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.tvLoading.setVisibility(View.VISIBLE);
        binding.btnCancel.setVisibility(View.VISIBLE);
        String message = getString(R.string.connecting_to_server, server);
        binding.tvLoading.setText(message);
    }

    protected void hideLoading() {
        binding.overlay.setVisibility(View.GONE);
        binding.progressBar.setVisibility(View.GONE);
        binding.tvLoading.setVisibility(View.GONE);
        binding.btnCancel.setVisibility(View.GONE);
    }

    /**
     * Tries the store app's market link first and falls back to the web page when no activity can
     * handle that scheme.
     */
    protected void openPlayStore() {
        final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    //ABSTRACT
    protected abstract void initAds();

    /**
     * Inserted into the version string resource on the screen.
     */
    protected abstract String getVersionName();

    /**
     * Called on each resume; the object returned is unbound in onPause, and its service, when
     * present, is used to stop the VPN.
     */
    protected abstract VPNConnector getConnection();

    /**
     * The activity that startVPN launches with the profile UUID and credentials.
     */
    protected abstract Class<? extends GrantPermissionsActivity> getVPNPermissionsClass();

    /**
     * Handles error broadcasts from the VPN service. A missing type extra is treated as a password
     * error.
     */
    protected class ErrorReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: ");
            if("com.toofanboss.VPN_ERRORS".equals(intent.getAction())){
                int errorType = intent.getIntExtra("com.toofanboss.EXTRA_TYPE", OpenVpnService.ERROR_PASSWORD);
                String error = intent.getStringExtra("com.toofanboss.EXTRA_MESSAGE");
                Server server = prefsManager.getLastConnectedServer();
                // Each received error is logged to analytics against the last server saved before
                // a connect attempt, whatever its type.
                analyticsUtil.logConnectionFailure(server, error);
                Log.i(TAG, "onReceive: Handle errors: " + error + " TYPE: " + errorType);
                switch (errorType) {
                    case OpenVpnService.ERROR_UNREACHABLE:
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        // An unreachable server is dropped and the next one is tried right away,
                        // using the same retry chain as validation.
                        removeCurrentServerAndSelectAnother();
                        break;
                    case OpenVpnService.ERROR_USERNAME:
                        // Username and password errors are shown on the matching field and end the
                        // loading state; other types are ignored.
                        binding.tilUsername.setError(error);
                        hideLoading();
                        break;
                    case OpenVpnService.ERROR_PASSWORD:
                        binding.tilPassword.setError(error);
                        hideLoading();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
