/*
 * Drives the app through Robolectric the way a user would. Each test starts the simulated phone on
 * the camera network, launches the main activity, and runs the main looper until idle; it then
 * clicks views, sends keys, or inspects dialogs and toasts. The tests cover the cache folders, the
 * permission request and the three tabs made at launch, the two-press exit rule, and the Mine
 * tab's version, language rows and dialogs. The last test covers the background worker thread and
 * the current-activity registry.
 */
package com.brinovio.epdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinovio.epdriver.basic.ActivityHolder;
import com.brinovio.epdriver.basic.ExtendHandler;
import com.brinovio.epdriver.basic.MyConfiguration;
import com.brinovio.epdriver.util.AppHelper2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import phone.Phone;

/** Launch, exit and the Mine tab, started as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppTest {
    /**
     * The activity launched by start() for the current test; view() looks up ids in it.
     */
    private Activity main;

    @Before
    public void start() throws Exception {
        // Set before launch so the started app sees the camera network from its first screen.
        Phone.start(Phone.CAMERA_SSID, -55);
        main = Phone.launch().get();
        // Runs the work the activity posted while it was created, so tabs and pages are in place
        // before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    @Test
    public void launchMakesFoldersAndShowsThreeTabs() {
        // Each cache folder named in MyConfiguration must already be a directory once launch is
        // done.
        for (String dir : new String[]{MyConfiguration.PATH_CACHE_IMAGE, MyConfiguration.PATH_CACHE_VIDEO,
                MyConfiguration.PATH_CACHE_CRASHLOG, MyConfiguration.PATH_CACHE_CACHE}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        // Launch starts the platform's permission request activity, and the request code the app
        // passed is checked as given.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(9527, shadowOf(main).getLastRequestedPermission().requestCode);
        // The device tab is selected first, so its go button is on screen.
        assertEquals("设备", ((TextView) view(R.id.rb_device)).getText().toString());
        assertTrue(view(R.id.btn_goto).isShown());

        // Switching tabs swaps the visible page; idling the looper runs the posted work of the
        // switch before visibility is read.
        view(R.id.rb_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.tv_select).isShown());
        assertFalse(view(R.id.btn_goto).isShown());

        view(R.id.rb_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.tv_version).isShown());
        assertFalse(view(R.id.tv_select).isShown());
    }

    @Test
    public void backTwiceEndsTheProcess() {
        // The first back press only shows the press-again toast and leaves the process alive; the
        // second one kills it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void anotherKeyBetweenBacksStartsOver() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A different key between the two backs resets the count, so the last back counts as a
        // first press again.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void mineTabShowsVersionLanguageRowAndDialogs() {
        view(R.id.rb_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("V1.0.8", ((TextView) view(R.id.tv_version)).getText().toString());

        // The follow-system language row and its divider line stay hidden until the language
        // settings box is ticked.
        assertFalse(view(R.id.cb_language_with_system).isShown());
        ((CheckBox) view(R.id.cb_language_settings)).setChecked(true);
        assertTrue(view(R.id.cb_language_with_system).isShown());
        assertTrue(view(R.id.cb_language_with_system_line).isShown());

        // Firmware upgrade opens a dialog whose tv_loading text says the device does not support
        // the upgrade.
        view(R.id.tv_firmware_upgrade).performClick();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertNotNull(upgrade);
        assertTrue(upgrade.isShowing());
        assertEquals("当前设备不支持固件升级", ((TextView) upgrade.findViewById(R.id.tv_loading)).getText().toString());

        // Opening contact closes the upgrade dialog. The loop keeps the last dialog still showing,
        // which must be the contact one with the phone-number text.
        view(R.id.tv_contast_us).performClick();
        assertFalse(upgrade.isShowing());
        Dialog contact = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                contact = d;
            }
        }
        assertNotNull(contact);
        assertTrue(((TextView) contact.findViewById(R.id.tv_loading)).getText().toString().startsWith("联系电话"));
    }

    @Test
    public void workerThreadAndActivityRegistryServeTheirCallers() throws Exception {
        String[] thread = new String[1];
        // The task records the name of the thread it runs on; the worker thread must be named
        // after the ExtendHandler class.
        new ExtendHandler().postRunOnWorkThread(() -> thread[0] = Thread.currentThread().getName());
        // The task runs asynchronously, so the test polls for up to 2000 ms until the name is set.
        assertTrue(Phone.runUntil(() -> thread[0] != null, 2000));
        assertEquals(ExtendHandler.class.getName(), thread[0]);

        // The agreement icon opens another activity, which the registry must report as the current
        // one.
        view(R.id.iv_agreement).performClick();
        Activity page = Phone.openNext().get();
        assertSame(page, ActivityHolder.currentActivity());
        // Going to the main activity finishes the page on top but leaves the existing main
        // activity running.
        AppHelper2.gotoMainActivity(page);
        assertTrue(page.isFinishing());
        assertFalse(main.isFinishing());
    }
}
