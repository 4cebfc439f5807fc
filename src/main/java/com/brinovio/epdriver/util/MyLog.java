/*
 * Writes error logs under the app's default tag, but only when MyConfiguration.ISDEBUG is true;
 * otherwise each call does nothing.
 */
package com.brinovio.epdriver.util;

import android.util.Log;

import com.brinovio.epdriver.basic.MyConfiguration;

public class MyLog {
    public static void e(String msg) {
        if (MyConfiguration.ISDEBUG) {
            Log.e(MyConfiguration.DEFAULT_LOG_TAG, msg);
        }
    }
}
