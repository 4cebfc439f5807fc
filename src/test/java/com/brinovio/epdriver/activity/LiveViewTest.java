/*
 * Runs the live-view activities against the Camera server, which is started once for the class.
 * The tests check the connecting dialog, frames reaching the 360 renderer, photos and MP4
 * recordings in the cache folders, the timeout and disconnect dialogs, the Wi-Fi icon, and the
 * older live view. Each test opens the main activity, starts a player from it, and records both
 * controllers so close() can tear them down. Helpers find the one showing dialog, the newest file
 * in a folder, and stream facts read with ffprobe.
 */
package com.brinovio.epdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.MyConfiguration;
import com.vr360.VR360View;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import phone.Camera;
import phone.Phone;

/** The live views against the camera stand-in: connect, photo, recording, timeout, disconnect. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    /**
     * Controllers of every activity the current test opened, destroyed in close() so no activity
     * carries over to the next test.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @BeforeClass
    public static void camera() throws Exception {
        // One camera serves every test in the class, so a test that stops it has to start it
        // again.
        Camera.start();
    }

    @AfterClass
    public static void noCamera() throws Exception {
        Camera.stop();
    }

    @Before
    public void phone() {
        Phone.start(Phone.CAMERA_SSID, -55);
    }

    @After
    public void close() {
        for (ActivityController<? extends Activity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Opens the main activity, has it start the live view for url, then returns the activity that
     * start launched.
     */
    private PlayRealTimeActivity live(String url) throws Exception {
        ActivityController<? extends Activity> main = Phone.launch();
        opened.add(main);
        PlayRealTimeActivity.start(main.get(), url);
        ActivityController<? extends Activity> c = Phone.openNext();
        opened.add(c);
        return (PlayRealTimeActivity) c.get();
    }

    /**
     * Returns the single showing dialog, or null if there is none; a second showing dialog fails
     * the test. The d != found check lets the same dialog appear twice in the shown list without
     * counting as two.
     */
    static Dialog shown() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d != found) {
                assertEquals("one dialog at a time", null, found);
                found = d;
            }
        }
        return found;
    }

    static String text(Dialog d) {
        return ((TextView) d.findViewById(R.id.tv_loading)).getText().toString();
    }

    /**
     * Picks the file with the given ending that was modified last. A missing folder gives an empty
     * array and so null, and on equal times the later file in the listing wins.
     */
    static File newest(String dir, String ending) {
        File found = null;
        File[] files = new File(dir).listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith(ending) && (found == null || f.lastModified() >= found.lastModified())) {
                found = f;
            }
        }
        return found;
    }

    /**
     * Runs ffprobe on the first video stream and joins its output lines with spaces, so width and
     * height come back as "640 480" and a duration as one number.
     */
    static String probe(File f, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "default=nw=1:nk=1", f.getPath()).start();
        StringBuilder out = new StringBuilder();
        // Output is read to the end before waitFor, so the process cannot stall on a full pipe.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append(' ');
            }
        }
        p.waitFor();
        return out.toString().trim();
    }

    /**
     * Counts as connected only when the flag is set and no dialog shows, within 15 s.
     */
    private static boolean connected(PlayBaseActivity a) throws Exception {
        return Phone.runUntil(() -> a.mConnected && shown() == null, 15000);
    }

    @Test
    public void connectsAndFramesReachTheRenderer() throws Exception {
        PlayRealTimeActivity a = live(Camera.URL);
        // Right after opening, the connecting dialog is the only one showing.
        assertEquals("正在连接设备…", text(shown()));
        assertTrue(connected(a));
        VR360View view = a.findViewById(R.id.sv_video);
        // The renderer's updateSurface flag and the show config are read by reflection to confirm
        // a frame arrived and the stream size was taken as 640x480.
        Object renderer = ReflectionHelpers.getField(view, "mRenderer");
        assertTrue("a decoded frame reached the SurfaceTexture",
                Phone.runUntil(() -> ReflectionHelpers.<Boolean>getField(renderer, "updateSurface"), 5000));
        VR360View.ShowConfig config = ReflectionHelpers.getField(view, "mShowConfig");
        assertEquals(640, config.video_width);
        assertEquals(480, config.video_height);
    }

    @Test
    public void photoIsAJpegOfTheStreamSize() throws Exception {
        PlayRealTimeActivity a = live(Camera.URL);
        assertTrue(connected(a));
        a.findViewById(R.id.btn_camera).performClick();
        // String.valueOf turns a missing toast into "null" instead of throwing, so the poll simply
        // keeps waiting.
        assertTrue(Phone.runUntil(() -> "拍照成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(newest(MyConfiguration.PATH_CACHE_IMAGE, ".jpg").getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(640, o.outWidth);
        assertEquals(480, o.outHeight);
    }

    @Test
    public void recordingIsAnMp4OfTheStream() throws Exception {
        PlayRealTimeActivity a = live(Camera.URL);
        assertTrue(connected(a));
        TextView counter = a.findViewById(R.id.tv_record_time);
        a.findViewById(R.id.btn_record).performClick();
        // The counter is shown only while recording; reaching 00:02 means about two seconds were
        // captured.
        assertTrue(counter.isShown());
        assertTrue(Phone.runUntil(() -> counter.getText().toString().equals("00:02"), 6000));
        a.findViewById(R.id.btn_record).performClick();
        assertTrue(Phone.runUntil(() -> "录像已保存".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertFalse(counter.isShown());
        File mp4 = newest(MyConfiguration.PATH_CACHE_VIDEO, ".mp4");
        assertEquals("640 480", probe(mp4, "stream=width,height"));
        double seconds = Double.parseDouble(probe(mp4, "format=duration"));
        // The 1.5 to 4 s window allows for start and stop delays around the two counted seconds.
        assertTrue(seconds + " s", seconds > 1.5 && seconds < 4);
    }

    /**
     * Sets free space to freeBlocks, then starts and stops a recording at once so nothing is
     * captured, and returns the text of the dialog that follows.
     */
    private String emptyRecording(int freeBlocks) throws Exception {
        PlayRealTimeActivity a = live(Camera.URL);
        assertTrue(connected(a));
        Phone.setFreeBlocks(freeBlocks);
        a.findViewById(R.id.btn_record).performClick();
        a.findViewById(R.id.btn_record).performClick();
        assertTrue(Phone.runUntil(() -> shown() != null, 5000));
        return text(shown());
    }

    @Test
    public void recordingThatGotNothingFails() throws Exception {
        // With the default free blocks the dialog gives the plain failure message.
        assertEquals("录像失败", emptyRecording(Phone.FREE_BLOCKS));
    }

    @Test
    public void recordingThatGotNothingWithoutSpaceSaysSo() throws Exception {
        // With only 100 free blocks the failure message adds the lack-of-space reason.
        assertEquals("录像失败，存储空间不足", emptyRecording(100));
    }

    @Test
    public void noCameraTimesOutAndCancelLeaves() throws Exception {
        // No camera serves this URL, so the player has to report a timeout within 5 s.
        PlayRealTimeActivity a = live("rtsp://127.0.0.1:9/stream_audio/h264");
        assertTrue(Phone.runUntil(() -> shown() != null && text(shown()).equals("连接超时"), 5000));
        // The dialog's close icon cancels and finishes the activity; Phone.run lets the finish be
        // processed.
        shown().findViewById(R.id.iv_delete).performClick();
        Phone.run(50);
        assertTrue(a.isFinishing());
    }

    @Test
    public void cameraGoingAwayShowsDisconnectAndKeepsTheRecording() throws Exception {
        PlayRealTimeActivity a = live(Camera.URL);
        assertTrue(connected(a));
        TextView counter = a.findViewById(R.id.tv_record_time);
        a.findViewById(R.id.btn_record).performClick();
        assertTrue(Phone.runUntil(() -> counter.getText().toString().equals("00:01"), 6000));
        // Stopping the camera mid-recording must bring up the disconnected dialog; the finally
        // restarts the camera for later tests even if the wait fails.
        Camera.stop();
        try {
            assertTrue(Phone.runUntil(() -> shown() != null && text(shown()).equals("设备已断开连接"), 8000));
        } finally {
            Camera.start();
        }
        // The recording cut short by the disconnect must still be a readable MP4 longer than half
        // a second.
        double seconds = Double.parseDouble(probe(newest(MyConfiguration.PATH_CACHE_VIDEO, ".mp4"), "format=duration"));
        assertTrue(seconds + " s", seconds > 0.5);
    }

    @Test
    public void wifiIconFollowsTheSignalAndLosingTheNetworkReconnects() throws Exception {
        // The signal is set before launch so the first icon reflects it: -100 shows wifi1, and
        // after -55 plus an RSSI broadcast the icon becomes wifi4.
        Phone.setWifi(Phone.CAMERA_SSID, -100);
        PlayRealTimeActivity a = live(Camera.URL);
        ImageView wifi = a.findViewById(R.id.iv_wifi);
        assertEquals(R.drawable.wifi1, shadowOf(wifi.getBackground()).getCreatedFromResId());
        Phone.setWifi(Phone.CAMERA_SSID, -55);
        a.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        Phone.run(100);
        assertEquals(R.drawable.wifi4, shadowOf(wifi.getBackground()).getCreatedFromResId());

        assertTrue(connected(a));
        // Losing the network while joined to another SSID sends the view back to the connecting
        // dialog.
        Phone.setWifi("HOME", -55);
        a.networkCallback.onLost(null);
        assertEquals("正在连接设备…", text(shown()));
    }

    @Test
    public void exactlyOneDialogForEachState() throws Exception {
        PlayRealTimeActivity a = live("rtsp://127.0.0.1:9/stream_audio/h264");
        // The player ends with its own timeout first, so no late callback of it changes the state.
        assertTrue(Phone.runUntil(() -> shown() != null && text(shown()).equals("连接超时"), 5000));
        // Each forced state replaces the previous dialog with exactly one new one and leaves
        // mConnected false; Connected removes every dialog and sets the flag.
        String[] texts = {"连接超时", "设备已断开连接", "正在连接设备…"};
        PlayBaseActivity.ConnStatus[] states = {PlayBaseActivity.ConnStatus.TimeOut, PlayBaseActivity.ConnStatus.Disconnect,
                PlayBaseActivity.ConnStatus.Connecting};
        for (int i = 0; i < states.length; i++) {
            a.changeConnectStatus(states[i]);
            assertEquals(texts[i], text(shown()));
            assertFalse(a.mConnected);
        }
        a.changeConnectStatus(PlayBaseActivity.ConnStatus.Connected);
        assertEquals(null, shown());
        assertTrue(a.mConnected);
    }

    @Test
    public void oldLiveViewTakesPhotosAndRecords() throws Exception {
        ActivityController<? extends Activity> main = Phone.launch();
        opened.add(main);
        PlayRealTimeOldActivity.start(main.get(), Camera.URL);
        ActivityController<? extends Activity> c = Phone.openNext();
        opened.add(c);
        PlayRealTimeOldActivity a = (PlayRealTimeOldActivity) c.get();
        // The older live view uses the stream URL as its title and closes its wait dialog on the
        // first packet.
        assertEquals(Camera.URL, ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertTrue("the first packet closes the wait", Phone.runUntil(() -> shown() == null, 10000));
        VR360View.ShowConfig config = ReflectionHelpers.getField(a.findViewById(R.id.sv_video), "mShowConfig");
        // The histogram is on by default, and the G radio button switches the show mode to G.
        assertTrue(config.show_histogram);
        a.findViewById(R.id.rb_g).performClick();
        assertEquals(VR360View.SHOWMODE.G, config.showmode);

        // A photo brings up a thumbnail; tapping it opens the old local player with the newest
        // JPEG path as its url extra.
        a.findViewById(R.id.btn_photo).performClick();
        ImageView thumb = a.findViewById(R.id.iv_photo);
        assertTrue(Phone.runUntil(thumb::isShown, 5000));
        thumb.performClick();
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayLocalOldActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(newest(MyConfiguration.PATH_CACHE_IMAGE, ".jpg").getPath(), player.getStringExtra("url"));

        TextView counter = a.findViewById(R.id.tv_rec_time);
        a.findViewById(R.id.btn_record).performClick();
        // Recording shows a start toast and a prefixed counter, and the record dot blinks, so it
        // is seen hidden within a second.
        assertEquals("开始录制", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.runUntil(() -> counter.getText().toString().equals("正在录像: 00:02"), 6000));
        assertTrue("the dot blinks", Phone.runUntil(() -> !a.findViewById(R.id.iv_rec).isShown(), 1000));
        a.findViewById(R.id.btn_record).performClick();
        assertTrue(Phone.runUntil(() -> "结束录制".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertFalse(counter.isShown());
        assertEquals("640 480", probe(newest(MyConfiguration.PATH_CACHE_VIDEO, ".mp4"), "stream=width,height"));

        // In landscape the normal title bar hides and the full-screen one shows, while the photo
        // and record buttons must stay inside the window.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(a.getResources().getConfiguration());
        assertFalse(a.findViewById(R.id.rl_title).isShown());
        assertTrue(a.findViewById(R.id.rl_title_fullsreen).isShown());
        assertTrue(Phone.withinWindow(a.findViewById(R.id.btn_photo)));
        assertTrue(Phone.withinWindow(a.findViewById(R.id.btn_record)));
    }
}
