// Stand-in for the phone's hardware H.264 decoder (a device), registered with Robolectric's
// MediaCodec by Phone: it takes whole access units and, for each one, posts a frame to the output
// Surface, so the SurfaceTexture behind it reports a new frame as a real decoder's would. The
// pixels are not decoded. Under native graphics, where Robolectric's Surface has no buffer queue
// behind it, the frame is signalled to the SurfaceTexture through its nested shadow.
package phone;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    public static final int BUFFER_SIZE = 1 << 20;
    private Surface surface;

    public static void register() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new AvcDecoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.surface = surface;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        int n = Math.min(in.remaining(), out.remaining());
        ByteBuffer slice = in.duplicate();
        slice.limit(slice.position() + n);
        out.put(slice);
        in.position(in.position() + n);
        if (surface == null) {
            return;
        }
        if (Shadow.extract(surface) instanceof ShadowSurface) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.GRAY);
            surface.unlockCanvasAndPost(canvas);
        } else {
            SurfaceTextureShadow.frameAvailable(ReflectionHelpers.<String>getField(surface, "mName"));
        }
    }

    /** Robolectric's SurfaceTexture with a record of the live ones, as the phone's buffer queues keep them. */
    @Implements(SurfaceTexture.class)
    public static class SurfaceTextureShadow {
        private static final List<WeakReference<SurfaceTexture>> LIVE = new ArrayList<>();

        @Implementation
        protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> self) {
            synchronized (LIVE) {
                LIVE.add(self);
            }
        }

        /** Tells the SurfaceTexture of that name that a frame is queued, as the native side does. */
        static void frameAvailable(String name) {
            synchronized (LIVE) {
                for (WeakReference<SurfaceTexture> ref : LIVE) {
                    SurfaceTexture st = ref.get();
                    if (st != null && st.toString().equals(name)) {
                        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                                ReflectionHelpers.ClassParameter.from(WeakReference.class, ref));
                    }
                }
            }
        }
    }
}
