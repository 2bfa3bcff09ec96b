package com.clj.ble.com;

import android.content.Context;

/**
 * Values kept as text in a preferences file named by the caller (a sensor's sn).
 */
public class SharePreferenceUtils {

    public static void put(Context context, String fileName, String key, Object value) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
                .putString(key, String.valueOf(value)).apply();
    }

    public static Object get(Context context, String fileName, String key, Object defaultValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                .getString(key, String.valueOf(defaultValue));
    }

    public static void clear(Context context, String fileName) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
