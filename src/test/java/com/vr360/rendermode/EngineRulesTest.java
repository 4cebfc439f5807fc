/*
 * Tests build render pieces directly and check the rules they rest on: MatrixManager's pan and
 * zoom mapping, the MVP matrix that keeps the video's ratio, a fling in the hemisphere mode, the
 * cylinder mesh and its reset, the mode a VR360View draws when it was chosen before it had a
 * surface, and the histogram scaling. Most call mode methods by hand and read private fields by
 * reflection, and only the mode-choice test needs an activity and real frames.
 */
package com.vr360.rendermode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.Matrix;
import android.os.Looper;

import com.vr360.VR360View;
import com.vr360.rendermode.utils.MatrixManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.time.Duration;

import phone.GLSurfaceViewShadow;

/**
 * The pan and zoom matrix, the kept ratio, the panorama modes' motion and the histogram binning
 * the picture engine rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    /**
     * Multiplies (x, y, 0, 1) by the transform and keeps x and y.
     */
    private static float[] map(MatrixManager m, float x, float y) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, m.getTransformMatrix(), 0, new float[]{x, y, 0, 1}, 0);
        return new float[]{out[0], out[1]};
    }

    @Test
    public void panAndZoomFollowTheFingers() {
        MatrixManager m = new MatrixManager(200, 100);
        // In a 200x100 view, 50 px gives 2 * 50 / 200 = 0.5 across, and 25 px down gives -2 * 25 /
        // 100 = -0.5, so the origin maps to (0.5, -0.5).
        m.translate(50, 25);
        assertArrayEquals("right and down by a quarter of the view", new float[]{0.5f, -0.5f}, map(m, 0, 0), 1e-6f);

        m.reset();
        // Pixel (150, 25) is (0.5, 0.5) in these coordinates; a scale of 2 about it keeps it fixed
        // and sends the origin to 0.5 + 2 * (0 - 0.5) = -0.5 on both axes.
        m.scale(2, 2, 150, 25);
        assertArrayEquals("the focus stays put", new float[]{0.5f, 0.5f}, map(m, 0.5f, 0.5f), 1e-6f);
        assertArrayEquals(new float[]{-0.5f, -0.5f}, map(m, 0, 0), 1e-6f);

        m.reset();
        // After reset the transform has to map points exactly to themselves.
        assertArrayEquals(new float[]{0.3f, -0.7f}, map(m, 0.3f, -0.7f), 0);
    }

    @Test
    public void keptRatioShowsTheVideoUndistorted() {
        VideoRenderMode mode = new VideoRenderMode(RuntimeEnvironment.getApplication());
        VR360View.ShowConfig config = new VR360View.ShowConfig();
        config.texIds = new int[]{1};
        // Each case is video width, video height, view width, view height: 4:3 in a wide view and
        // 16:9 in a tall one.
        int[][] cases = {{640, 480, 1600, 900}, {1920, 1080, 1080, 1920}};
        for (int[] c : cases) {
            config.video_width = c[0];
            config.video_height = c[1];
            config.view_width = c[2];
            config.view_height = c[3];
            mode.onDraw(config);
            float[] corner = new float[4];
            Matrix.multiplyMV(corner, 0, config.MVPMatrix, 0, new float[]{1, 1, 0, 1}, 0);
            // The mapped corner times the view size gives the shown half-width and half-height,
            // and their ratio has to equal the video's, about 1.333 and 1.778.
            float shownRatio = corner[0] * c[2] / (corner[1] * c[3]);
            assertEquals((float) c[0] / c[1], shownRatio, 1e-3f);
        }
    }

    @Test
    public void aSecondFlingStartsFromItsOwnStart() {
        HemisphereMode mode = new HemisphereMode(RuntimeEnvironment.getApplication());
        mode.width = 1000;
        mode.height = 500;
        float[] firstFrame = new float[2];
        for (int fling = 0; fling < 2; fling++) {
            // A fling of -3000 on x only, with the mode's size set as 1000x500.
            mode.onFling(-3000, 0, 0, 0);
            float phi = mode.mPhi;
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            mode.computeScroll();
            // The change in mPhi over the first 16 ms is kept for each fling.
            firstFrame[fling] = mode.mPhi - phi;
            // Five seconds on, the first fling is expected to have ended, so the second starts
            // fresh.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            mode.computeScroll();
            mode.computeScroll(); // ended: auto motion turns on
        }
        // The second fling's first step has to match the first's within 1e-4.
        assertEquals(firstFrame[0], firstFrame[1], 1e-4f);
    }

    @Test
    public void cylinderIsRoundFromTheStartAndResetUnrollsIt() {
        CylinderMode mode = new CylinderMode(RuntimeEnvironment.getApplication());
        FloatBuffer mesh = ReflectionHelpers.getField(mode.mCylinder, "mVertexBuffer");
        float depth = 0;
        // Every third float, from index 2 on, is a z value; the largest depth has to be about 0.75
        // before any gesture.
        for (int i = 2; i < mesh.limit(); i += 3) {
            depth = Math.max(depth, Math.abs(mesh.get(i)));
        }
        assertEquals(0.75f, depth, 0.01f);

        mode.width = 1000;
        mode.height = 500;
        mode.onScroll(0, 100, 0, 0);
        mode.onScroll(100, 0, 0, 0);
        // After a vertical and a horizontal scroll, reset has to bring the ratio back to 1 and
        // both deltas to 0.
        mode.reset();
        assertEquals(1, mode.mCylinder.ratio, 0);
        assertEquals(0f, ReflectionHelpers.<Float>getField(mode.mCylinder, "mDeltaX"), 0);
        assertEquals(0f, ReflectionHelpers.<Float>getField(mode.mPlane, "mDeltaX"), 0);
    }

    @Test
    public void aModeChosenBeforeTheSurfaceIsTheOneDrawn() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        VR360View view = new VR360View(host.get());
        // The mode is chosen before the view is attached to a window.
        view.changeMode(VR360View.MODETYPE.CYLINDER);
        host.get().setContentView(view);
        GLSurfaceViewShadow gl = Shadow.extract(view);
        // Idling lets the attach happen before frames are awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gl.awaitFrames(2, 5000));
        // The mode that draws has to be the cylinder chosen earlier.
        assertTrue(ReflectionHelpers.getField(view, "mCurrentMode") instanceof CylinderMode);
        host.destroy();
    }

    @Test
    public void histogramCountsGraysScaledToTheTallestBin() {
        VideoRenderMode mode = new VideoRenderMode(RuntimeEnvironment.getApplication());
        VR360View.ShowConfig config = new VR360View.ShowConfig();
        config.view_width = 400;
        config.view_height = 300;
        config.video_width = 8;
        config.video_height = 8;
        config.texIds = new int[]{1};
        config.show_histogram = true;
        // Full white and mid-grey as unsigned bytes.
        byte w = (byte) 255;
        byte g = (byte) 128;
        mode.testRGBData = new byte[]{w, w, w, w, g, g, g, w, w, w, w, w, w, w, w, w};
        mode.onDraw(config);
        // The histogram's private buffer holds three bytes per bin, so bin n starts at n * 3.
        ByteBuffer hist = ReflectionHelpers.getField(ReflectionHelpers.getField(mode, "mPlaneDisplayHistogram"), "dataHist");
        // The tallest bin, 255, is scaled to 255; its first and third bytes are checked.
        assertEquals(255, hist.get(255 * 3) & 0xff);
        assertEquals(255, hist.get(255 * 3 + 2) & 0xff);
        // Bin 128 is expected at 85, a third of the tallest bin, and bin 0 is empty.
        assertEquals(85, hist.get(128 * 3) & 0xff);
        assertEquals(0, hist.get(0) & 0xff);
    }
}
