/*
 * Tests start the main activity under a given Wi-Fi name and check the device tab. The agreement
 * box has to be ticked before the connect button acts. Off the camera's Wi-Fi a dialog offers
 * Wi-Fi settings, and on it the live view opens with an RTSP address. The button's look follows
 * network callbacks, and links open the agreement pages. Started activities are taken one by one
 * from the application shadow's queue, so setup removes the one the launch queues, and each test
 * can check that no other activity is started.
 */
package com.brinovio.epdriver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.activity.PlayRealTimeActivity;
import com.brinovio.epdriver.activity.UserAgreementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** Jobs 3 and 4: the Device tab's connect button, Wi-Fi dialog and agreement pages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceTabTest {
    private Activity main;

    @Before
    public void start() throws Exception {
        Phone.start("HOME", -55);
        main = Phone.launch().get();
        // Lets the work posted during launch run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        next(); // the permission request
    }

    /**
     * Removes the oldest intent that was started and not yet read; null means nothing else was
     * started.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Gives the drawable resource the connect button's background was created from.
     */
    private int buttonLook() {
        return shadowOf(main.findViewById(R.id.btn_goto).getBackground()).getCreatedFromResId();
    }

    /**
     * Dialogs that were shown can stay in Robolectric's list after they close, so only one still
     * showing is returned, or null.
     */
    private Dialog wifiDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void agreementGatesTheButton() {
        main.findViewById(R.id.btn_goto).performClick();
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        assertNull(wifiDialog());
        // With the box unticked, the click shows only a toast: no dialog and no started activity.
        assertNull(next());
    }

    @Test
    public void offTheCameraWifiTheDialogOffersSettings() {
        ((CheckBox) main.findViewById(R.id.iv_agreement_check)).setChecked(true);
        main.findViewById(R.id.btn_goto).performClick();
        Dialog d = wifiDialog();
        assertEquals("请先连接设备的Wi-Fi，是否前往Wi-Fi设置？", ((TextView) d.findViewById(R.id.tv_loading)).getText().toString());
        d.findViewById(R.id.btn_confirm).performClick();
        // Confirm is expected to start the system Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        // Idling runs any dismissal posted to the main looper before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());

        // Both cancel and the close icon are tried, and each time the same dialog object is
        // expected to open again.
        for (int close : new int[]{R.id.btn_cancel, R.id.iv_delete}) {
            main.findViewById(R.id.btn_goto).performClick();
            assertTrue(d.isShowing());
            d.findViewById(close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(d.isShowing());
        }
        assertNull(next());
    }

    @Test
    public void onTheCameraWifiTheLiveViewOpensAtTheIpSetting() {
        Phone.setWifi("WF01_CAMERA", -55);
        ((CheckBox) main.findViewById(R.id.iv_agreement_check)).setChecked(true);
        main.findViewById(R.id.btn_goto).performClick();
        Intent live = next();
        assertEquals(PlayRealTimeActivity.class.getName(), live.getComponent().getClassName());
        // The live view is expected to get this exact address in its url extra.
        assertEquals("rtsp://127.0.0.1:554/stream_audio/h264", live.getStringExtra("url"));
    }

    @Test
    public void buttonLookFollowsTheWifiOnCallbacks() {
        assertEquals(R.drawable.unconnect_btn, buttonLook());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first network callback the app registered is called by hand with a null network, so
        // the button's look comes from the Wi-Fi name set just before each call.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Phone.setWifi("xwmt_2", -55);
        callback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.connect_btn, buttonLook());
        Phone.setWifi("<unknown ssid>", -55);
        callback.onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.unconnect_btn, buttonLook());
    }

    @Test
    public void ssidRule() {
        // The first fragment of the main activity is the device fragment whose rule is under test.
        DeviceFragment device = (DeviceFragment) ((com.brinovio.epdriver.activity.MainActivity) main).mFragments.get(0);
        // By these cases, spaces around the name and letter case don't matter, a match has to sit
        // at the start of the name, and WF0 is not enough.
        String[] yes = {"WF01", " wf01_abc ", "XWMT-9"};
        String[] no = {"", "HOME", "MYWF01", "<unknown ssid>", "WF0"};
        for (String ssid : yes) {
            Phone.setWifi(ssid, -55);
            assertTrue(ssid, device.isConnected());
        }
        for (String ssid : no) {
            Phone.setWifi(ssid, -55);
            assertFalse(ssid, device.isConnected());
        }
    }

    @Test
    public void agreementLinksOpenTheirPages() throws Exception {
        String[][] links = {{"用户协议", "file:///android_asset/privacy_agreement.html"},
                {"隐私政策", "https://www.vendor.example/yinsizhengce"}};
        int[] ids = {R.id.iv_agreement, R.id.iv_agreement2};
        // Each link has to open the agreement activity with its own title and load its own URL in
        // the web view.
        for (int i = 0; i < 2; i++) {
            main.findViewById(ids[i]).performClick();
            Activity page = Phone.openNext().get();
            assertTrue(page instanceof UserAgreementActivity);
            assertEquals(links[i][0], ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(links[i][1], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }
}
