/*
 * Robolectric tests open the live-view activity from the main activity, stop its player at once,
 * and check that the colour tools, gesture zoom, control-bar timer, lock button and panorama modes
 * reach the VR360View's show config or gesture state. Setup keeps the view, its GL shadow and the
 * private show config, which is read by reflection, and waits for a first frame. Each test changes
 * controls and then waits for two more frames before it reads the config, so the asserts see state
 * the renderer has drawn with. Teardown destroys the live activity before the main one.
 */
package com.brinovio.epdriver.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.brinovio.epdriver.R;
import com.vr360.VR360View;
import com.vr360.rendermode.utils.GestureParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import phone.GLSurfaceViewShadow;
import phone.Phone;

/** Job 8 and the panorama modes on the live view, with nothing streaming. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PictureToolsTest {
    /**
     * Both controllers are kept so close() can tear them down, newest first.
     */
    private ActivityController<? extends Activity> main;
    private ActivityController<? extends Activity> live;
    private PlayRealTimeActivity a;
    private VR360View view;
    private GLSurfaceViewShadow gl;
    /**
     * Read once in setup and then read again and again without fetching it anew, so the tests
     * assume the view keeps this same object for its whole life.
     */
    private VR360View.ShowConfig config;

    @Before
    public void open() throws Exception {
        Phone.start(Phone.CAMERA_SSID, -55);
        main = Phone.launch();
        PlayRealTimeActivity.start(main.get(), "rtsp://127.0.0.1:9/stream_audio/h264");
        live = Phone.openNext();
        a = (PlayRealTimeActivity) live.get();
        // Stopping the player before any frame comes leaves the config to change only through the
        // controls and the calls made here.
        a.simplePlayer.stop();
        view = a.findViewById(R.id.sv_video);
        gl = Shadow.extract(view);
        config = ReflectionHelpers.getField(view, "mShowConfig");
        // If no frame is drawn within 5 s the setup fails, so every test starts on a surface that
        // already draws.
        assertTrue(gl.awaitFrames(1, 5000));
    }

    @After
    public void close() {
        live.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * Waits up to 5000 ms for two frames rather than one, so that at least one whole frame should
     * be drawn after the change that came before.
     */
    private void frames() throws InterruptedException {
        assertTrue(gl.awaitFrames(2, 5000));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Builds a fresh single-pointer event whose down time and event time are both the current
     * uptime.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The finger goes down at (100, 100), moves five times by +20 x and +10 y, which ends at (200,
     * 150), and lifts there.
     */
    private void drag() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, 100 + i * 20, 100 + i * 10);
        }
        touch(MotionEvent.ACTION_UP, 200, 150);
    }

    /** Two fingers about (x, y) that spread from 200 to 400 pixels apart; the zoom starts at 250. */
    private void pinch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The first pointer keeps the default id 0 and the second is given id 1.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // Pointer index 1 is shifted into the pointer-down and pointer-up actions, so both refer
        // to the second finger.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        // Each finger sits this far from x, so the spread is twice the value: 200, 200, 250, 300,
        // 350, 400, 400. The last move over the first move is 400 / 250 = 1.6, which is the factor
        // the panorama test expects.
        float[] halves = {100, 100, 125, 150, 175, 200, 200};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x - halves[i];
            at[1].x = x + halves[i];
            // Both fingers share the line through y, so the spread is purely horizontal.
            at[0].y = at[1].y = y;
            // Only the first event carries one pointer. Events are 20 ms apart, with precision 1
            // on both axes and zero for meta state, buttons, device, edge flags, source and flags.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, actions[i], i == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void toolsReachTheNextFrame() throws Exception {
        // Opens the colour panel; the next line checks that it shows.
        click(R.id.btn_setting);
        assertTrue(a.findViewById(R.id.rl_adjustcolor).isShown());
        ((SeekBar) a.findViewById(R.id.sb_luminance)).setProgress(80);
        ((SeekBar) a.findViewById(R.id.sb_contrast)).setProgress(100);
        ((SeekBar) a.findViewById(R.id.sb_exposure)).setProgress(0);
        ((SeekBar) a.findViewById(R.id.sb_sharpen)).setProgress(75);
        ((CheckBox) a.findViewById(R.id.cb_luminance_hist)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.cb_center_mark)).setChecked(true);
        // The line-frame box is clicked twice, and the check below expects lineframe_mark to be
        // 0.7 afterwards.
        click(R.id.cb_lineframe_mark);
        click(R.id.cb_lineframe_mark);
        // One click each on pseudo colour, single colour and the 3D LUT; they are expected to give
        // mode 2, GRAY and a LUT texture.
        click(R.id.cb_pseudo_color);
        click(R.id.cb_single_color);
        click(R.id.cb_lut_3d);
        frames();
        // The expected values are what the slider settings above become in the config: luminance
        // 80 gives 0.3, contrast 100 gives 1.5, exposure 0 gives -1 and sharpen 75 gives 0.5.
        assertEquals(0.3f, config.brightness, 1e-6);
        assertEquals(1.5f, config.contrast, 1e-6);
        assertEquals(-1f, config.exposure, 1e-6);
        assertEquals(0.5f, config.sharpen, 1e-6);
        assertTrue(config.show_histogram);
        assertTrue(config.center_mark);
        // The centre-mark texture id is remembered so the end of the test can check that it is not
        // uploaded again.
        int mark = config.centermark_textureid;
        assertTrue(mark >= 0);
        assertEquals(0.7f, config.lineframe_mark, 1e-6);
        assertEquals(2, config.pseudo_color_mode);
        assertEquals(VR360View.SHOWMODE.GRAY, config.showmode);
        assertTrue(config.lut_textureid >= 0);

        click(R.id.cb_rgb_color);
        // Three more LUT clicks make four in all, and the assert below expects that to land on the
        // entry with lut_textureid -1.
        click(R.id.cb_lut_3d);
        click(R.id.cb_lut_3d);
        click(R.id.cb_lut_3d);
        // Values outside the range are passed straight to the view; the asserts expect 3 to become
        // 1 for brightness and -9 to become -4 for sharpen.
        view.adjustColor(VR360View.ADJUSTMODE.BRIGHTNESS, 3f);
        view.adjustColor(VR360View.ADJUSTMODE.SHARPEN, -9f);
        frames();
        assertEquals(VR360View.SHOWMODE.R, config.showmode);
        assertEquals("back to the neutral entry turns the LUT off", -1, config.lut_textureid);
        assertEquals(1f, config.brightness, 0);
        assertEquals(-4f, config.sharpen, 0);
        assertEquals("the centre mark is uploaded once", mark, config.centermark_textureid);
    }

    @Test
    public void gestureZoomOnlyWhileTheBoxIsTicked() throws Exception {
        // A copy of the matrix before any gesture, used as the reference for the unzoomed state.
        float[] still = config.MVPMatrix.clone();
        drag();
        frames();
        // The delta is zero, so the drag must leave the matrix exactly unchanged while the box is
        // unticked.
        assertArrayEquals(still, config.MVPMatrix, 0);

        ((CheckBox) a.findViewById(R.id.cb_gesture)).setChecked(true);
        // Frames are drawn after ticking the box and before the drag.
        frames();
        drag();
        frames();
        assertFalse(java.util.Arrays.equals(still, config.MVPMatrix));

        // Two taps 100 ms apart at the same point, each held down for 30 ms.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 100 + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        frames();
        // The matrix is compared to the first copy with a 1e-6 tolerance, not exactly.
        assertArrayEquals("a double tap resets the zoom", still, config.MVPMatrix, 1e-6f);
    }

    @Test
    public void tapTogglesTheBarWhichHidesAfterFiveSeconds() {
        View bar = a.findViewById(R.id.ll_play_control);
        assertTrue(bar.isShown());
        // The first tap is expected to hide the bar and the second to show it again.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertFalse(bar.isShown());
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertTrue(bar.isShown());
        click(R.id.btn_more);
        // The bar is still shown at 4900 ms and gone at 5100 ms, which places the hide delay
        // between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(bar.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(bar.isShown());
    }

    @Test
    public void lockDisablesEveryControl() {
        // The panel is opened first so the test can check that locking also hides it.
        click(R.id.btn_setting);
        click(R.id.btn_lock);
        int[] controls = {R.id.btn_back, R.id.btn_more, R.id.btn_record, R.id.btn_camera, R.id.btn_setting,
                R.id.cb_luminance_hist, R.id.cb_center_mark, R.id.cb_gesture, R.id.cb_lineframe_mark,
                R.id.cb_pseudo_color, R.id.cb_single_color, R.id.cb_rgb_color};
        for (int id : controls) {
            // The resource entry name is the failure message, so a failing assert names the
            // control.
            assertFalse(a.getResources().getResourceEntryName(id), a.findViewById(id).isEnabled());
        }
        assertFalse(a.findViewById(R.id.rl_adjustcolor).isShown());
        // While locked, the lock button's background is expected to come from the btn_lock
        // drawable.
        assertEquals(R.drawable.btn_lock, shadowOf(a.findViewById(R.id.btn_lock).getBackground()).getCreatedFromResId());
        click(R.id.btn_lock);
        for (int id : controls) {
            assertTrue(a.findViewById(id).isEnabled());
        }
    }

    @Test
    public void panoramaModesDrawAndTakeGestures() throws Exception {
        // Fisheye parameters are set before any panorama mode is chosen.
        view.setFisheyeParams(1280, 720, 640, 360, 360, new float[]{1f, 0.1f});
        for (VR360View.MODETYPE mode : new VR360View.MODETYPE[]{VR360View.MODETYPE.HEMISPHERE,
                VR360View.MODETYPE.CYLINDER, VR360View.MODETYPE.BINARY_SREEN, VR360View.MODETYPE.FOUR_SREEN}) {
            view.changeMode(mode);
            frames();
            // Each mode has to draw two frames and leave no GL error.
            assertNull(mode + " drew without error", gl.getError());
        }
        Map<VR360View.MODETYPE, Object> modes = ReflectionHelpers.getField(view, "mModelist");
        // The four-screen mode's gesture params are read as a live array, so later reads see
        // updates without fetching the array again.
        GestureParams[] quarters = ReflectionHelpers.getField(modes.get(VR360View.MODETYPE.FOUR_SREEN), "mGestureParams");
        view.setAutoMotion(false);
        frames();
        // Entry 3 is watched for auto motion: it must not change across frames while auto motion
        // is off and must change once it is on.
        float spin = quarters[3].mDeltaX;
        frames();
        assertEquals("auto motion off", spin, quarters[3].mDeltaX, 0);
        view.setAutoMotion(true);
        frames();
        assertTrue("auto motion on", quarters[3].mDeltaX != spin);

        // Auto motion is turned off again so that a change to entry 0 can come only from the drag.
        view.setAutoMotion(false);
        float before = quarters[0].mDeltaX;
        drag();
        // Checked without waiting for frames, so the test expects the touch handling itself to
        // update the params.
        assertTrue("a drag turns the top left view", quarters[0].mDeltaX != before);
        float zoom = quarters[0].mScale;
        // The pinch is centred on the point a quarter of the way across and down the view, inside
        // the top-left view, where the spread grows by 400 / 250.
        pinch(view.getWidth() / 4f, view.getHeight() / 4f);
        assertEquals("a pinch zooms the top left view by its spread", zoom * 1.6f, quarters[0].mScale, 1e-3f);
        assertNull(gl.getError());
    }
}
