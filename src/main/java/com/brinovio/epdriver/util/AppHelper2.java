/*
 * Static app utilities built on the application context in MyApplication. They cover vibration,
 * cache directory setup, activity navigation and process exit, time and size formatting, running a
 * shell command, URL coding, storage checks, soft keyboard control and an SMS intent. Most methods
 * stand alone; str2UTF8 calls changeCharset, formatSize calls getDecimalFormat and vibrator calls
 * getVibratorPattern. No method keeps state between calls.
 */
package com.brinovio.epdriver.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.activity.MainActivity;
import com.brinovio.epdriver.basic.ActivityHolder;
import com.brinovio.epdriver.basic.MyApplication;
import com.brinovio.epdriver.basic.MyConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AppHelper2 {

    public static long[] getVibratorPattern() {
        // Off/on durations in milliseconds: wait 0, then vibrate for 100.
        long[] pattern = {0, 100};
        return pattern;
    }

    public static void vibrator() {
        Vibrator vibrator = (Vibrator) (MyApplication.mContext.getSystemService(Context.VIBRATOR_SERVICE));
        // Repeat index -1 plays the pattern once.
        vibrator.vibrate(getVibratorPattern(), -1);
    }

    public static void initDir() {
        // Folders are created only when external storage is available; otherwise the user gets a
        // toast and nothing is created.
        if (MemoryHelper.isExternalMemoryAvailable()) {
            File cachepath = new File(MyConfiguration.PATH_CACHE);
            if (!cachepath.exists()) {
                cachepath.mkdirs();
            }
            File crashlog_path = new File(MyConfiguration.PATH_CACHE_CRASHLOG);
            if (!crashlog_path.exists()) {
                crashlog_path.mkdirs();
            }
            File image_path = new File(MyConfiguration.PATH_CACHE_IMAGE);
            if (!image_path.exists()) {
                image_path.mkdirs();
            }
            File video_path = new File(MyConfiguration.PATH_CACHE_VIDEO);
            if (!video_path.exists()) {
                video_path.mkdirs();
            }
            File temp_path = new File(MyConfiguration.PATH_CACHE_CACHE);
            if (!temp_path.exists()) {
                temp_path.mkdirs();
            }
            // With ownerOnly false these permissions apply to all users. Only the cache root,
            // image and video folders get them; the crashlog and temp folders keep their defaults.
            cachepath.setExecutable(true, false);
            cachepath.setReadable(true, false);
            cachepath.setWritable(true, false);
            image_path.setExecutable(true, false);
            image_path.setReadable(true, false);
            image_path.setWritable(true, false);

            video_path.setExecutable(true, false);
            video_path.setReadable(true, false);
            video_path.setWritable(true, false);
        } else {
            MyToast.showToastLong(R.string.app_nosdcard);
        }
    }

    public static void gotoActivity(Activity activity, Class to_activity, Bundle bundle) {
        Intent intent = new Intent(activity, to_activity);
        // A null bundle is accepted and just starts the activity without extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    public static void appExit(Activity activity) {
        MyLog.e("kill process 0");
        // Activities tracked by ActivityHolder are finished before the process is killed;
        // System.exit runs only if killProcess returns.
        ActivityHolder.popAllActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * <p>将时间戳转换成"yyyy-MM-dd HH:mm:ss"格式的字符串
     *
     * @param time 时间戳
     * @return "yyyy-MM-dd HH:mm:ss"格式的字符串
     */
    public static String convertTime2Date(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(time);
    }

    /**
     * <p>将时间戳转换成指定格式的字符串
     * 例如：EEE, dd MMM yyyy HH:mm:ss zzz
     * h:mm a                  12:08 PM
     * K:mm a, z               0:08 PM, PDT
     * EEE, d MMM yyyy HH:mm:ss Z      Wed, 10 Jul 1996 15:08:56 -0700
     * yyyy-MM-dd             2016-08-01
     * yyyyMMddHHmmssSSS       20160801163027910
     * hh:mm:ss aa
     * yyyy-MM-dd HH:mmaa
     * yy/MM/dd HH:mm
     * <p>
     * 格式中的字母具有特殊含义，作为普通文字时需用单引号括起来
     *
     * @param time
     * @param format
     * @return String
     */
    public static String convertTime2DateWithFormat(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String zoneName = TimeZone.getDefault().getDisplayName(true, TimeZone.LONG);
        sdf.setTimeZone(TimeZone.getTimeZone(zoneName));
        return sdf.format(time);
    }

    public static String convertTime2Date(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String zoneName = TimeZone.getDefault().getDisplayName(true, TimeZone.LONG);
        sdf.setTimeZone(TimeZone.getTimeZone(zoneName));
        return sdf.format(time);
    }

    /**
     * <p>取当天零时刻时间戳</p>
     *
     * @return 日零时刻的时间戳
     */
    public static long getZeroHourOfDay() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        // Same midnight calculation as AppHelper.getZeroHourOfDay, but on a fresh calendar for the
        // current time; clearing to 0 first keeps leftover milliseconds out of the result.
        calendar.setTimeInMillis(0);
        calendar.set(year, month, date, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * <p>取当月第一天零时刻时间戳</p>
     *
     * @return 当月第一天零时刻的时间戳
     */
    public static long getFirstDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        calendar.setTimeInMillis(0);
        // Day of month 1 with a zero time gives the first instant of the current month in the
        // default time zone.
        calendar.set(year, month, 1, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    public static String formatSize(long size) {
        String suffix = "";
        float fsize = size;
        // Divides by 1024 up to three times while the value stays at or above 1024, then formats
        // with two decimals. 5,242,880 bytes becomes 5120 after one division and 5 after two,
        // printed as 5.00; 512 is printed unchanged as 512.00.
        if (fsize >= 1024) {
            suffix = "";
            fsize = size / 1024f;
            if (fsize >= 1024) {
                suffix = "";
                fsize /= 1024;
            }
            if (fsize >= 1024) {
                suffix = "";
                fsize /= 1024;
            }
        }
        StringBuffer resultBuffer = new StringBuffer(
                getDecimalFormat(fsize)).append(suffix);

        return resultBuffer.toString();

    }

    public static String getDecimalFormat(double value) {
        // #0.00 always prints at least one integer digit and exactly two decimals, rounded with
        // DecimalFormat's default HALF_EVEN mode.
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(value);
    }

    /**
     * Synchronized on the class, so only one command runs at a time across all callers. A null wd
     * starts no process and returns the empty string.
     */
    public static synchronized String runCMD(String cmds[], String wd) throws IOException {
        String rtn = "";
        try {
            InputStream is = null;
            ProcessBuilder pb = new ProcessBuilder(cmds);
            if (null != wd) {
                pb.directory(new File(wd));
                // stderr is merged into stdout so one loop reads both, and reading until -1 waits
                // for the process to close its output.
                pb.redirectErrorStream(true);
                Process p = pb.start();
                is = p.getInputStream();
                int len = 0;
                byte b[] = new byte[1024];

                while ((len = is.read(b)) != -1) {
                    String temp = new String(b, 0, len);
                    rtn += temp;
                }
            }
            if (null != is) {
                is.close();
                is = null;
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so callers get whatever output was collected,
            // possibly none, instead of the declared IOException.
            e.printStackTrace();
        }
        return rtn;
    }

    public static String hanziToPinyin(String string) {
        StringBuilder sb = new StringBuilder();
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(string);
        int size = tokens.size();
        // Each token's target text is appended with no separator between tokens.
        for (int i = 0; i < size; i++) {
            HanziToPinyin.Token token = tokens.get(i);
            String py = token.target;
            if (i == size - 1) {
                sb.append(py);
            } else {
                sb.append(py);
            }
        }
        return sb.toString();
    }

    /**
     * 解码
     *
     * @param str
     * @return String
     */
    public static String getDecoder(String str) {
        try {
            // Returns null only when the UTF-8 charset is unsupported; URLDecoder throws
            // IllegalArgumentException on malformed escapes, and that is not caught here.
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 编码
     *
     * @param str
     * @return String
     */
    public static String getEncoder(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            // Any exception from encoding yields null instead of a thrown error.
            e.printStackTrace();
            return null;
        }
    }

    /***
     * 判断应用所在SD卡是否OK
     *
     * @return boolean
     */
    public static boolean checkSdCard() {
        if (MemoryHelper.isExternalMemoryAvailable()) {
            // 1048576 bytes is 1 MiB; at least that much free external space is required to return
            // true.
            if (MemoryHelper.getAvailableExternalMemorySize() >= 1048576L) {
                return true;
            } else {
                MyToast.showToastLong("");
            }
        } else {
            MyToast.showToastLong("");
        }
        return false;
    }

    /***
     * 改变字符串string编码
     *
     * @param string
     * @param charsetName
     * @return String
     */
    public static String changeCharset(String string, String charsetName) {

        if (string != null) {
            try {
                // getBytes() encodes with the platform default charset, and the bytes are then
                // decoded as charsetName. A null string or an unknown charset name returns null.
                byte[] b = string.getBytes();
                return new String(b, charsetName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /***
     * string 转 utf-8
     *
     * @param string
     * @return String
     */
    public static String str2UTF8(String string) {
        return changeCharset(string, "UTF-8");
    }

    /***
     * 强制显示输入法
     *
     * @param act
     */
    public static void forceShowInputMethod(Activity act) {
        InputMethodManager imm = (InputMethodManager) act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's current state, so calling this while the
        // keyboard is up can hide it.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    /***
     * 强制隐藏输入法
     *
     * @param act
     */
    public static void forceHideInputMethod(Activity act) {
        InputMethodManager imm = (InputMethodManager) act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the manager reports no active view, a toggle is tried first; the window-token hide
        // below runs in both cases.
        if (!imm.isActive()) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        imm.hideSoftInputFromWindow(act.getWindow().getDecorView()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void gotoMainActivity(Activity c) {
        // Finishes every activity tracked by ActivityHolder except MainActivity.
        ActivityHolder.popAllActivityExceptOne(MainActivity.class);
    }

    /***
     * 发送短信
     *
     * @param tel
     * @param des
     */
    public static void sendSMS(Activity act, String tel, String des) {
        // A null number starts nothing; a null body is still put as the extra.
        if (tel == null)
            return;
        // The smsto: URI opens a messaging app with the recipient filled in, and sms_body fills in
        // the message text without sending it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                + tel));
        intent.putExtra("sms_body", des);
        act.startActivity(intent);
    }


    public static String JudgeTime(long timeMillis) {
        return null;
    }

}
