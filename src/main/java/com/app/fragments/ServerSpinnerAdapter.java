package com.app.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.R;
import com.app.model.Server;

import java.util.List;

/**
 * Spinner adapter over a server list. Each row, closed or in the drop-down, is an item_server
 * layout that shows the server's name.
 */
public class ServerSpinnerAdapter extends ArrayAdapter<Server> {
    /**
     * The list is used directly, not copied, so changes to it show after notifyDataSetChanged.
     * textViewResourceId names the row's text view, R.id.tv_category.
     */
    public ServerSpinnerAdapter(Context context, int textViewResourceId, List<Server> servers) {
        // The row layout is always item_server. textViewResourceId must name a TextView inside it,
        // or ArrayAdapter throws when it builds a row.
        super(context, R.layout.item_server, textViewResourceId, servers);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return showServerName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView,
            @NonNull ViewGroup parent) {
        return showServerName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * ArrayAdapter fills the row with the item's toString, so the name replaces it here.
     */
    private View showServerName(View row, int position) {
        // item_server must contain tv_category; otherwise this returns null and setText throws.
        TextView tvCategory = row.findViewById(R.id.tv_category);
        Server server = getItem(position);
        // A null item shows an empty row instead of throwing.
        tvCategory.setText(server != null ? server.getServerName() : null);
        return row;
    }
}
