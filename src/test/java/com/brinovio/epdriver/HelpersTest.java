/*
 * Checks helper rules under Robolectric's native graphics mode, so bitmaps have real pixels and
 * real encoders. The areas covered are day and time formatting, bitmap scaling, cropping,
 * compression, decoding and rotation, the work-thread handler's synchronous call, and
 * Han-to-pinyin conversion. Written files go into a temporary folder that JUnit deletes after each
 * test.
 */
package com.brinovio.epdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.brinovio.epdriver.basic.ExtendHandler;
import com.brinovio.epdriver.util.AppHelper;
import com.brinovio.epdriver.util.AppHelper2;
import com.brinovio.epdriver.util.BitmapHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The rules of the helpers the screens rely on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    /**
     * Receives the JPEG files the bitmap tests write; each test gets a fresh folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dayRules() {
        // isToday and isYesterday compare calendar days. The current instant is today, one
        // DAY_OF_YEAR back is yesterday, and two days back is neither.
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        assertTrue(AppHelper.isToday(now));
        assertFalse(AppHelper.isYesterday(now));
        c.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(AppHelper.isYesterday(c.getTimeInMillis()));
        assertFalse(AppHelper.isToday(c.getTimeInMillis()));
        c.add(Calendar.DAY_OF_YEAR, -1);
        assertFalse(AppHelper.isYesterday(c.getTimeInMillis()));
        // The same day of another year is neither.
        c.setTimeInMillis(now);
        c.add(Calendar.YEAR, -1);
        assertFalse(AppHelper.isToday(c.getTimeInMillis()));

        // Single-digit fields must be zero-padded: 5 March at 7:08:09 gives 2024-03-05 07:08:09 in
        // the one-argument form.
        c.set(2024, Calendar.MARCH, 5, 7, 8, 9);
        assertEquals("2024-03-05 07:08:09", AppHelper.convertTime2Date(c.getTimeInMillis()));
        assertEquals("2024-03-05", AppHelper.convertTime2Date(c.getTimeInMillis(), "yyyy-MM-dd"));
        // 65000 ms is 1 min 5 s. The expected zero hours show the value is formatted as a duration
        // rather than a local clock time, and mm:ss drops the hour field.
        assertEquals("00:01:05", AppHelper2.convertTime2Date(65000, "HH:mm:ss"));
        assertEquals("01:05", AppHelper2.convertTime2Date(65000, "mm:ss"));
        // convertToDate parses the same pattern, so formatting its result gives back the input
        // string.
        assertEquals("2024-03-05 07:08:09", AppHelper.convertTime2Date(AppHelper.convertToDate("2024-03-05 07:08:09")));
    }

    @Test
    public void scalingKeepsTheRatioInsideTheBox() {
        // Fitting 1000x500 into 640x640 uses the smaller factor, 640/1000 = 0.64, for both sides,
        // giving 640x320.
        Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        Bitmap scaled = BitmapHelper.getScaleBitmap(wide, 1000, 500, 640, 640);
        assertEquals(640, scaled.getWidth());
        assertEquals(320, scaled.getHeight());

        // 300x900 is limited by height: 640/900 ≈ 0.711, and 300 × 0.711 ≈ 213.3 truncates to 213.
        Bitmap tall = Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888);
        Bitmap fitted = BitmapHelper.getScaleBitmap(tall, 300, 900, 640, 640);
        assertEquals(213, fitted.getWidth());
        assertEquals(640, fitted.getHeight());

        Bitmap small = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A bitmap already inside the box comes back as the very same instance, which the == check
        // proves.
        assertTrue(small == BitmapHelper.getScaleBitmap(small, 100, 100, 640, 640));

        // A 600x600 region taken from x 100, y 0 fits inside the 800x600 source and keeps that
        // size.
        Bitmap cropped = BitmapHelper.Crop(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), 100, 0, 600, 600);
        assertEquals(600, cropped.getWidth());
        assertEquals(600, cropped.getHeight());

        // The same ratio rule applies: 1000x500 into 200x200 gives factor 0.2, so 200x100.
        Bitmap boxed = BitmapHelper.bitmapToScaleBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 200, 200);
        assertEquals(200, boxed.getWidth());
        assertEquals(100, boxed.getHeight());
    }

    @Test
    public void compressionShrinksTheFileUnderTheLimit() throws Exception {
        Bitmap noise = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Random colours from a fixed seed make a picture that compresses poorly and is identical
        // on every run, so the byte limit is really exercised.
        Random random = new Random(1);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                noise.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        File out = folder.newFile("out.jpg");
        // The last argument is the byte limit the written file must stay under; the returned
        // bitmap keeps its 400 px width.
        Bitmap result = BitmapHelper.getCompressBitmap(noise, out, 100, 60000);
        assertTrue(out.length() + " bytes", out.length() <= 60000);
        assertEquals(400, result.getWidth());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decoding only the bounds reads the header, which is enough to confirm the file is JPEG.
        BitmapFactory.decodeFile(out.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
    }

    @Test
    public void aFileThatIsNoPictureGivesNoBitmap() throws Exception {
        File text = folder.newFile("note.jpg");
        // Text bytes under a .jpg name must make both decoders return null rather than throw.
        Files.write(text.toPath(), "not a picture".getBytes());
        assertNull(BitmapHelper.getSCBitmap(text));
        assertNull(BitmapHelper.getSCBitmapHead(text));
    }

    @Test
    public void rotatingAFileWritesTheTurnedPicture() throws Exception {
        File file = folder.newFile("r.jpg");
        assertTrue(BitmapHelper.saveBitmap(file.getPath(), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        // Turning by 90 degrees swaps the sides, so the 40x20 picture reads back from the same
        // file as 20x40.
        BitmapHelper.rotateFromFile(file, 90);
        Bitmap turned = BitmapFactory.decodeFile(file.getPath());
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }

    @Test
    public void syncCallsReturnAlsoFromTheWorkerItself() throws Exception {
        ExtendHandler handler = new ExtendHandler();
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The inner synchronous call runs on the worker thread itself. It must return rather than
        // wait on its own busy thread, or the future would time out after 5 s.
        handler.postRunOnWorkThread(() -> result.complete(handler.syncRunOnWorkThread(() -> "inner")));
        assertEquals("inner", result.get(5, TimeUnit.SECONDS));
        // Ends the worker thread so it does not outlive the test.
        handler.postExitWorkThread();
    }

    @Test
    public void hanziBecomePinyinAndOtherTextStays() {
        // Each Han character becomes its upper-case pinyin syllable with no separator. Latin
        // letters, digits and spaces pass through unchanged and keep their case.
        assertEquals("ZHONGGUO", AppHelper2.hanziToPinyin("中国"));
        assertEquals("WF01XIANGJI", AppHelper2.hanziToPinyin("WF01相机"));
        assertEquals("abc 1", AppHelper2.hanziToPinyin("abc 1"));
    }
}
