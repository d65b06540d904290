package com.app.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.app.core.OpenVpnService;

/**
 * Asks the user's consent to run a VPN, then starts the VPN service with the extras this activity
 * was started with (the profile UUID, EXTRA_USER_NAME, EXTRA_PASSWORD and EXTRA_SERVER_NAME).
 */
public abstract class GrantPermissionsActivity extends Activity {

    private static final int REQUEST_VPN_CONSENT = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null once the user has consented before.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        } else {
            // Consent was already given, so this takes the approved path directly: it starts the
            // service and finishes.
            onActivityResult(REQUEST_VPN_CONSENT, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            // The service receives every extra of the intent that started this activity, including
            // the UUID and the credentials.
            startService(new Intent(this, getVpnService()).putExtras(getIntent()));
        }
        // The activity finishes on every result, and a refused consent starts nothing.
        finish();
    }

    protected abstract Class<? extends OpenVpnService> getVpnService();
}
