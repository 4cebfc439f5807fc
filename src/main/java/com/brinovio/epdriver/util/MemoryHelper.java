/*
 * Reports whether external storage is mounted and how many bytes are free on it; the size check
 * relies on the mount check.
 */
package com.brinovio.epdriver.util;

import android.os.Environment;
import android.os.StatFs;

public class MemoryHelper {

    /** 外部存储是否已挂载 */
    public static boolean isExternalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 外部存储可用空间(字节)，未挂载时为0 */
    public static long getAvailableExternalMemorySize() {
        if (!isExternalMemoryAvailable()) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free blocks times block size; the long-returning methods keep large volumes from
        // overflowing an int.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
