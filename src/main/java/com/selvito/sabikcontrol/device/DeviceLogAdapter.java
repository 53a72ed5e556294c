/*
 * Feeds a list view with log entries, one row per ParameterDateTime, showing its formatted
 * timestamp and its event name. setItems swaps the backing list but does not notify the view, so
 * the caller must refresh it. getView reuses a recycled row when one is passed in and otherwise
 * inflates a new one.
 */
package com.selvito.sabikcontrol.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.ParameterDateTime;

import java.util.List;

public class DeviceLogAdapter extends BaseAdapter {

    private List<ParameterDateTime> items;
    private final LayoutInflater inflater;
    private final Context context;

    public DeviceLogAdapter(Context context, LayoutInflater inflater) {

        this.inflater = inflater;
        this.context = context;
    }

    public void setItems(List<ParameterDateTime> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Zero rows while no list has been set, so the list never reaches getView, which reads
        // items without a null check.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = inflater.inflate(R.layout.view_device_log_item, null);
        }

        ParameterDateTime item = items.get(position);

        TextView timestamp = view.findViewById(R.id.log_event_timestamp);
        TextView entry = view.findViewById(R.id.log_event_name);

        timestamp.setText(item.formatDateTime());
        entry.setText(item.formatEventName(this.context));

        return view;
    }
}
