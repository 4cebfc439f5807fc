// Stand-in for the GPU and its display (a renderer): a Robolectric shadow of GLSurfaceView that
// drives the view's Renderer as GLSurfaceView's GL thread does. Once the view is attached and laid
// out it calls onSurfaceCreated, then onSurfaceChanged with the view's size, then onDrawFrame about
// 30 times a second (RENDERMODE_CONTINUOUSLY, the mode VR360View sets), until the view is detached
// or its activity destroyed. The GL calls the renderer makes are Robolectric's GLES20 shadow: ids
// and statuses answered, the rest no-ops.
// Registered in robolectric.properties, for the start and the tests alike.
package phone;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class GLSurfaceViewShadow extends ShadowSurfaceView {
    private static final long FRAME_MS = 33;

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private volatile long frames;
    private volatile Throwable error;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        Thread thread = new Thread(this::run, "GLThread");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    /** What ended the GL thread, if anything did. */
    public Throwable getError() {
        return error;
    }

    /** Waits until n more frames are drawn; false if the thread ended or timeoutMs ran out. */
    public boolean awaitFrames(long n, long timeoutMs) throws InterruptedException {
        long target = frames + n;
        long end = System.currentTimeMillis() + timeoutMs;
        while (frames < target && error == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return frames >= target;
    }

    private boolean gone(boolean wasAttached) {
        Activity activity = view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
        return (wasAttached && !view.isAttachedToWindow()) || (activity != null && activity.isDestroyed());
    }

    private void run() {
        try {
            while (!view.isAttachedToWindow() || view.getWidth() == 0) {
                if (gone(false)) {
                    return;
                }
                Thread.sleep(10);
            }
            renderer.onSurfaceCreated(null, null);
            int width = 0;
            int height = 0;
            while (!gone(true)) {
                if (view.getWidth() != width || view.getHeight() != height) {
                    width = view.getWidth();
                    height = view.getHeight();
                    renderer.onSurfaceChanged(null, width, height);
                }
                renderer.onDrawFrame(null);
                frames++;
                Thread.sleep(FRAME_MS);
            }
        } catch (InterruptedException e) {
            // ended
        } catch (Throwable t) {
            error = t;
            Log.e("GLThread", "renderer failed", t);
        }
    }
}
