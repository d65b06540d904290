/*
 * Robolectric tests drive the main screen from end to end. Each test gets a fresh VPN server with
 * a welcome message and a bindable service from Host. It opens the screen activity over a server
 * list given as name and address pairs, types credentials and clicks connect. Host.grantAndStart
 * then grants the VPN permission and starts the service. Checks follow calls to settle with a
 * condition on the fragment's state, such as connected being true.
 */
package com.app.fragments;

import static com.app.fragments.Host.PASSWORD;
import static com.app.fragments.Host.USER;
import static com.app.fragments.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.LogsActivity;
import com.app.R;
import com.google.android.material.textfield.TextInputLayout;
import com.pridatra.ae.VipRajaBossActivity;
import com.pridatra.ae.VipRajaBossService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

import vpnstub.VpnServer;

/**
 * Connecting from the app's main screen through the permission activity and the VPN service to the
 * VPN server stand-in, the error broadcasts, disconnecting, the notification and the logs.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private VpnServer server;
    private ServiceController<VipRajaBossService> service;
    private ActivityController<VipRajaBossActivity> screen;
    private View root;

    @Before
    public void setUp() throws IOException {
        server = Host.vpnServer("Welcome aboard");
        service = Host.bindableService();
    }

    @After
    public void tearDown() throws IOException {
        // Closing frees the server's port after each test.
        server.close();
    }

    /**
     * Reads the first fragment of the activity and casts it to VipMainFragment.
     */
    private VipMainFragment fragment() {
        return (VipMainFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Arguments alternate name and address, so a name followed by an address gives one server. The
     * wait expects length / 2 servers, a selected server, and a selected id that starts with s.
     */
    private void open(String... nameAndAddress) throws IOException {
        Host.useData("{" + Host.servers(nameAndAddress) + "}");
        screen = Robolectric.buildActivity(VipRajaBossActivity.class).setup();
        root = screen.get().getWindow().getDecorView();
        settle(() -> fragment().serverList.size() == nameAndAddress.length / 2
                && fragment().selectedServer != null && fragment().selectedServer.getId().startsWith("s"));
    }

    private Intent connect(String username, String password) {
        ((TextView) root.findViewById(R.id.edit_username)).setText(username);
        ((TextView) root.findViewById(R.id.edit_password)).setText(password);
        root.findViewById(R.id.btn_connect).performClick();
        // Returns the Intent from Host.grantAndStart. anUnreachableServerIsDroppedForAnother reads
        // the server name extra from it.
        return Host.grantAndStart(screen, service);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsWithNotificationAndLogsThenDisconnects() throws IOException {
        // The address carries this test's server port, so the connection reaches that server.
        open("Home", "localhost:" + server.getPort());
        connect(USER, PASSWORD);
        settle(() -> fragment().connected);

        assertEquals("Connected to Home", text(R.id.tv_connection));
        assertEquals("Disconnect", text(R.id.btn_connect));
        assertEquals(View.GONE, root.findViewById(R.id.overlay).getVisibility());
        assertFalse(root.findViewById(R.id.edit_username).isEnabled());
        assertFalse(root.findViewById(R.id.edit_password).isEnabled());
        // The success event carries the selected server's id, address and name.
        assertTrue(Host.analytics().contains("server_connection_success {server_id=s0, server_ip=localhost:"
                + server.getPort() + ", server_name=Home}"));
        // The welcome text given to Host.vpnServer in setUp is shown in a dialog after connecting.
        assertEquals("Welcome aboard", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("VPN", shadowOf(notification).getContentTitle());
        assertEquals("VPN is connected", shadowOf(notification).getContentText());
        assertEquals(com.pridatra.ae.R.drawable.rajabossking, notification.getSmallIcon().getResId());
        assertEquals(VipRajaBossActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clicking the logs text only queues the start, so the test builds LogsActivity from the
        // queued intent. Its last line must end with the connection status.
        root.findViewById(R.id.tv_logs).performClick();
        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup().get();
        ListView lines = (ListView) ((ViewGroup) logs.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(lines.getAdapter().getItem(lines.getCount() - 1).toString().endsWith("Connected to Home"));

        // The same button disconnects while connected.
        root.findViewById(R.id.btn_connect).performClick();
        settle(() -> !fragment().connected);
        assertEquals("Disconnected", text(R.id.tv_connection));
        assertEquals("Connect", text(R.id.btn_connect));
        assertTrue(root.findViewById(R.id.edit_username).isEnabled());
        // (?s) lets .* cross line ends in the analytics text, and the duration must be digits.
        assertTrue(Host.analytics().matches("(?s).*server_disconnection \\{connection_duration=\\d+, server_id=s0.*"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void cancelAndAServerThatDropsTheConnectionEndTheSession() throws IOException {
        open("Home", "localhost:" + server.getPort());
        connect(USER, PASSWORD);
        settle(() -> fragment().connected);
        // Cancel also ends a live session and hides the overlay.
        root.findViewById(R.id.btn_cancel).performClick();
        settle(() -> !fragment().connected);
        assertEquals("Disconnected", text(R.id.tv_connection));
        assertEquals(View.GONE, root.findViewById(R.id.overlay).getVisibility());

        connect(USER, PASSWORD);
        settle(() -> fragment().connected);
        // Closing the server while connected must also bring the screen to the disconnected state.
        server.close();
        settle(() -> !fragment().connected);
        assertEquals("Disconnected", text(R.id.tv_connection));
    }

    @Test
    public void rejectedLoginsMarkTheirField() throws IOException {
        open("Home", "localhost:" + server.getPort());
        TextInputLayout username = root.findViewById(R.id.til_username);
        TextInputLayout password = root.findViewById(R.id.til_password);

        connect("nobody", PASSWORD);
        // An unknown user marks the username field, and a wrong password, below, marks the
        // password field.
        settle(() -> username.getError() != null);
        assertEquals("Unknown username", username.getError());

        connect(USER, "wrong");
        settle(() -> password.getError() != null);
        assertEquals("Wrong password", password.getError());
        assertEquals(View.GONE, root.findViewById(R.id.overlay).getVisibility());
        assertEquals(6, service.get().getConnectionState());
        assertTrue(Host.analytics().contains("server_connection_failure {failure_message=Wrong password, server_id=s0"));
    }

    @Test
    public void anUnreachableServerIsDroppedForAnother() throws IOException {
        int closedPort;
        // Port 0 lets the system pick a free port. The socket closes at the end of the block,
        // leaving nothing listening on that port, and both servers use it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        open("One", "localhost:" + closedPort, "Two", "localhost:" + closedPort);
        // The first server tried is read from the intent that started the service.
        String first = connect(USER, PASSWORD).getStringExtra("EXTRA_SERVER_NAME");
        // Waits until another activity start is queued, which the assertions below expect to name
        // a different server.
        settle(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);

        assertEquals(first + " cannot be reached", ShadowToast.getTextOfLatestToast());
        String second = shadowOf(Host.app()).getNextStartedActivity().getStringExtra("EXTRA_SERVER_NAME");
        assertNotEquals(first, second);
        // The unreachable first server is removed, leaving only the second.
        assertEquals(1, fragment().serverList.size());
        assertEquals(second, fragment().serverList.get(0).getServerName());
    }
}
