/*
 * Launches VipRajaBossActivity, whose first fragment is a VipMainFragment, and checks its texts,
 * its server sync, its announcements and its checks before connecting. Each test writes the
 * Firebase data with Host.useData before launch, because loading starts when the screen is
 * created. Server and announcement loading run off the main thread through Room, so the tests poll
 * with Host.settle on serverList, on the announcement's visibility or on the latest toast. The
 * "servers" shared preferences carry the saved username and password in, and the chosen server
 * name out.
 */
package com.app.fragments;

import static com.app.fragments.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import com.app.R;
import com.google.android.material.textfield.TextInputLayout;
import com.pridatra.ae.VipRajaBossActivity;
import com.pridatra.ae.VipRajaBossGrantPermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The main screen of the app, from VipRajaBossActivity: its texts, the server list, the
 * announcements and the checks before connecting.
 */
@RunWith(RobolectricTestRunner.class)
public class VipRajaBossActivityTest {

    /**
     * Set by launch; fragment() reads whichever activity was launched last.
     */
    private ActivityController<VipRajaBossActivity> screen;

    @Before
    public void setUp() {
        Host.bindableService();
    }

    private View launch() {
        screen = Robolectric.buildActivity(VipRajaBossActivity.class).setup();
        return screen.get().getWindow().getDecorView();
    }

    /**
     * Assumes the activity's first fragment is a VipMainFragment and casts it without a check.
     */
    private VipMainFragment fragment() {
        return (VipMainFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * isShown needs the view and all its ancestors to be visible, which is stricter than checking
     * the view's own visibility.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).isShown();
    }

    /**
     * commit writes the preferences synchronously, so they are in place when the screen reads them
     * on create. The test also lists every view that must start GONE.
     */
    @Test
    public void opensDisconnectedWithTheLastCredentials() throws Exception {
        Host.useData("{}");
        Host.app().getSharedPreferences("servers", Context.MODE_PRIVATE).edit()
                .putString("user_name", "ann").putString("password", "secret").commit();
        View root = launch();

        assertEquals("Disconnected", text(root, R.id.tv_connection));
        assertEquals("Version 1.0", text(root, R.id.tv_version));
        assertEquals("ann", text(root, R.id.edit_username));
        assertEquals("secret", text(root, R.id.edit_password));
        assertEquals("Connect", text(root, R.id.btn_connect));
        for (int hidden : new int[] {R.id.adView, R.id.spinner_servers, R.id.tv_servers, R.id.tv_logs,
                R.id.tv_expiry_date, R.id.overlay, R.id.btn_cancel}) {
            assertEquals(View.GONE, root.findViewById(hidden).getVisibility());
        }
    }

    /**
     * Seeds the local table with Gone and waits on blockingGet until the insert is done. The
     * remote Alpha and Beta must then replace it, leaving exactly Alpha and Beta. Of the two
     * announcements, the one under key 2 ("News") is the one expected on screen.
     */
    @Test
    public void remoteServersReplaceTheLocalOnesAndConnectStartsWithOne() throws Exception {
        Host.useData("{" + Host.servers("Alpha", "alpha.example.com", "Beta", "localhost:1194")
                + ",'announcements':{'1':{'title':'Old','message':'old'},'2':{'title':'News','message':'Read me'}}}");
        new com.app.db.VpnRepository(Host.app()).addServers(Arrays.asList(
                new com.app.model.Server("gone", "gone.example.com", "Gone"))).blockingGet();
        View root = launch();
        settle(() -> fragment().serverList.size() == 2 && shown(root, R.id.include_announcement));
        assertEquals(Arrays.asList("Alpha", "Beta"), Host.localServerNames());

        assertEquals("News", text(root, R.id.tv_title));
        assertEquals("Read me", text(root, R.id.tv_message));
        ((TextView) root.findViewById(R.id.edit_username)).setText(Host.USER);
        ((TextView) root.findViewById(R.id.edit_password)).setText(Host.PASSWORD);
        root.findViewById(R.id.btn_connect).performClick();

        // peek leaves the intent in the queue, unlike getNextStartedActivity. Which of the two
        // servers is picked is not fixed, so the test accepts either, but it must match the
        // server_name saved in preferences.
        Intent permission = shadowOf(Host.app()).peekNextStartedActivity();
        assertEquals(VipRajaBossGrantPermissions.class.getName(), permission.getComponent().getClassName());
        String server = permission.getStringExtra("EXTRA_SERVER_NAME");
        assertTrue(server, Arrays.asList("Alpha", "Beta").contains(server));
        assertEquals(Host.USER, permission.getStringExtra("EXTRA_USER_NAME"));
        assertEquals(Host.PASSWORD, permission.getStringExtra("EXTRA_PASSWORD"));
        assertEquals(server, Host.app().getSharedPreferences("servers", Context.MODE_PRIVATE)
                .getString("server_name", null));
    }

    /**
     * Broken's address does not parse, so Connect must fall back to Good.
     */
    @Test
    public void aServerWithABadAddressIsDroppedForAnother() throws Exception {
        Host.useData("{" + Host.servers("Broken", "not an address", "Good", "localhost:1194") + "}");
        View root = launch();
        settle(() -> fragment().serverList.size() == 2);
        ((TextView) root.findViewById(R.id.edit_username)).setText(Host.USER);
        ((TextView) root.findViewById(R.id.edit_password)).setText(Host.PASSWORD);
        root.findViewById(R.id.btn_connect).performClick();

        assertEquals("Good", shadowOf(Host.app()).getNextStartedActivity().getStringExtra("EXTRA_SERVER_NAME"));
    }

    /**
     * An update announcement with versionCode 3 is shown, and tapping it opens the app's store
     * page with ACTION_VIEW. The second launch uses versionCode -1 and must leave the announcement
     * hidden.
     */
    @Test
    public void updateAnnouncementsOpenTheStoreOrHide() throws Exception {
        Host.useData("{'announcements':{'1':{'title':'Update','message':'New version','isUpdate':true,'versionCode':3}}}");
        View root = launch();
        settle(() -> shown(root, R.id.include_announcement));
        root.findViewById(R.id.include_announcement).performClick();
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pridatra.ae", store.getDataString());

        Host.useData("{" + Host.servers("Alpha", "localhost") + ","
                + "'announcements':{'1':{'title':'Update','message':'New version','isUpdate':true,'versionCode':-1}}}");
        View second = launch();
        // Waiting for s0 shows that the new file's data has arrived, so the announcement is hidden
        // because of versionCode -1 and not because it has not loaded yet.
        settle(() -> fragment().serverList.size() == 1 && fragment().serverList.get(0).getId().equals("s0"));
        assertEquals(View.GONE, second.findViewById(R.id.include_announcement).getVisibility());
    }

    /**
     * With no servers and no announcements, the screen shows its own "No servers" announcement.
     * Connect then only toasts no_servers_message and starts no activity.
     */
    @Test
    public void withoutServersTheNoServersAnnouncementShowsAndConnectRefuses() throws Exception {
        Host.useData("{'announcements':{}}");
        View root = launch();
        settle(() -> shown(root, R.id.include_announcement));
        assertEquals("No servers", text(root, R.id.tv_title));

        ((TextView) root.findViewById(R.id.edit_username)).setText(Host.USER);
        ((TextView) root.findViewById(R.id.edit_password)).setText(Host.PASSWORD);
        root.findViewById(R.id.btn_connect).performClick();
        assertEquals(Host.app().getString(R.string.no_servers_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    /**
     * A data file that is not JSON must end in the network_error_msg toast.
     */
    @Test
    public void anUnreadableDatabaseShowsTheNetworkError() throws Exception {
        Host.useData("not json");
        launch();
        settle(() -> Host.app().getString(R.string.network_error_msg).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Empty fields get both errors. Typing clears an error even before the next click, which the
     * null check shows. With credentials filled but servers still loading, Connect toasts
     * server_loading_message and starts nothing.
     */
    @Test
    public void connectChecksTheFieldsAndWaitsForTheServers() throws Exception {
        Host.useData("{}");
        // Holds Room's work, so the screen still shows the loading placeholder.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            // Dropping disk work and main-thread posts keeps Room from ever delivering the
            // servers. isMainThread returning true lets main-thread checks pass.
            @Override
            public void executeOnDiskIO(Runnable runnable) {
            }

            @Override
            public void postToMainThread(Runnable runnable) {
            }

            @Override
            public boolean isMainThread() {
                return true;
            }
        });
        try {
            View root = launch();
            root.findViewById(R.id.btn_connect).performClick();
            assertEquals("Enter your username", ((TextInputLayout) root.findViewById(R.id.til_username)).getError());
            assertEquals("Enter your password", ((TextInputLayout) root.findViewById(R.id.til_password)).getError());

            ((TextView) root.findViewById(R.id.edit_username)).setText(Host.USER);
            ((TextView) root.findViewById(R.id.edit_password)).setText(Host.PASSWORD);
            assertNull(((TextInputLayout) root.findViewById(R.id.til_username)).getError());
            root.findViewById(R.id.btn_connect).performClick();
            assertEquals(Host.app().getString(R.string.server_loading_message), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(Host.app()).getNextStartedActivity());
        } finally {
            // Setting null restores the default executor, so later tests are not left with Room's
            // work dropped.
            ArchTaskExecutor.getInstance().setDelegate(null);
        }
    }
}
