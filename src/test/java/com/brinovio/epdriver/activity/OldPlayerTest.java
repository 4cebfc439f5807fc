/*
 * Tests the old local player with files made by ffmpeg. A four-second test-pattern video checks
 * play, pause, seek and full screen, and a single-frame JPEG checks the title, the share sheet and
 * the LUT list. clip() writes a file into a temporary folder, player() opens the main activity and
 * starts the player on that file, and close() destroys every opened activity in reverse order.
 * look() tells play from pause by the resource id the view's background drawable was created from.
 */
package com.brinovio.epdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.MyApplication;
import com.brinovio.epdriver.util.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import phone.Phone;

/** Job 14: the old player with a video, with a photo and its share, and its LUT list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OldPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Activities in opening order; close() walks the list backwards, so the player is destroyed
     * before the main activity that started it.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void phone() {
        Phone.start(Phone.CAMERA_SSID, -55);
    }

    @After
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    private File clip(String name, String... args) throws Exception {
        File f = new File(folder.getRoot(), name);
        // Uses a 320x240, 25 fps test pattern as input, then appends the caller's output options
        // and the target path; a non-zero exit fails the test.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25"));
        cmd.addAll(List.of(args));
        cmd.add(f.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return f;
    }

    private ActivityController<? extends Activity> player(File file, boolean isvideo) throws Exception {
        ActivityController<? extends Activity> main = Phone.launch();
        opened.add(main);
        PlayLocalOldActivity.start(main.get(), file.getPath(), isvideo);
        ActivityController<? extends Activity> c = Phone.openNext();
        opened.add(c);
        return c;
    }

    private static int look(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void videoPlaysPausesSeeksAndGoesFullScreen() throws Exception {
        ActivityController<? extends Activity> c = player(clip("2000.mp4", "-t", "4", "-pix_fmt", "yuv420p"), true);
        Activity a = c.get();
        // The title must equal AppHelper.convertTime2Date(2000) for a file named 2000.mp4, so the
        // player reads the name as a time in milliseconds.
        assertEquals(AppHelper.convertTime2Date(2000), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        TextView total = a.findViewById(R.id.tv_total_time);
        TextView time = a.findViewById(R.id.tv_play_time);
        View play = a.findViewById(R.id.btn_play);
        // Total time appears once the 4 s clip is prepared, and playback starts by itself, shown
        // by the pause drawable.
        assertTrue(Phone.runUntil(() -> total.getText().toString().equals("00:00:04"), 5000));
        assertTrue(Phone.runUntil(() -> look(play) == R.drawable.pause, 3000));

        play.performClick();
        assertTrue(Phone.runUntil(() -> look(play) == R.drawable.play, 3000));
        // While paused, the elapsed time must not move during 1.2 s.
        String paused = time.getText().toString();
        Phone.run(1200);
        assertEquals(paused, time.getText().toString());
        play.performClick();
        assertTrue(Phone.runUntil(() -> look(play) == R.drawable.pause, 3000));

        // Seeking the bar to 75 must land at 3 s of the 4 s clip, which matches 75 percent.
        Phone.seek((SeekBar) a.findViewById(R.id.sb_play), 75);
        assertTrue(Phone.runUntil(() -> time.getText().toString().equals("00:00:03"), 3000));

        View bar = a.findViewById(R.id.ll_play_control);
        // In portrait the container height is screen width / 1.78, truncated; for example, 1080 px
        // wide gives 606.
        assertEquals((int) (MyApplication.mDisplayMetrics.widthPixels / 1.78),
                a.findViewById(R.id.rl_player_container).getLayoutParams().height);
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(a.getResources().getConfiguration());
        assertTrue(a.findViewById(R.id.rl_title_fullsreen).isShown());
        assertTrue(bar.isShown());
        assertTrue("the play control bar lies within the screen", Phone.withinWindow(bar));
        // After 5 idle seconds in full screen the control bar hides, and tapping the video shows
        // it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(bar.isShown());
        a.findViewById(R.id.sv_video).performClick();
        assertTrue(bar.isShown());
    }

    @Test
    public void photoIsSharedThroughTheShareSheet() throws Exception {
        // One frame written to a .jpg gives a photo, which has no play controls and uses its file
        // name as the title.
        File photo = clip("shot.jpg", "-frames:v", "1");
        Activity a = player(photo, false).get();
        assertEquals("shot.jpg", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(a.findViewById(R.id.ll_play_control).isShown());
        a.findViewById(R.id.tv_share).performClick();
        // Share starts a chooser wrapping a SEND intent whose stream extra is the photo's file
        // URI.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void lutPickAppliesOnlyWhileTheColourMapBoxIsTicked() throws Exception {
        Activity a = player(clip("shot.jpg", "-frames:v", "1"), false).get();
        Object renderer = ReflectionHelpers.getField(a.findViewById(R.id.sv_video), "mRenderer");
        RecyclerView list = a.findViewById(R.id.rv);
        // The list holds four LUT entries, and picking entry 1 while the colour-map box is
        // unticked loads no LUT bitmap.
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(ReflectionHelpers.getField(renderer, "lut_bitmap"));

        CheckBox box = a.findViewById(R.id.cb_colormap);
        // Once the box is ticked, the same pick enables the LUT and loads its bitmap, and
        // unticking disables it again.
        box.setChecked(true);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(ReflectionHelpers.<Boolean>getField(renderer, "lut_enable"));
        assertTrue(ReflectionHelpers.getField(renderer, "lut_bitmap") != null);
        box.setChecked(false);
        assertFalse(ReflectionHelpers.<Boolean>getField(renderer, "lut_enable"));
    }
}
