/*
 * Wraps a native recorder held by the handle in nativeObj, created in the constructor and released
 * in finalize. Destination, metadata, video and audio streams are configured through native calls,
 * and start, pushAVData and stop drive recording. The static helpers convert frames between I420,
 * ARGB and NV21 without needing a recorder instance.
 */
package com.zalmetro;

import android.util.Log;

public class SimpleRecorder {

    public interface SimpleRecorderCallback {
        public void onRecorderError();
    }

    public enum VideoType {
        kAV_VIDEO_NONE,
        kAV_DATA_H264,
        kAV_DATA_H265,
        kAV_DATA_YUV420,
        kAV_DATA_RGB24,
        kAV_DATA_NV12,
    }

    public enum AudioType {
        kAV_AUDIO_NONE,
        kAV_DATA_AAC,
        kAV_DATA_ALAW,
        kAV_DATA_MULAW,
        kAV_DATA_G722,
        kAV_DATA_G726,
        kAV_DATA_PCM,
    }

    private static String TAG = SimpleRecorder.class.getSimpleName();
    private long nativeObj;

    static {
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
    }

    public SimpleRecorder() {
        nativeObj = create();
    }

    /**
     * Release runs only at garbage collection, and the class has no explicit destroy, so the
     * native recorder lives until the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        nativeObj = 0;
        super.finalize();
    }

    public native void setDataDestination(String url);
    public native void registerCallback(SimpleRecorderCallback callback);
    public native void addMetaInfo(String key, String value);
    public native void removeMetaInfo(String key);
    public native boolean addVieoStream(int w, int h, int orientation, int fps, int type);
    public native boolean addAudioStream(int channelCount, int sampleRate, int bitsPerSample);
    public native boolean start();
    public native boolean pushAVData(boolean audio, byte[] data, int len, long pts, boolean idr);
    public native boolean started();
    public native boolean stop();
    public native long getPosition();

    public static native boolean I420ToARGB(int width, int height, byte[] i420, byte[] ARGB);
    public static native boolean NV21ToI420(int width, int height, byte[] nv21, byte[] i420, int orientation, boolean frontCamera);

    private native long create();
    private native void release();
}
