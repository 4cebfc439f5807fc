/*
 * Reads string values from the app's private SharedPreferences file named by
 * MyConfiguration.APP_NAME, returning defValue when the key is absent.
 */
package com.brinovio.epdriver.util;

import android.content.Context;

import com.brinovio.epdriver.basic.MyApplication;
import com.brinovio.epdriver.basic.MyConfiguration;

/** 应用的SharedPreferences */
public class SPHelper {
    public static String getStringValue2(String key, String defValue) {
        return MyApplication.mContext.getSharedPreferences(MyConfiguration.APP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
