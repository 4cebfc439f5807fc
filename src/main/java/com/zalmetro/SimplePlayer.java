/*
 * Wraps a native media player held by the handle in nativeObj: the constructor creates it, most
 * control calls go straight to native methods, and destroy frees it once. Events come back through
 * the private on* methods, which forward them to the registered SimplePlayerCallback. Most are
 * posted to the main thread through mMainThreadHandler, while video packets, YUV frames and
 * encoded audio are delivered on the thread that raised them. The callback is read when the event
 * is delivered, so clearing it in destroy silences events that are still queued.
 */
package com.zalmetro;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import org.webrtc.ContextUtils;

/*
    该类初始化需要设置context
 */
public class SimplePlayer {

    public static enum PlayStatus {
        STOPED,
        PLAYING,
        PAUSED,
    }

    public enum ErrorCode {
        UNKNOWN,
        OPEN_STREAM_FAILED,
        VIDEO_DECODE_ERROR,
        AUDIO_DECODE_ERROR,
        VIDEO_DEVICE_ERROR,
        AUDIO_DEVICE_ERROR,
        VIDEO_ENCODE_ERROR,
        AUDIO_ENCODE_ERROR,
    };

    /**
     * Implementers handle onVideoPacketData, onYuvData and onAudioEncodedData on the thread that
     * raised them; every other method is called on the main thread.
     */
    public interface SimplePlayerCallback {
        public void onVideoPacketData(byte[] data, int len, int width, int height, boolean idr, long pts);
        public void onYuvData(byte[] data, int format, int width, int height);
        public void onPlayStateChanged(int status);
        public void onSeekableChanged(boolean seekable);
        public void onDurationChanged(long duration);
        public void onPositionChanged(long pos);
        public void onGotFirstYUV();
        public void onComplete();
        public void onConnectStateChanged(boolean connecteing);
        public void onError(int code);
        public void onRecPositionChanged(long pos);
        public void onAudioEncodedData(byte[] data, int len, int type);
        public void onSnapshot(boolean ok, String path);
    }

    /**
     * Empty defaults for every callback method except onYuvData and onError, so a subclass must
     * still implement those two; for example, an anonymous subclass that only cares about
     * onComplete still has to write both.
     */
    public static abstract class SimplePlayerSimpleCallback implements SimplePlayerCallback {
        @Override
        public void onVideoPacketData(byte[] data, int len, int width, int height, boolean idr, long pts) { }
        @Override
        public void onPlayStateChanged(int status) { }
        @Override
        public void onSeekableChanged(boolean seekable) { }
        @Override
        public void onDurationChanged(long duration) { }
        @Override
        public void onPositionChanged(long pos) { }
        @Override
        public void onGotFirstYUV() { }
        @Override
        public void onComplete() { }
        @Override
        public void onConnectStateChanged(boolean connecteing) { }
        @Override
        public void onRecPositionChanged(long pos) { }
        @Override
        public void onAudioEncodedData(byte[] data, int len, int type) { }
        @Override
        public void onSnapshot(boolean ok, String path) { }
    }

    private static String TAG = SimplePlayer.class.getSimpleName();
    /**
     * Native player handle returned by create; it is 0 after destroy, which is how destroy and
     * finalize avoid calling release twice.
     */
    private long nativeObj;
    /**
     * Built on the application context's main looper; the posted on* events run there.
     */
    private Handler mMainThreadHandler;
    private SimplePlayerCallback mCallback;
    /**
     * Application context, kept instead of the context passed in; play uses it to reach the audio
     * service.
     */
    private Context mContext;
    /**
     * Shared by all instances, so only the first constructor call initializes ContextUtils.
     */
    private static boolean contextUtilsInited = false;

    static {
        // Loads the native library when the class is first used; a failure is only logged, so the
        // class still loads and the first native call then throws UnsatisfiedLinkError.
        String libs[] = {
                "simpleplayer",
        };

        for (String lib : libs) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Couldn't load lib: " + lib + " - " + e.getMessage());
            }
        }

        contextUtilsInited = false;
    }

    public static native String readTemplate(String type);

    /**
     * ContextUtils is set up with the application context before create runs.
     */
    public SimplePlayer(Context context) {
        if (!contextUtilsInited) {
            contextUtilsInited = true;
            ContextUtils.initialize(context.getApplicationContext());
        }
        nativeObj = create();
        mContext = context.getApplicationContext();
        mMainThreadHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Frees the native player. Its owner calls it once it has stopped the player and drops it, as
     * native code holding the player may keep it from ever being collected; no callback reaches
     * the owner after it.
     */
    public void destroy() {
        // Cleared first, so events already posted to the main thread find no callback when they
        // run.
        mCallback = null;
        // The zero check turns a second destroy, or finalize after destroy, into a no-op on the
        // native side.
        if (nativeObj != 0) {
            release();
            nativeObj = 0;
        }
    }

    /**
     * Frees the native side of a player that was never destroyed, when it is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    public void registerCallback(SimplePlayerCallback callback) {
        // Hands this player, not the callback, to native code, which reports back through the
        // private on* methods; calling again registers the player again and replaces mCallback.
        nativeRegisterCallback(this);
        mCallback = callback;
    }

    public boolean play() {
        boolean ok = nativePlay();
        // 开始播放后打开扬声器
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // Runs whether or not nativePlay succeeded, so the speakerphone is switched on even when
        // ok is false.
        audioManager.setSpeakerphoneOn(true);
        return ok;
    }

    public native long getPostion();
    public native long getDuration();
    public native int getStatus();
    public native boolean seekable();
    public native boolean seekto(long pos);
    public native boolean stop();
    public native boolean pause();
    public native boolean resume();
    public native boolean playing();
    public native boolean started();
    public native boolean playLoop();
    public native boolean setPlayLoop(boolean loop);
    public native void setDataSource(String url);
    public native void setVolume(int volume);
    public native boolean snapshot(String path);
    public native void setOutputVideoPacketAndNotDecode(boolean output);
    public native boolean startRec(String path, int sec);
    public native long getRecPosition();
    public native boolean stopRec();
    public native boolean isRecording();
    public native void enableHWCodec(boolean hardware);
    public native boolean isHWCodecEnable();

    /**
     * Not posted: the callback runs on the caller's thread and receives the same array, and
     * mCallback is read at that moment.
     */
    private void onVideoPacketData(byte[] data, int len, int width, int height, boolean idr, long pts) {
        if (mCallback != null)
            mCallback.onVideoPacketData(data, len, width, height, idr, pts);
    }

    private void onYuvData(byte[] data, int format, int width, int height) {
        if (mCallback != null)
            mCallback.onYuvData(data, format, width, height);
    }

    /**
     * The status is captured in a final copy; mCallback is checked when the runnable runs, not
     * when it is posted, so a destroy in between drops the event.
     */
    private void onPlayStateChanged(final int status) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onPlayStateChanged(status);
            }
        });
    }

    private void onDurationChanged(final long duration) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onDurationChanged(duration);
            }
        });
    }

    private void onSeekableChanged(final boolean seekable) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onSeekableChanged(seekable);
            }
        });
    }

    /**
     * The pts argument is passed on as the position value.
     */
    private void onPositionChanged(final long pts) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onPositionChanged(pts);
            }
        });
    }

    private void onGotFirstYUV() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onGotFirstYUV();
            }
        });
    }

    private void onComplete() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onComplete();
            }
        });
    }

    private void onConnectStateChanged(final boolean connecting) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onConnectStateChanged(connecting);
            }
        });
    }

    /**
     * The raw int code is forwarded unchanged and reaches the callback on the main thread.
     */
    private void onError(final int code) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onError(code);
            }
        });
    }

    private void onRecPositionChanged(final long pos) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onRecPositionChanged(pos);
            }
        });
    }

    /**
     * Like onVideoPacketData, delivered directly on the caller's thread.
     */
    private void onAudioEncodedData(byte[] data, int len, int type) {
        if (mCallback != null)
            mCallback.onAudioEncodedData(data, len, type);
    }

    /**
     * The snapshot result and its path reach the callback on the main thread.
     */
    private void onSnapshot(final boolean ok, final String path) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onSnapshot(ok, path);
            }
        });
    }

    public native void pushLangTaoAVData(boolean video, byte[] data, int len, int flag, boolean idr, boolean completedNal);

    public native void setForceLiveMode(boolean liveMode);
    public native boolean isForceLiveMode();

    public native boolean startAudioCapture(int sampleRate, int channel, int usage);
    public native void stopAudioCapture();
    public native boolean isAudioCapture();

    /**
     * Returns the native handle stored in nativeObj; 0 after destroy.
     */
    private native long create();
    /**
     * Called only from destroy, behind the nonzero nativeObj check.
     */
    private native void release();
    private native void nativeRegisterCallback(Object o);
    /**
     * Wrapped by play, which adds the speakerphone step.
     */
    private native boolean nativePlay();
}
