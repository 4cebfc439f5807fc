// Stand-in for the phone's launcher and its user (the host's part, run under Robolectric): starts
// the app through Phone, then takes one action a line from standard input:
//   tap <id> [position]   click the view with that id name (a shown dialog first, then the
//                         screen), or the item at that position of the list with that id; a
//                         disabled view is left alone
//   push <file>           copy a .jpg or .mp4 into the app's image/ or video/ folder, keeping its
//                         modification time
//   back                  press Back
//   seek <id> <progress>  move a seek bar as a finger would
//   turn landscape|portrait
//   wait <ms>             let the main looper and real time run
//   screenshot <file.png> save what the screen shows
//   screen                print the current activity and the texts on screen
//   open <Activity> <url> [isvideo]   start an activity of the manifest as `am start` does
//   quit
// SSID and RSSI come from -Dssid and -Drssi.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.brinovio.epdriver.basic.MyConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;

public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Session {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

        @Test
        public void run() throws Exception {
            Phone.start(System.getProperty("ssid", Phone.CAMERA_SSID), Integer.getInteger("rssi", -55));
            stack.push(Phone.launch());
            settle(100);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null && !stack.isEmpty()) {
                String[] a = line.trim().split("\\s+");
                if (a[0].isEmpty() || a[0].startsWith("#")) {
                    continue;
                }
                if (a[0].equals("quit")) {
                    break;
                }
                try {
                    act(a);
                } catch (Exception e) {
                    System.out.println("! " + line + ": " + e);
                }
                settle(50);
                if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                    System.out.println("process ended");
                    break;
                }
            }
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
        }

        private Activity current() {
            return stack.peek().get();
        }

        private Dialog shownDialog() {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    return d;
                }
            }
            return null;
        }

        private View find(String name) {
            int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
            Dialog d = shownDialog();
            View v = d == null ? null : d.findViewById(id);
            return v != null ? v : current().findViewById(id);
        }

        private void act(String[] a) throws Exception {
            switch (a[0]) {
                case "tap":
                    View v = find(a[1]);
                    if (a.length > 2) {
                        RecyclerView list = (RecyclerView) v;
                        list.scrollToPosition(Integer.parseInt(a[2]));
                        Phone.run(50);
                        v = list.findViewHolderForAdapterPosition(Integer.parseInt(a[2])).itemView;
                    }
                    if (!v.isEnabled()) {
                        System.out.println("! " + a[1] + " is disabled");
                    } else {
                        // performClick runs the view's click handling directly, so unlike a finger
                        // tap on a device no touch events reach the view, and touch listeners and
                        // pressed states play no part.
                        v.performClick();
                    }
                    break;
                case "back":
                    Dialog d = shownDialog();
                    if (d != null) {
                        d.onBackPressed();
                    } else {
                        // The Back key pair goes straight into the activity's dispatchKeyEvent,
                        // not through the platform's input pipeline as a hardware or gesture Back
                        // would.
                        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                    break;
                case "seek":
                    Phone.seek((SeekBar) find(a[1]), Integer.parseInt(a[2]));
                    break;
                case "turn":
                    RuntimeEnvironment.setQualifiers(a[1].equals("landscape") ? "+land" : "+port");
                    Configuration config = current().getResources().getConfiguration();
                    stack.peek().configurationChange(config);
                    if (current().getWindow().getDecorView().getWidth() == 0) {
                        stack.peek().visible(); // recreated for the new configuration
                    }
                    break;
                case "wait":
                    settle(Long.parseLong(a[1]));
                    break;
                case "screenshot":
                    View root = current().getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    root.draw(canvas);
                    Dialog shown = shownDialog();
                    if (shown != null) {
                        View dv = shown.getWindow().getDecorView();
                        canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                        dv.draw(canvas);
                    }
                    try (FileOutputStream out = new FileOutputStream(a[1])) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("saved " + a[1]);
                    break;
                case "screen":
                    System.out.println("activity: " + current().getClass().getName());
                    Dialog dialog = shownDialog();
                    if (dialog != null) {
                        System.out.println("dialog:");
                        printTexts(dialog.getWindow().getDecorView(), "  ");
                    }
                    System.out.println("screen:");
                    printTexts(current().getWindow().getDecorView(), "  ");
                    break;
                case "push":
                    File from = new File(a[1]);
                    File to = new File(from.getName().endsWith(".mp4") ? MyConfiguration.PATH_CACHE_VIDEO
                            : MyConfiguration.PATH_CACHE_IMAGE, from.getName());
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                    System.out.println("pushed " + to);
                    break;
                case "open":
                    // Unlike am start, which takes any exported component by name, this only
                    // builds an explicit intent to a class in the app's own activity package,
                    // started from the current activity.
                    Intent intent = new Intent(current(), Class.forName(current().getPackageName() + ".activity." + a[1]));
                    intent.putExtra("url", a[2]);
                    intent.putExtra("isvideo", a.length > 3 && Boolean.parseBoolean(a[3]));
                    current().startActivity(intent);
                    break;
                default:
                    System.out.println("! unknown: " + a[0]);
            }
        }

        private static void printTexts(View v, String indent) {
            if (!v.isShown()) {
                return;
            }
            if (v instanceof TextView && ((TextView) v).length() > 0) {
                String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
                System.out.println(indent + id + ": " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    printTexts(((ViewGroup) v).getChildAt(i), indent);
                }
            }
        }

        /** Runs the main looper and real time for ms, following the activities the app starts and ends. */
        private void settle(long ms) throws Exception {
            for (long t = 0; t < ms; t += 20) {
                Phone.run(20);
                follow();
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) {
                System.out.println("toast: " + toast);
                ShadowToast.reset();
            }
        }

        private void follow() throws ClassNotFoundException {
            if (stack.isEmpty()) {
                return;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // An intent for another package is only printed and never opened, whereas a phone
                // would start the other app and pause this one.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(current().getPackageName())) {
                    stack.peek().pause().stop();
                    stack.push(Phone.open(next));
                    System.out.println("opened " + next.getComponent().getShortClassName());
                } else {
                    System.out.println("started outside the app: " + next);
                }
            }
            if (current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                System.out.println("closed");
                if (!stack.isEmpty()) {
                    stack.peek().restart().start().resume();
                }
            }
        }
    }
}
