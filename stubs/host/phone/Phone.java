// Stand-in for the phone around the app (the host's part, run under Robolectric): mounted external
// storage with free space, the camera's Wi-Fi, the "ip" setting pointed at this machine, then the
// app started as Android starts it: the manifest's Application, then its launcher activity.
// Classes that use it run with @LazyApplication(LazyLoad.ON), so the storage is there before
// MyApplication.onCreate.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Phone {
    public static final String CAMERA_SSID = "WF01_CAMERA";
    public static final int FREE_BLOCKS = 262144; // 1 GiB of 4 KiB blocks

    /** Mounts storage with free space, joins the given Wi-Fi and creates the Application. */
    public static Application start(String ssid, int rssi) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeBlocks(FREE_BLOCKS);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("zhiyang", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1").commit();
        setWifi(ssid, rssi);
        AvcDecoder.register();
        return app;
    }

    public static void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), FREE_BLOCKS, blocks, blocks);
    }

    public static void setWifi(String ssid, int rssi) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
        // Signal level as the platform works it out from the RSSI: 4 levels over -100..-55 dBm.
        int level = Math.max(0, Math.min(3, (rssi + 100) * 3 / 45));
        org.robolectric.shadows.ShadowWifiManager.setSignalLevelInPercent(level / 3f);
    }

    /** Runs the main looper and real time for ms, so the app's threads and posts go on. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper and real time until done holds; false if timeoutMs ran out first. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    /** Moves a seek bar as a finger does, so its listener hears fromUser. */
    public static void seek(SeekBar bar, int progress) {
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, progress),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
    }

    /** Lays the screen out and tells whether the view lies whole within its window. */
    public static boolean withinWindow(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        return v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight();
    }

    /** Opens the activity of this app that was last asked for with startActivity. */
    public static ActivityController<? extends Activity> openNext() throws ClassNotFoundException {
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the manifest's launcher activity through its launch intent. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
