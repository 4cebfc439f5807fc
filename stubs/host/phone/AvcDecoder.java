// Stand-in for the phone's hardware H.264 decoder (a device), registered with Robolectric's
// MediaCodec by Phone: it takes whole access units and, for each one, posts a frame to the output
// Surface, so the SurfaceTexture behind it reports a new frame as a real decoder's would. The
// pixels are not decoded.
package phone;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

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
        if (surface != null && surface.isValid()) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.GRAY);
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
