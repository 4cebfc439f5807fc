// Stand-in for libsimpleplayer, the closed native library behind com.zalmetro.SimplePlayer (outside
// code that can't be had): a Robolectric shadow that takes the native methods the app calls and does
// their work with Debian's ffmpeg and ffprobe, calling back into SimplePlayer's private on* methods
// from its own threads as the native code does.
// - Packet mode (setOutputVideoPacketAndNotDecode(true)): ffmpeg copies the source's H.264 out as
//   Annex-B; each access unit goes to onVideoPacketData(data, length, width, height, keyFrame, pts
//   in microseconds). startRec writes those units, from the next key frame on, into an MP4 through a
//   second ffmpeg and reports onRecPositionChanged each second.
// - Decode mode: ffmpeg decodes to YUV420p frames, paced at the stream's rate: onYuvData(data,
//   format 0, width, height), onGotFirstYUV once, onDurationChanged, onPositionChanged and
//   onPlayStateChanged (PlayStatus ordinals); pause, play again and seekto work.
// A source that can't be opened, or a live stream that ends or stalls (5 s), gives onError with the
// ErrorCode ordinal. The mode in force when play() is called is the one used.
// Registered in robolectric.properties, for the start and the tests alike.
package phone;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import com.zalmetro.SimplePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = SimplePlayer.class, isInAndroidSdk = false)
public class SimplePlayerShadow {
    private static final Pattern SIZE = Pattern.compile("Video: .*?, (\\d{2,5})x(\\d{2,5})");
    private static final Pattern FPS = Pattern.compile("([\\d.]+) (fps|tbr)");

    @RealObject
    private SimplePlayer player;
    private volatile String url;
    private volatile boolean packetMode;
    private volatile boolean started;
    private volatile boolean paused;
    private volatile boolean stopping;
    private volatile Process process;
    private volatile long seekTo = -1;
    private volatile long durationMs;
    private volatile int width;
    private volatile int height;
    private volatile double fps = 25;

    private final Object recLock = new Object();
    private Process recorder;
    private OutputStream recOut;
    private boolean recWaitingKey;
    private long recFrames;
    private volatile long recPosition;

    @Implementation
    protected long create() {
        return 1;
    }

    @Implementation
    protected void release() {
        stop();
    }

    @Implementation
    protected void nativeRegisterCallback(Object o) {
    }

    @Implementation
    protected void setDataSource(String url) {
        this.url = url;
    }

    @Implementation
    protected void setOutputVideoPacketAndNotDecode(boolean output) {
        packetMode = output;
    }

    @Implementation
    protected void enableHWCodec(boolean hardware) {
    }

    @Implementation
    protected void setForceLiveMode(boolean liveMode) {
    }

    @Implementation
    protected synchronized boolean nativePlay() {
        if (started) {
            if (paused) {
                paused = false;
                notifyAll();
                call("onPlayStateChanged", from(int.class, SimplePlayer.PlayStatus.PLAYING.ordinal()));
            }
            return true;
        }
        started = true;
        paused = false;
        stopping = false;
        Thread thread = new Thread(packetMode ? this::runPackets : this::runFrames, "simpleplayer");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    @Implementation
    protected boolean started() {
        return started;
    }

    @Implementation
    protected boolean playing() {
        return started && !paused;
    }

    @Implementation
    protected synchronized boolean pause() {
        if (!started || paused) {
            return false;
        }
        paused = true;
        call("onPlayStateChanged", from(int.class, SimplePlayer.PlayStatus.PAUSED.ordinal()));
        return true;
    }

    @Implementation
    protected synchronized boolean stop() {
        stopping = true;
        started = false;
        stopRec();
        interrupt();
        return true;
    }

    @Implementation
    protected synchronized boolean seekto(long pos) {
        if (packetMode) {
            return false;
        }
        seekTo = pos;
        interrupt();
        return true;
    }

    /** Ends the running ffmpeg and wakes a paused reader, so the reader looks at its state again. */
    private synchronized void interrupt() {
        Process p = process;
        if (p != null) {
            p.destroy();
        }
        notifyAll();
    }

    @Implementation
    protected long getDuration() {
        return durationMs;
    }

    @Implementation
    protected boolean startRec(String path, int sec) {
        synchronized (recLock) {
            if (!started || !packetMode || recorder != null) {
                return false;
            }
            try {
                recorder = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-probesize", "32",
                        "-analyzeduration", "0", "-r", String.valueOf(fps), "-f", "h264", "-i", "-", "-c", "copy", path)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            } catch (IOException e) {
                return false;
            }
            recOut = recorder.getOutputStream();
            recWaitingKey = true;
            recFrames = 0;
            recPosition = 0;
            return true;
        }
    }

    @Implementation
    protected boolean stopRec() {
        Process p;
        synchronized (recLock) {
            p = recorder;
            if (p == null) {
                return false;
            }
            recorder = null;
            try {
                recOut.close();
            } catch (IOException e) {
                // ffmpeg already gone
            }
        }
        boolean done = false;
        try {
            done = p.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recPosition = 0;
        return done && p.exitValue() == 0;
    }

    @Implementation
    protected boolean isRecording() {
        synchronized (recLock) {
            return recorder != null;
        }
    }

    @Implementation
    protected long getRecPosition() {
        return recPosition;
    }

    private void call(String method, ReflectionHelpers.ClassParameter<?>... params) {
        ReflectionHelpers.callInstanceMethod(player, method, params);
    }

    private void error(SimplePlayer.ErrorCode code) {
        started = false;
        call("onError", from(int.class, code.ordinal()));
    }

    // ---- packet mode ----

    private void runPackets() {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin"));
        if (url.startsWith("rtsp://")) {
            cmd.addAll(Arrays.asList("-rtsp_transport", "tcp", "-timeout", "5000000"));
        }
        cmd.addAll(Arrays.asList("-probesize", "32", "-analyzeduration", "0", "-i", url,
                "-map", "0:v:0", "-c:v", "copy", "-an", "-f", "h264", "-"));
        long units = 0;
        try {
            process = new ProcessBuilder(cmd).start();
            readInfo(process.getErrorStream());
            AnnexB parser = new AnnexB();
            InputStream in = process.getInputStream();
            byte[] buf = new byte[65536];
            long t0 = System.nanoTime();
            int n;
            while ((n = in.read(buf)) > 0) {
                for (byte[] au : parser.feed(buf, n)) {
                    deliver(au, AnnexB.isKey(au), (System.nanoTime() - t0) / 1000, units++ == 0);
                }
            }
        } catch (IOException e) {
            // ended below
        }
        stopRec();
        if (!stopping) {
            error(units == 0 ? SimplePlayer.ErrorCode.OPEN_STREAM_FAILED : SimplePlayer.ErrorCode.UNKNOWN);
        }
    }

    private void deliver(byte[] au, boolean key, long ptsUs, boolean first) throws IOException {
        if (first) {
            // ffmpeg names the size on stderr just before it writes; give it a moment.
            for (int i = 0; i < 100 && width == 0; i++) {
                sleep(10);
            }
        }
        synchronized (recLock) {
            if (recorder != null && !(recWaitingKey && !key)) {
                recWaitingKey = false;
                try {
                    recOut.write(au);
                    recFrames++;
                    long pos = (long) (recFrames * 1000 / fps);
                    if (pos / 1000 != recPosition / 1000) {
                        call("onRecPositionChanged", from(long.class, pos));
                    }
                    recPosition = pos;
                } catch (IOException e) {
                    recorder.destroy();
                    recorder = null;
                }
            }
        }
        call("onVideoPacketData", from(byte[].class, au), from(int.class, au.length), from(int.class, width),
                from(int.class, height), from(boolean.class, key), from(long.class, ptsUs));
    }

    private void readInfo(InputStream err) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(err))) {
                String line;
                while ((line = r.readLine()) != null) {
                    Matcher size = SIZE.matcher(line);
                    if (width == 0 && size.find()) {
                        Matcher rate = FPS.matcher(line);
                        if (rate.find()) {
                            fps = Double.parseDouble(rate.group(1));
                        }
                        height = Integer.parseInt(size.group(2));
                        width = Integer.parseInt(size.group(1));
                    }
                }
            } catch (IOException e) {
                // ffmpeg ended
            }
        }, "simpleplayer-info");
        t.setDaemon(true);
        t.start();
    }

    /** Splits an Annex-B byte stream into access units, each with 4-byte start codes. */
    static class AnnexB {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private ByteArrayOutputStream unit = new ByteArrayOutputStream();
        private boolean unitHasSlice;

        List<byte[]> feed(byte[] data, int length) {
            pending.write(data, 0, length);
            byte[] b = pending.toByteArray();
            List<byte[]> units = new ArrayList<>();
            int start = nextStart(b, 0);
            if (start < 0) {
                return units;
            }
            while (true) {
                int next = nextStart(b, start + 3);
                if (next < 0) {
                    break;
                }
                nal(Arrays.copyOfRange(b, start + 3, trimZeros(b, start + 3, next)), units);
                start = next;
            }
            pending.reset();
            pending.write(b, start, b.length - start);
            return units;
        }

        private static int nextStart(byte[] b, int from) {
            for (int i = from; i + 2 < b.length; i++) {
                if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                    return i;
                }
            }
            return -1;
        }

        private static int trimZeros(byte[] b, int from, int end) {
            while (end > from && b[end - 1] == 0) {
                end--;
            }
            return end;
        }

        private void nal(byte[] nal, List<byte[]> units) {
            if (nal.length == 0) {
                return;
            }
            int type = nal[0] & 0x1f;
            boolean slice = type == 1 || type == 5;
            boolean firstSlice = slice && nal.length > 1 && (nal[1] & 0x80) != 0;
            if (unitHasSlice && (firstSlice || type == 6 || type == 7 || type == 8 || type == 9)) {
                units.add(unit.toByteArray());
                unit = new ByteArrayOutputStream();
                unitHasSlice = false;
            }
            unit.write(0);
            unit.write(0);
            unit.write(0);
            unit.write(1);
            unit.write(nal, 0, nal.length);
            unitHasSlice |= slice;
        }

        static boolean isKey(byte[] au) {
            for (int i = 0; i + 4 < au.length; i++) {
                if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1 && (au[i + 3] & 0x1f) == 5) {
                    return true;
                }
            }
            return false;
        }
    }

    // ---- decode mode ----

    private boolean probe() throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height,r_frame_rate:format=duration", "-of", "default=nw=1", url).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] kv = line.split("=", 2);
                if (kv.length < 2 || kv[1].equals("N/A")) {
                    continue;
                }
                switch (kv[0]) {
                    case "width":
                        width = Integer.parseInt(kv[1]);
                        break;
                    case "height":
                        height = Integer.parseInt(kv[1]);
                        break;
                    case "r_frame_rate":
                        String[] f = kv[1].split("/");
                        double rate = Double.parseDouble(f[0]) / Double.parseDouble(f[1]);
                        fps = rate > 0 && rate <= 120 ? rate : 25;
                        break;
                    case "duration":
                        durationMs = (long) (Double.parseDouble(kv[1]) * 1000);
                        break;
                }
            }
        }
        return p.waitFor() == 0 && width > 0 && height > 0;
    }

    private void runFrames() {
        try {
            if (!probe()) {
                error(SimplePlayer.ErrorCode.OPEN_STREAM_FAILED);
                return;
            }
            call("onDurationChanged", from(long.class, durationMs));
            call("onPlayStateChanged", from(int.class, SimplePlayer.PlayStatus.PLAYING.ordinal()));
            long startMs = Math.max(0, seekTo);
            boolean gotFirst = false;
            while (true) {
                seekTo = -1;
                List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-nostdin"));
                if (startMs > 0) {
                    cmd.addAll(Arrays.asList("-ss", String.valueOf(startMs / 1000.0)));
                }
                cmd.addAll(Arrays.asList("-i", url, "-f", "rawvideo", "-pix_fmt", "yuv420p", "-"));
                process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                DataInputStream in = new DataInputStream(process.getInputStream());
                byte[] frame = new byte[width * height * 3 / 2];
                long t0 = System.currentTimeMillis();
                for (long i = 0; ; i++) {
                    try {
                        in.readFully(frame);
                    } catch (IOException e) {
                        break;
                    }
                    synchronized (this) {
                        while (paused && !stopping && seekTo < 0) {
                            wait();
                            t0 = System.currentTimeMillis() - (long) (i * 1000 / fps);
                        }
                    }
                    if (stopping || seekTo >= 0) {
                        break;
                    }
                    sleep(t0 + (long) (i * 1000 / fps) - System.currentTimeMillis());
                    call("onYuvData", from(byte[].class, frame.clone()), from(int.class, 0), from(int.class, width),
                            from(int.class, height));
                    if (!gotFirst) {
                        gotFirst = true;
                        call("onGotFirstYUV");
                    }
                    call("onPositionChanged", from(long.class, startMs + (long) (i * 1000 / fps)));
                }
                process.destroy();
                if (seekTo >= 0 && !stopping) {
                    startMs = seekTo;
                    continue;
                }
                break;
            }
            if (!stopping) {
                if (!gotFirst) {
                    error(SimplePlayer.ErrorCode.OPEN_STREAM_FAILED);
                } else {
                    started = false;
                    call("onPlayStateChanged", from(int.class, SimplePlayer.PlayStatus.STOPED.ordinal()));
                    call("onComplete");
                }
            }
        } catch (IOException | InterruptedException e) {
            error(SimplePlayer.ErrorCode.OPEN_STREAM_FAILED);
        }
    }

    private static void sleep(long ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
