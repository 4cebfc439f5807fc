package com.vr360.rendermode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import com.vr360.VR360View;
import com.vr360.rendermode.utils.MatrixManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** The pan and zoom matrix and the histogram binning the picture engine rests on. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    private static float[] map(MatrixManager m, float x, float y) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, m.getTransformMatrix(), 0, new float[]{x, y, 0, 1}, 0);
        return new float[]{out[0], out[1]};
    }

    @Test
    public void panAndZoomFollowTheFingers() {
        MatrixManager m = new MatrixManager(200, 100);
        m.translate(50, 25);
        assertArrayEquals("right and down by a quarter of the view", new float[]{0.5f, -0.5f}, map(m, 0, 0), 1e-6f);

        m.reset();
        m.scale(2, 2, 150, 25);
        assertArrayEquals("the focus stays put", new float[]{0.5f, 0.5f}, map(m, 0.5f, 0.5f), 1e-6f);
        assertArrayEquals(new float[]{-0.5f, -0.5f}, map(m, 0, 0), 1e-6f);

        m.reset();
        assertArrayEquals(new float[]{0.3f, -0.7f}, map(m, 0.3f, -0.7f), 0);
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
        byte w = (byte) 255;
        byte g = (byte) 128;
        mode.testRGBData = new byte[]{w, w, w, w, g, g, g, w, w, w, w, w, w, w, w, w};
        mode.onDraw(config);
        ByteBuffer hist = ReflectionHelpers.getField(ReflectionHelpers.getField(mode, "mPlaneDisplayHistogram"), "dataHist");
        assertEquals(255, hist.get(255 * 3) & 0xff);
        assertEquals(255, hist.get(255 * 3 + 2) & 0xff);
        assertEquals(85, hist.get(128 * 3) & 0xff);
        assertEquals(0, hist.get(0) & 0xff);
    }
}
