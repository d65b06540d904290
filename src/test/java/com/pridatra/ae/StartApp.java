/*
 * Runs the app once and reports what it shows rather than asserting anything. Before launch it
 * points the Firebase data property at stubs/firebase-data.json, and it starts a VpnServer on port
 * 1194 with accounts loaded from stubs/vpn-accounts.properties. It then registers the VPN
 * service's binder and launches VipRajaBossActivity. After settling, it prints the visible texts
 * and the local servers table, then draws the screen to target/main-screen.png.
 */
package com.pridatra.ae;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.db.VpnRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import vpnstub.VpnServer;

/**
 * Starts the app under Robolectric, the Android host here: the sample Firebase data, the VPN server
 * stand-in on localhost:1194, then VipRajaBossActivity. Prints the texts of the main screen and
 * writes its picture to target/main-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("firebase.database.file", "stubs/firebase-data.json");
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream("stubs/vpn-accounts.properties")) {
            accounts.load(in);
        }
        // try-with-resources keeps the server up until the picture is written and closes it even
        // if a step fails.
        try (VpnServer server = new VpnServer(1194, accounts, "Welcome to the VPN")) {
            // The host's part: the service the screen binds to with BIND_AUTO_CREATE.
            ServiceController<VipRajaBossService> service = Robolectric.buildService(VipRajaBossService.class).create();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), VipRajaBossService.class),
                    service.get().onBind(new Intent()));
            View screen = Robolectric.buildActivity(VipRajaBossActivity.class).setup().get().getWindow().getDecorView();
            settle();
            System.out.println("Main screen:");
            printTexts(screen);
            // observeForever prints each list the LiveData emits, and the settle that follows
            // gives Room time to deliver them.
            new VpnRepository(RuntimeEnvironment.getApplication()).getAllServers().observeForever(servers ->
                    System.out.println("Servers in the local table: " + servers));
            settle();
            // The size comes from the laid-out decor view. At w360dp-h640dp and xhdpi (2x) that is
            // about 720 by 1280 pixels, less any system bars, and NATIVE graphics mode makes draw
            // produce real pixels.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/main-screen.png");
        }
    }

    /** Lets the main looper, Room and the stand-ins' threads do their work. */
    private static void settle() throws InterruptedException {
        // Unlike Host.settle, it has no exit condition: it always runs 100 rounds of about 20 ms,
        // roughly two seconds.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its children. The remaining
        // texts print depth-first in child order, and empty ones are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
