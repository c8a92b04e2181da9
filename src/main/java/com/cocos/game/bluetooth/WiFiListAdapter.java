package com.cocos.game.bluetooth;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.espressif.provisioning.WiFiAccessPoint;

import java.util.ArrayList;

/**
 * Adapter over the list it was given (not a copy), showing each network's name in a row whose root
 * is a TextView.
 */
public class WiFiListAdapter extends ArrayAdapter<WiFiAccessPoint> {

    public WiFiListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<WiFiAccessPoint> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getWifiName());
        return view;
    }
}
