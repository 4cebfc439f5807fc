/*
 * Tests create a fixed set of media and other files in the image and video cache directories, each
 * with a chosen modification time, then open the album tab and check the day grouping, pinned
 * headers, marking and deleting, and opening a picked video or photo in the local player. make()
 * writes an empty file, or runs the ffmpeg command-line tool with a lavfi source to make real
 * media, and then sets the file time. Setup waits for 18 items: the 15 media files under three day
 * headers. Every activity that is opened is recorded so close() can destroy them, newest first.
 */
package com.brinovio.epdriver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.activity.PlayLocalActivity;
import com.brinovio.epdriver.basic.MyConfiguration;
import com.brinovio.epdriver.util.AppHelper;
import com.ralvivik.pinnedheader.PinnedHeaderItemDecoration;
import com.vr360.VR360View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import phone.GLSurfaceViewShadow;
import phone.Phone;

/** Jobs 9 to 11: the album grouped by day, editing, and playback of a picked file. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumTest {
    /**
     * One day in milliseconds; the long literal keeps products such as 10 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Controllers in the order they were opened, so teardown can walk the list backwards.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private Activity main;
    private RecyclerView grid;
    private LocalFileAdapter adapter;
    /**
     * Noon of the current day, so offsets of a few minutes stay on today and now - DAY falls on
     * yesterday at any time the tests run.
     */
    private long now;

    /**
     * With no ffmpeg arguments the file is created empty. Otherwise the first argument is the
     * lavfi source and the rest are output options, with the path last.
     */
    private static void make(File f, long modified, String... ffmpegInput) throws Exception {
        if (ffmpegInput.length == 0) {
            new FileOutputStream(f).close();
        } else {
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i"));
            cmd.addAll(List.of(ffmpegInput));
            cmd.add(f.getPath());
            // ffmpeg has to be on the PATH and exit with 0; inheritIO sends its errors to the test
            // output.
            assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        }
        // The time set here is what orders and groups the files, so failing to set it fails the
        // setup.
        assertTrue(f.setLastModified(modified));
    }

    @Before
    public void album() throws Exception {
        Phone.start("HOME", -55);
        // Both cache directories are emptied so files left by an earlier test can't change the
        // counts.
        for (String dir : new String[]{MyConfiguration.PATH_CACHE_IMAGE, MyConfiguration.PATH_CACHE_VIDEO}) {
            for (File f : new File(dir).listFiles()) {
                f.delete();
            }
        }
        Calendar noon = Calendar.getInstance();
        // Only the hour is set; minutes and seconds keep the current values.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        now = noon.getTimeInMillis();
        String image = MyConfiguration.PATH_CACHE_IMAGE;
        // One 320x240 frame, a minute older than now, so it sorts before the video, which is two
        // minutes older.
        make(new File(image + "1000.jpg"), now - 60000, "testsrc=size=320x240", "-frames:v", "1");
        // A 3-second, 25 fps, yuv420p video; the player test expects 00:00:03 as its length.
        make(new File(MyConfiguration.PATH_CACHE_VIDEO + "2000.mp4"), now - 120000,
                "testsrc=size=320x240:rate=25", "-t", "3", "-pix_fmt", "yuv420p");
        make(new File(image + "3000.jpg"), now - DAY);
        // Twelve files ten days back, each a minute older than the last, so 4000 is the newest of
        // them and 4011 the oldest.
        for (int i = 0; i < 12; i++) {
            make(new File(image + (4000 + i) + ".jpg"), now - 10 * DAY - i * 60000);
        }
        // Neither of these two files is counted in the 18 items, so the album is expected to leave
        // both out.
        make(new File(image + "notes.txt"), now);
        make(new File(image + "abc.jpg"), now);
        main = launch();
        main.findViewById(R.id.rb_album).performClick();
        Phone.run(50);
        grid = main.findViewById(R.id.recycler_grid_0);
        adapter = (LocalFileAdapter) grid.getAdapter();
        // 1000, 2000 and today's header make 3, 3000 and yesterday's header make 2, and twelve
        // files plus their header make 13, for 18 in all.
        assertTrue(Phone.runUntil(() -> adapter.getItemCount() == 18, 5000));
    }

    @After
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    private Activity launch() throws Exception {
        ActivityController<? extends Activity> c = Phone.launch();
        opened.add(c);
        return c.get();
    }

    /**
     * Scrolls to the position and lets layout run before looking up the holder.
     */
    private View cell(int position) throws Exception {
        grid.scrollToPosition(position);
        Phone.run(20);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return new File(adapter.mDataList.get(position).filePath).getName();
    }

    @Test
    public void filesNewestFirstUnderDayHeaders() throws Exception {
        // The first two headers are fixed labels; the third is the older day formatted as
        // yyyy-MM-dd.
        String[] headers = {"今天", "昨天", AppHelper.convertTime2Date(now - 10 * DAY, "yyyy-MM-dd")};
        // Today's header is at 0 with 1000 and 2000 after it, yesterday's is at 3 with 3000 at 4,
        // and the older day's is at 5 with 4000 to 4011 at 6 to 17.
        int[] headerAt = {0, 3, 5};
        for (int i = 0; i < 3; i++) {
            assertTrue(adapter.mDataList.get(headerAt[i]).isDateItem);
            assertEquals(headers[i], adapter.mDataList.get(headerAt[i]).dateStr);
        }
        assertEquals("1000.jpg", name(1));
        assertEquals("2000.mp4", name(2));
        assertEquals("3000.jpg", name(4));
        assertEquals("4000.jpg", name(6));
        assertEquals("4011.jpg", name(17));
        assertEquals("今天", ((TextView) cell(0)).getText().toString());
        // Only the video cell shows the video icon.
        assertEquals(View.VISIBLE, cell(2).findViewById(R.id.iv_video).getVisibility());
        assertEquals(View.GONE, cell(1).findViewById(R.id.iv_video).getVisibility());
        // The time label is expected to equal AppHelper.convertTime2Date(2000), the same number
        // the file is named with.
        assertEquals(AppHelper.convertTime2Date(2000), ((TextView) cell(2).findViewById(R.id.tv_time)).getText().toString());

        grid.scrollToPosition(17);
        Phone.run(20);
        // Drawing into a bitmap runs the item decorations, and that is when the pinned header is
        // worked out.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        List<?> decorations = ReflectionHelpers.getField(grid, "mItemDecorations");
        // With position 17 scrolled into view, the header expected to stay pinned is the older
        // day's header at 5.
        assertEquals("the older day's header stays pinned", 5, ((PinnedHeaderItemDecoration) decorations.get(0)).getPinnedHeaderPosition());
    }

    @Test
    public void editingMarksAndDeletes() throws Exception {
        TextView select = main.findViewById(R.id.tv_select);
        // Delete is clicked before edit mode and again in edit mode with nothing marked; the count
        // afterwards must still be 18.
        main.findViewById(R.id.iv_delete).performClick();
        select.performClick();
        assertEquals("取消", select.getText().toString());
        assertTrue(main.findViewById(R.id.rl_delete).isShown());
        main.findViewById(R.id.iv_delete).performClick();
        assertEquals("delete with nothing marked does nothing", 18, adapter.getItemCount());

        // Marks 3000 and 4000; 4001 is clicked twice and so ends unmarked.
        cell(4).performClick();
        cell(6).performClick();
        cell(7).performClick();
        cell(7).performClick();
        assertTrue(adapter.mDataList.get(4).isSelected);
        assertFalse(adapter.mDataList.get(7).isSelected);
        main.findViewById(R.id.iv_delete).performClick();
        // Two files go, and so does yesterday's header, which now has no files under it: 18 - 3 =
        // 15.
        assertTrue(Phone.runUntil(() -> adapter.getItemCount() == 15, 5000));
        assertFalse(new File(MyConfiguration.PATH_CACHE_IMAGE + "3000.jpg").exists());
        assertFalse(new File(MyConfiguration.PATH_CACHE_IMAGE + "4000.jpg").exists());
        // The file that was marked and then unmarked has to stay on disk.
        assertTrue(new File(MyConfiguration.PATH_CACHE_IMAGE + "4001.jpg").exists());

        // After the delete, position 4 holds 4001, and it is marked before leaving edit mode.
        cell(4).performClick();
        select.performClick();
        assertEquals("选择", select.getText().toString());
        assertFalse(main.findViewById(R.id.rl_delete).isShown());
        assertFalse("cancel clears the marks", adapter.mDataList.get(4).isSelected);
    }

    /**
     * Outside edit mode a cell click is expected to start the local player; its controller is
     * recorded for teardown.
     */
    private PlayLocalActivity play(int position) throws Exception {
        cell(position).performClick();
        ActivityController<? extends Activity> c = Phone.openNext();
        opened.add(c);
        return (PlayLocalActivity) c.get();
    }

    @Test
    public void videoPlaysWithTimesAndSeeks() throws Exception {
        // Position 2 is the 3-second video.
        PlayLocalActivity a = play(2);
        TextView total = a.findViewById(R.id.tv_total_time);
        TextView time = a.findViewById(R.id.tv_play_time);
        SeekBar bar = a.findViewById(R.id.sb_play);
        assertTrue(bar.isShown());
        assertTrue(Phone.runUntil(() -> total.getText().toString().equals("00:00:03"), 5000));
        assertTrue(Phone.runUntil(() -> bar.getProgress() > 0, 5000));
        VR360View.ShowConfig config = ReflectionHelpers.getField(a.findViewById(R.id.sv_video), "mShowConfig");
        assertEquals(320, config.video_width);
        assertTrue(config.isyuvinput);
        // After the bar is set to 70, the play time is expected to reach 00:00:02 within 3 s.
        Phone.seek(bar, 70);
        assertTrue("playback moves to the bar", Phone.runUntil(() -> time.getText().toString().equals("00:00:02"), 3000));
        // The controller is taken off the list before it is destroyed, so close() won't destroy it
        // a second time.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        Object player = ReflectionHelpers.getField(a, "simplePlayer");
        // Reads the player field of the destroyed activity; its native handle is expected to be 0.
        assertEquals("leaving frees the native player", 0L, (long) ReflectionHelpers.getField(player, "nativeObj"));
    }

    @Test
    public void photoShowsAsOneFrameWithoutSeekBar() throws Exception {
        // Position 1 is the 320x240 photo.
        PlayLocalActivity a = play(1);
        assertFalse(a.findViewById(R.id.ll_play_sb).isShown());
        Object renderer = ReflectionHelpers.getField(a.findViewById(R.id.sv_video), "mRenderer");
        assertTrue("the frame reaches the renderer",
                Phone.runUntil(() -> ReflectionHelpers.<Integer>getField(renderer, "widthYUV") == 320, 5000));
        VR360View.ShowConfig config = ReflectionHelpers.getField(a.findViewById(R.id.sv_video), "mShowConfig");
        assertEquals(320, config.video_width);
        VR360View view = a.findViewById(R.id.sv_video);
        view.changeMode(VR360View.MODETYPE.HEMISPHERE);
        GLSurfaceViewShadow gl = Shadow.extract(view);
        // Switching to a panorama mode has to go on drawing with the same frame.
        assertTrue("a panorama mode draws the YUV frame", gl.awaitFrames(2, 5000));
    }
}
