/*
 * Shows short or long toasts from a string resource id or a plain string, always through the
 * application context, so callers need no Activity. Like any Toast, a call must come from a thread
 * with a Looper, normally the main thread.
 */
package com.brinovio.epdriver.util;

import android.widget.Toast;

import com.brinovio.epdriver.basic.MyApplication;

public class MyToast {
    public static void showToastShort(int resId) {
        Toast.makeText(MyApplication.mContext, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastShort(String text) {
        Toast.makeText(MyApplication.mContext, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(int resId) {
        Toast.makeText(MyApplication.mContext, resId, Toast.LENGTH_LONG).show();
    }

    public static void showToastLong(String text) {
        Toast.makeText(MyApplication.mContext, text, Toast.LENGTH_LONG).show();
    }
}
