// Starts and stops the camera stand-in (stubs/camera.py) for the start and the tests.
package phone;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class Camera {
    public static final String URL = "rtsp://127.0.0.1:554/stream_audio/h264";
    private static Process process;

    public static synchronized void start() throws IOException {
        if (process != null && process.isAlive()) {
            return;
        }
        File script = new File(System.getProperty("user.dir"), "stubs/camera.py");
        process = new ProcessBuilder("/usr/bin/python3", script.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (!"camera ready".equals(line)) {
            throw new IOException("camera did not start: " + line);
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor(5, TimeUnit.SECONDS);
            process = null;
        }
    }
}
