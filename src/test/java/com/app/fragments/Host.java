package com.app.fragments;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import com.pridatra.ae.VipRajaBossGrantPermissions;
import com.pridatra.ae.VipRajaBossService;

import vpnstub.VpnServer;

/**
 * What the tests need of the Android host: data for the Firebase stand-in, the VPN service built
 * and bound as the system would, the VPN server stand-in, and waiting for the worker threads.
 */
final class Host {

    static final String USER = "demo";
    static final String PASSWORD = "demo123";

    /**
     * Every helper uses this one application, so data and services set up here are what the
     * screens under test see.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the Firebase stand-in at a file holding this JSON. */
    static void useData(String json) throws IOException {
        File file = File.createTempFile("firebase", ".json");
        file.deleteOnExit();
        // Tests write JSON with single quotes to avoid escaping; every apostrophe becomes a double
        // quote, so values cannot contain one.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.file", file.getPath());
    }

    /**
     * Takes name/address pairs and returns a "servers" member without outer braces, for the caller
     * to wrap. The id uses the array index, which steps by 2, so ("A","a","B","b") gives ids s0
     * and s2. An odd count throws on the missing address.
     */
    static String servers(String... nameAndAddress) {
        StringBuilder json = new StringBuilder("'servers':{");
        for (int i = 0; i < nameAndAddress.length; i += 2) {
            json.append(i > 0 ? "," : "").append("'s").append(i).append("':{'id':'s").append(i)
                    .append("','serverName':'").append(nameAndAddress[i])
                    .append("','serverIpAddress':'").append(nameAndAddress[i + 1]).append("'}");
        }
        return json.append('}').toString();
    }

    /** Idles the main looper until the condition holds, while worker threads do their part. */
    static void settle(BooleanSupplier done) {
        // At most 500 rounds of 20 ms sleep, about 10 s plus the looper's own work, before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            // Idle before checking, so results the worker threads posted to the main thread are
            // applied first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Builds the VPN service, which the screens' connector binds to with BIND_AUTO_CREATE. */
    static ServiceController<VipRajaBossService> bindableService() {
        ServiceController<VipRajaBossService> service = Robolectric.buildService(VipRajaBossService.class).create();
        // Makes a bind to this component receive this service's own binder; without it the
        // screens' connector never gets the service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), VipRajaBossService.class), service.get().onBind(new Intent()));
        return service;
    }

    static VpnServer vpnServer(String message) throws IOException {
        Properties accounts = new Properties();
        accounts.setProperty(USER, PASSWORD);
        return new VpnServer(0, accounts, message);
    }

    /**
     * Does what the system does after Connect: pauses the screen, runs the permission activity
     * the screen started, gives the user's consent, hands the service the intent that activity
     * started, then resumes the screen, which binds again.
     */
    static Intent grantAndStart(ActivityController<?> screen, ServiceController<VipRajaBossService> service) {
        // Read before the pause; it consumes the permission intent, so the next call sees the
        // system consent activity.
        Intent permission = shadowOf(app()).getNextStartedActivity();
        screen.pause();
        // setup() runs create, start and resume, and the permission activity starts the consent
        // activity here.
        VipRajaBossGrantPermissions grant = Robolectric.buildActivity(VipRajaBossGrantPermissions.class, permission).setup().get();
        // The user consents to the VPN.
        shadowOf(grant).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Binding is recorded as a start too; the permission activity's start is the latest.
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        // Throws if no service was started; the permission activity must have started one.
        Intent start = started.get(started.size() - 1);
        // Flags 0 and start id 1.
        service.withIntent(start).startCommand(0, 1);
        // Resume only after the service has its start intent, so the new bind finds it running.
        screen.resume();
        return start;
    }

    static String analytics() {
        StringBuilder events = new StringBuilder();
        // One line per logged event under this tag; an empty string if none were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    /** The names in the local servers table, sorted. */
    static List<String> localServerNames() {
        List<String> names = new ArrayList<>();
        File file = app().getDatabasePath("vpn.db");
        // No database file yet gives an empty list rather than an error.
        if (file.exists()) {
            // Read-only, so checking the table never changes what Room sees.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT serverName FROM servers ORDER BY serverName", null)) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
            } catch (SQLiteException notCreatedYet) {
                // Room has not created the table yet.
            }
        }
        return names;
    }
}
