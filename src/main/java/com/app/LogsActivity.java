/*
 * Builds its whole screen in code as a plain list; the log lines are copied once in onCreate, so
 * lines the service logs later appear only when the activity is created again.
 */
package com.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.core.OpenVpnService;

/**
 * Shows the VPN service's log, newest line last.
 */
public class LogsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView logs = new ListView(this);
        logs.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, OpenVpnService.getLog()));
        setContentView(logs);
    }
}
