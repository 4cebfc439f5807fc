/*
 * Decodes an H.264 stream in hardware onto a SurfaceTexture. init wraps the texture in a Surface
 * and starts an AVC MediaCodec bound to it. pushBuffer queues one access unit and then renders
 * every decoded frame that is ready, and dispose stops the codec and releases the Surface. All
 * three methods are synchronized on the instance, so feeding from one thread and disposing from
 * another do not overlap. A failed init leaves codec null, which makes pushBuffer do nothing.
 */
package com.brinovio.epdriver.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Hardware H.264 decoder: each pushed access unit is queued into a "video/avc" MediaCodec whose
 * output Surface sits on the given SurfaceTexture, and every decoded frame is rendered to it.
 */
public class H264DeCoder {
    private static final String MIME = "video/avc";
    /**
     * How long, in microseconds, pushBuffer waits for a free input buffer (10 ms).
     */
    private static final long TIMEOUT_US = 10000;

    private final SurfaceTexture surfaceTexture;
    private Surface surface;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public H264DeCoder(Context context, SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public synchronized void init() {
        try {
            surface = new Surface(surfaceTexture);
            codec = MediaCodec.createDecoderByType(MIME);
            // 1920x1080 is only the size given to configure; output goes straight to the surface,
            // so no output ByteBuffers are read here.
            codec.configure(MediaFormat.createVideoFormat(MIME, 1920, 1080), surface, null, 0);
            codec.start();
        } catch (Exception e) {
            MyLog.e("H264DeCoder init:" + e);
            codec = null;
        }
    }

    public synchronized void pushBuffer(ByteBuffer data, long pts, boolean keyFrame) {
        if (codec == null) {
            return;
        }
        try {
            // If no input buffer frees up within TIMEOUT_US, this unit is dropped, but ready
            // output is still drained below.
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                // Read before put, which advances data's position to its limit.
                int size = data.remaining();
                input.put(data);
                codec.queueInputBuffer(index, 0, size, pts, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
            int out;
            // Loops until the codec has no more output; format-change and other negative codes are
            // skipped, and each real buffer is released with render set to true so it is drawn to
            // the Surface.
            while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out >= 0) {
                    codec.releaseOutputBuffer(out, true);
                }
            }
        } catch (Exception e) {
            MyLog.e("H264DeCoder pushBuffer:" + e);
        }
    }

    public synchronized void dispose() {
        if (codec != null) {
            try {
                // stop may throw if the codec is in a bad state; release still runs after it.
                codec.stop();
            } catch (Exception e) {
                MyLog.e("H264DeCoder dispose:" + e);
            }
            codec.release();
            codec = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
