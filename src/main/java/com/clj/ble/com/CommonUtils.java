/*
 * Shows a short toast with the given text.
 */
package com.clj.ble.com;

import android.content.Context;
import android.widget.Toast;

public class CommonUtils {

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
