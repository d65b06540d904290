/*
 * Drives five library screens through small subclasses hosted in one activity: MainFragment,
 * IconMainFragment, VipIconMainFragment, LiteMainFragment and LiteIconMainFragment. Each subclass
 * hides the ad view, supplies a connector to VipRajaBossService that forwards updates to updateUI,
 * names VipRajaBossGrantPermissions as the permission screen and reports version "2.0". A test
 * writes Firebase data with Host.useData before opening a screen. It then polls with Host.settle
 * until the background work shows up in a view, in the fragment's server list or in the local
 * servers table. setUp registers the service binding first, so the connectors' binds resolve.
 */
package com.app.fragments;

import static com.app.fragments.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.app.BaseFragmentActivity;
import com.app.R;
import com.app.api.GrantPermissionsActivity;
import com.app.core.OpenVpnService;
import com.app.core.VPNConnector;
import com.app.databinding.BossVpnLayout3Binding;
import com.app.model.Server;
import com.app.view.CircleImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.pridatra.ae.VipRajaBossFragment;
import com.pridatra.ae.VipRajaBossGrantPermissions;
import com.pridatra.ae.VipRajaBossService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The library's other main screens, each through a small subclass as another app would write it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentsTest {

    /**
     * Shows whatever fragment the static field next holds when the activity builds its content.
     * open must therefore set it first, and the value stays behind from one open to the next.
     */
    public static class HostActivity extends BaseFragmentActivity<Fragment> {
        static Fragment next;

        @Override
        public Fragment getFragment() {
            return next;
        }
    }

    /**
     * Binds to the activity the fragment is attached to, so the fragment must already be attached
     * when getConnection runs. Each service update is handed to the given callback, which the
     * subclasses point at their own updateUI.
     */
    static VPNConnector<VipRajaBossService> connector(Fragment fragment, Consumer<OpenVpnService> update) {
        return new VPNConnector<VipRajaBossService>(fragment.getActivity(), true, VipRajaBossService.class) {
            @Override
            public void onUpdate(OpenVpnService service) {
                update.accept(service);
            }
        };
    }

    public static class Main extends MainFragment {
        /**
         * Hiding the ad view keeps ad loading out of the tests. The other three overrides are the
         * hooks that the library screen leaves to the app.
         */
        @Override protected void initAds() { binding.adView.setVisibility(View.GONE); }
        /**
         * Builds a new connector on each call rather than reusing one.
         */
        @Override protected VPNConnector getConnection() { return connector(this, this::updateUI); }
        @Override protected Class<? extends GrantPermissionsActivity> getVPNPermissionsClass() { return VipRajaBossGrantPermissions.class; }
        @Override protected String getVersionName() { return "2.0"; }
    }

    public static class Icon extends IconMainFragment {
        @Override protected void initAds() { binding.adView.setVisibility(View.GONE); }
        @Override protected VPNConnector getConnection() { return connector(this, this::updateUI); }
        @Override protected Class<? extends GrantPermissionsActivity> getVPNPermissionsClass() { return VipRajaBossGrantPermissions.class; }
        @Override protected String getVersionName() { return "2.0"; }
    }

    public static class VipIcon extends VipIconMainFragment {
        @Override protected void initAds() { binding.adView.setVisibility(View.GONE); }
        @Override protected VPNConnector getConnection() { return connector(this, this::updateUI); }
        @Override protected Class<? extends GrantPermissionsActivity> getVPNPermissionsClass() { return VipRajaBossGrantPermissions.class; }
        @Override protected String getVersionName() { return "2.0"; }
    }

    public static class Lite extends LiteMainFragment {
        @Override protected void initAds() { binding.adView.setVisibility(View.GONE); }
        @Override protected VPNConnector getConnection() { return connector(this, this::updateUI); }
        @Override protected Class<? extends GrantPermissionsActivity> getVPNPermissionsClass() { return VipRajaBossGrantPermissions.class; }
        @Override protected String getVersionName() { return "2.0"; }
    }

    public static class LiteIcon extends LiteIconMainFragment {
        @Override protected void initAds() { binding.adView.setVisibility(View.GONE); }
        @Override protected VPNConnector getConnection() { return connector(this, this::updateUI); }
        @Override protected Class<? extends GrantPermissionsActivity> getVPNPermissionsClass() { return VipRajaBossGrantPermissions.class; }
        @Override protected String getVersionName() { return "2.0"; }
    }

    /**
     * Registers the VPN service's binder before any screen opens; without it the BIND_AUTO_CREATE
     * bind made by the connector has nothing to reach.
     */
    @Before
    public void setUp() {
        Host.bindableService();
    }

    /**
     * setup() runs the activity through create, start, resume and visible. The decor view it
     * returns lets findViewById reach the fragment's views.
     */
    private static View open(Fragment fragment) {
        HostActivity.next = fragment;
        return Robolectric.buildActivity(HostActivity.class).setup().get().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Uses the credentials that Host.vpnServer accepts. When the checks pass, the screen starts
     * the permission activity, and that intent carries EXTRA_SERVER_NAME.
     */
    private static void connect(View root) {
        ((TextView) root.findViewById(R.id.edit_username)).setText(Host.USER);
        ((TextView) root.findViewById(R.id.edit_password)).setText(Host.PASSWORD);
        root.findViewById(R.id.btn_connect).performClick();
    }

    /**
     * Returns the TextInputLayout's error text, or null once the error has been cleared.
     */
    private static CharSequence error(View root, int id) {
        return ((TextInputLayout) root.findViewById(id)).getError();
    }

    /**
     * With "{}" there are no servers. Clicking Connect with empty fields must set both credential
     * errors, and on the two Lite screens also the server-address error, since those screens take
     * a typed address.
     */
    @Test
    public void eachScreenOpensAndAsksForTheMissingFields() throws Exception {
        Host.useData("{}");
        for (Fragment fragment : new Fragment[] {new Main(), new Icon(), new VipIcon(), new Lite(), new LiteIcon()}) {
            View root = open(fragment);
            assertEquals("Disconnected", text(root, R.id.tv_connection));
            assertEquals("Version 2.0", text(root, R.id.tv_version));
            root.findViewById(R.id.btn_connect).performClick();
            assertEquals("Enter your username", error(root, R.id.til_username));
            assertEquals("Enter your password", error(root, R.id.til_password));
            if (fragment instanceof LiteMainFragment || fragment instanceof LiteIconMainFragment) {
                assertEquals("Enter the server address", error(root, R.id.til_ip_address));
            }
        }
    }

    /**
     * The data lists beta first (id s0) and Alpha second (id s2, because the helper steps by two).
     * Alpha must still land at position 0, which shows that the spinner orders by name.
     */
    @Test
    public void spinnersListTheServersByNameAndConnectToThePickedOne() throws Exception {
        Host.useData("{" + Host.servers("beta", "b.example.com", "Alpha", "a.example.com") + "}");
        for (Fragment fragment : new Fragment[] {new Main(), new Icon()}) {
            View root = open(fragment);
            Spinner spinner = root.findViewById(R.id.spinner_servers);
            // Waits for two items whose ids come from the data, so that any items present before
            // the data arrives don't satisfy the wait.
            settle(() -> spinner.getCount() == 2 && ((Server) spinner.getItemAtPosition(0)).getId().startsWith("s"));
            View row = spinner.getAdapter().getView(0, null, spinner);
            assertEquals("Alpha", ((TextView) row.findViewById(R.id.tv_category)).getText().toString());

            // Position 1 is beta. A single settle round idles the main looper so the selection
            // listener runs before Connect.
            spinner.setSelection(1);
            settle(() -> true);
            connect(root);
            assertEquals("beta", shadowOf(Host.app()).getNextStartedActivity().getStringExtra("EXTRA_SERVER_NAME"));
        }
    }

    /**
     * Each screen first syncs Alpha into the local table. The data file is then swapped for Beta,
     * and detaching and reattaching the fragment recreates its view. Seeing Beta in the table
     * shows that the new view subscribes again instead of keeping the old, dead one.
     */
    @Test
    public void aRecreatedViewKeepsSyncingTheServers() throws Exception {
        for (Fragment fragment : new Fragment[] {new Main(), new Icon(), new VipIcon(), new VipRajaBossFragment()}) {
            Host.useData("{" + Host.servers("Alpha", "localhost") + "}");
            open(fragment);
            settle(() -> Host.localServerNames().equals(Arrays.asList("Alpha")));

            Host.useData("{" + Host.servers("Beta", "localhost") + "}");
            FragmentManager manager = fragment.getParentFragmentManager();
            manager.beginTransaction().detach(fragment).commitNow();
            manager.beginTransaction().attach(fragment).commitNow();
            settle(() -> Host.localServerNames().equals(Arrays.asList("Beta")));
        }
    }

    /**
     * Broken's address does not parse and Good's does. The update announcement has versionCode -1
     * and must stay hidden, and Connect must pass over Broken and pick Good.
     */
    @Test
    public void vipIconScreenDropsAServerWithABadAddressForAnother() throws Exception {
        Host.useData("{" + Host.servers("Broken", "not an address", "Good", "localhost")
                + ",'announcements':{'1':{'title':'Update','message':'New version','isUpdate':true,'versionCode':-1}}}");
        VipIcon fragment = new VipIcon();
        View root = open(fragment);
        // Both servers load, the broken one included; it is left out only when Connect chooses a
        // server.
        settle(() -> fragment.serverList.size() == 2);
        assertEquals(View.GONE, root.findViewById(R.id.include_announcement).getVisibility());
        connect(root);
        assertEquals("Good", shadowOf(Host.app()).getNextStartedActivity().getStringExtra("EXTRA_SERVER_NAME"));
    }

    /**
     * On the Lite screens an announcement shows with its title. A text that is not an address gets
     * the enter_ip_address error. A host:port such as vpn.example.com:1194 is accepted, sent as
     * the server name and saved under server_ip in app_prefs.
     */
    @Test
    public void liteScreensConnectToTheTypedAddressAndShowTheAnnouncement() throws Exception {
        Host.useData("{'announcements':{'1':{'title':'Hello','message':'From the app'}}}");
        for (Fragment fragment : new Fragment[] {new Lite(), new LiteIcon()}) {
            View root = open(fragment);
            settle(() -> root.findViewById(R.id.include_announcement).isShown());
            assertEquals("Hello", text(root, R.id.tv_title));

            ((TextView) root.findViewById(R.id.edit_ip_address)).setText("not an address");
            connect(root);
            assertEquals(Host.app().getString(R.string.enter_ip_address), error(root, R.id.til_ip_address));

            ((TextView) root.findViewById(R.id.edit_ip_address)).setText("vpn.example.com:1194");
            connect(root);
            assertEquals("vpn.example.com:1194",
                    shadowOf(Host.app()).getNextStartedActivity().getStringExtra("EXTRA_SERVER_NAME"));
            assertEquals("vpn.example.com:1194", Host.app().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .getString("server_ip", null));
        }
    }

    /**
     * Inflates the third layout's binding under the app's theme. Each binding field must be the
     * very view found by its id, including tvTitle inside the included announcement, and ivSplash
     * must inflate as a CircleImageView.
     */
    @Test
    public void layout3BindingHoldsItsLayoutsViews() {
        BossVpnLayout3Binding binding = BossVpnLayout3Binding.inflate(
                LayoutInflater.from(new ContextThemeWrapper(Host.app(), com.pridatra.ae.R.style.AppTheme)));
        View root = binding.getRoot();
        assertSame(root.findViewById(R.id.btn_connect), binding.btnConnect);
        assertSame(root.findViewById(R.id.spinner_servers), binding.spinnerServers);
        assertSame(root.findViewById(R.id.tv_title), binding.includeAnnouncement.tvTitle);
        assertTrue(binding.ivSplash instanceof CircleImageView);
    }
}
