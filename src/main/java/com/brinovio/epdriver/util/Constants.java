/*
 * Shared app-wide values: a phone prefix, a mutable screen density, and a key string.
 */
package com.brinovio.epdriver.util;

public class Constants {

    public static final String PLUS86 = "+86";

    public static float screen_density = 1;
    public static final String SHOW_GUIDE="showGuide";

}
