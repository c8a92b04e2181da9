/*
 * Shows each found Bluetooth LE device's name in a list row. It reads rows straight from the list
 * passed to the constructor, which BleProvisionDialog also appends to. After appending, that
 * dialog calls notifyDataSetChanged to refresh the rows.
 */
package com.cocos.game.bluetooth;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallenex.proactivity.R;

import java.util.List;

public class BleDeviceListAdapter extends ArrayAdapter<BleDevice> {

    /**
     * Used only to get a LayoutInflater when a row has no recycled view to reuse.
     */
    private Context context;
    /**
     * The same list instance given to ArrayAdapter, so changes made here and by the dialog affect
     * one shared list.
     */
    private List<BleDevice> devices;

    public BleDeviceListAdapter(@NonNull Context context, int resource, @NonNull List<BleDevice> objects) {
        super(context, resource, objects);
        this.context = context;
        this.devices = objects;
    }

    @Override
    public void clear() {
        // Empties the shared backing list directly, which also empties the dialog's deviceList,
        // then redraws the now empty list.
        devices.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        BleDevice device = getItem(position);
        // Android passes a previous row view for reuse when one exists, so inflation happens only
        // for new rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.d, parent, false);
        }

        TextView deviceName = convertView.findViewById(R.id.c0);
        deviceName.setTextColor(Color.BLACK);
        // Devices whose advertisement carried no name show a fixed placeholder label instead of
        // blank text.
        deviceName.setText(device.getName() != null ? device.getName() : "Unknown Device");

        return convertView;
    }

    @NonNull
    @Override
    public BleDevice getItem(int position) {
        // Reads the shared list by position, so the index must be within 0 to size minus 1 or an
        // IndexOutOfBoundsException is thrown.
        return devices.get(position);
    }
}
