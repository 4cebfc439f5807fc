/*
 * Static date and diagnostics helpers. They format and parse timestamps with SimpleDateFormat in
 * the default time zone, find midnight of a calendar's day, test whether a timestamp falls today
 * or yesterday, log heap figures and read the app's version name. Each formatter is created per
 * call, so no SimpleDateFormat instance is shared between threads.
 */
package com.brinovio.epdriver.util;

import com.brinovio.epdriver.basic.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AppHelper {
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
     *
     * @param time   时间戳
     * @param format 日期格式
     * @return 指定格式的字符串
     */
    public static String convertTime2Date(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(time);
    }

    /**
     * <p>取当天零时刻时间戳</p>
     *
     * @param calendar 日历
     * @return 日零时刻的时间戳
     */
    public static long getZeroHourOfDay(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        // Clearing the time to 0 first also zeroes MILLISECOND, which set(year, month, date, 0, 0,
        // 0) leaves untouched, so without it the result keeps the caller's milliseconds. The
        // passed calendar is changed and left at midnight.
        calendar.setTimeInMillis(0);
        calendar.set(year, month, date, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 使用默认格式将字符串转换为时间戳
     *
     * @param date 时间字符串
     * @return 时间戳
     */
    public static long convertToDate(String date) {
        return convertToDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    /***
     * 使用指定的日期格式将字符串转换为时间戳
     *
     * @param date
     *            时间字符串
     * @param format
     *            时间格式
     * @return 时间戳
     *
     */
    public static long convertToDate(String date, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Bad text, a bad pattern or a null date all surface as RuntimeException("error
            // date").
            return sdf.parse(date).getTime();
        } catch (Exception e) {
            throw new RuntimeException("error date");
        }
    }

    public static void memoryUsageAnalysisReports() {
        // Figures are in MiB (bytes / 1024 / 1024). totalMemory is the heap currently reserved by
        // the runtime, including its free part.
        float t = Runtime.getRuntime().maxMemory() / 1024.0f / 1024.0f;
        MyLog.e(" maxMemory:" + t);
        t = Runtime.getRuntime().totalMemory() / 1024.0f / 1024.0f;
        MyLog.e("usedMemory:" + t);
        t = Runtime.getRuntime().freeMemory() / 1024.0f / 1024.0f;
        MyLog.e("freeMemory:" + t);
    }

    public static String getAppVersion() {
        try {
            return MyApplication.mContext.getPackageManager().getPackageInfo(MyApplication.mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed package lookup returns an empty string, not null.
            return "";
        }
    }

    /***
     * 判断一个时间戳是否为今天
     *
     * @param when
     *            时间戳
     * @return 是今天返回true,否则返回false
     */
    public static boolean isToday(Long when) {
        boolean b = false;
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        // Both the year and the day of the year must match; day of year alone would equate the
        // same date in different years.
        if ((c.get(Calendar.YEAR) == now.get(Calendar.YEAR))) {// 同一年
            int mDay = now.get(Calendar.DAY_OF_YEAR);
            int cDay = c.get(Calendar.DAY_OF_YEAR);
            if (mDay - cDay == 0) {
                b = true;
            }
        }
        return b;
    }

    /***
     * 判断一个时间戳是否为昨天
     *
     * @param when
     *            时间戳
     * @return 是昨天返回true,否则返回false
     */
    public static boolean isYesterday(Long when) {
        boolean b = false;
        Calendar now = Calendar.getInstance();
        // Moving now back one day before comparing handles the first day of a year: now lands on
        // the last day of the previous year, so both the year and the day of the year still line
        // up.
        now.add(Calendar.DAY_OF_YEAR, -1);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        if ((c.get(Calendar.YEAR) == now.get(Calendar.YEAR))) {// 同一年
            int mDay = now.get(Calendar.DAY_OF_YEAR);
            int cDay = c.get(Calendar.DAY_OF_YEAR);
            if (mDay - cDay == 0) {
                b = true;
            }
        }
        return b;
    }


}
