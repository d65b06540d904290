package com.app.fragments;

import android.content.Context;

import com.app.model.Server;

import java.util.List;

/**
 * The server spinner adapter of the icon main screens. It shows rows the same way as
 * ServerSpinnerAdapter.
 */
public class ServerSpinnerAdapter2 extends ServerSpinnerAdapter {
    /**
     * Passes everything through unchanged, so its rows are identical to ServerSpinnerAdapter's.
     */
    public ServerSpinnerAdapter2(Context context, int textViewResourceId, List<Server> servers) {
        super(context, textViewResourceId, servers);
    }
}
