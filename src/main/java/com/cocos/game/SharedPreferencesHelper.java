package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads values from one SharedPreferences file.
 */
public class SharedPreferencesHelper {
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // A missing key gives the default.
    public Object getSharedPreference(String key, Object defaultObject) {
        Object value = sharedPreferences.getAll().get(key);
        return value != null ? value : defaultObject;
    }
}
