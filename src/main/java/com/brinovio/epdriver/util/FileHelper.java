/*
 * Two helpers for media files: one asks the system media scanner to index a path, the other writes
 * a bitmap to a file as JPEG.
 */
package com.brinovio.epdriver.util;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.brinovio.epdriver.basic.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {

    /**
     * 通知媒体库扫描文件或目录，使新拍的照片和录像对其他应用可见
     */
    public static void scanFile(String path) {
        // Uses the application context, with no MIME types and no completion callback.
        MediaScannerConnection.scanFile(MyApplication.mContext, new String[]{path}, null, null);
    }

    /**
     * 用位图重新写入文件(JPEG)
     */
    public static boolean CreateNewFile(File file, Bitmap bitmap) {
        try {
            // Replaces any existing content of the file; 100 is the highest JPEG quality, and an
            // IOException makes the method return false.
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return true;
        } catch (IOException e) {
            MyLog.e("CreateNewFile:" + e);
            return false;
        }
    }
}
