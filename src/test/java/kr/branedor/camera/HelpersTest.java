/*
 * Calls helper classes directly rather than through screens: camera geometry and duration text,
 * photo filters, album storage and its path checks, PIN lockout, crop and trim rules, storage
 * limits, camera size and plan choice, recording state and history, and verified copies. jpeg
 * builds a real two-colour JPEG that both the filter test and the album save use. Native graphics
 * mode lets Bitmap encode and decode real JPEG bytes, so the pixel checks measure actual colours.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** CameraMath, Filters, AlbumFiles by direct call, and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    final Context c = RuntimeEnvironment.getApplication();

    /** A real JPEG: left half red, right half blue. */
    static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Blue covers x from w/2 to w, so a 64×48 image has 32 red columns followed by 32 blue
        // ones.
        new Canvas(b).drawRect(w / 2f, 0, w, h, blue);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** jpeg(64, 48) after black-and-white, 1:1 and mirror: 48x48 grey, the darker blue half left. */
    static void assertGreySquareMirrored(byte[] photo) {
        Bitmap out = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(48, out.getWidth());
        assertEquals(48, out.getHeight());
        // Sampling at x 4 and x 44 of 48 keeps well inside each half, away from the blurred JPEG
        // edge between them.
        int left = out.getPixel(4, 24), right = out.getPixel(44, 24);
        assertEquals(Color.red(left), Color.blue(left), 6);
        assertTrue(Color.red(left) < 35 && Color.red(right) > 40);
    }

    @Test public void publicHelpers() throws Exception {
        assertEquals(180, CameraMath.jpegOrientation(270, 100, true));
        // Fitting to ratio 1 keeps the shorter side, so 4000×3000 gives 3000×3000, and centerCrop
        // offsets that square by (4000 − 3000) / 2 = 500 on x.
        assertArrayEquals(new int[]{3000, 3000}, CameraMath.fit(4000, 3000, 1f));
        assertArrayEquals(new int[]{500, 0, 3000, 3000}, CameraMath.centerCrop(4000, 3000, 1f));
        assertArrayEquals(new float[]{0.2f, 0.7f}, CameraMath.sensorPoint(0.2f, 0.7f, 0, false), 1e-6f);
        assertEquals("01:05", CameraMath.duration(65_000));
        // 3,725,000 ms is 1 h 2 min 5 s. Without hours the minutes are padded to two digits, while
        // with hours the hour is not padded.
        assertEquals("1:02:05", CameraMath.duration(3_725_000));

        byte[] source = jpeg(64, 48);
        // With no filter, ratio or mirror, the very same array comes back, not a copy.
        assertSame(source, Filters.photo(source, 0, 0, false));
        // Black-and-white, square, mirrored: 48x48 grey, the blue half now on the left.
        assertGreySquareMirrored(Filters.photo(source, 4, 2, true));
        assertEquals(1f, Filters.matrix(99)[0], 0f);
        assertEquals(-8 / 255f, Filters.glBias(1)[0], 1e-6f);
        assertEquals(-.04f, Filters.glMatrix(1)[1], 1e-6f);

        AlbumFiles album = MediaAlbum.files(c);
        File saved = album.savePhoto(source);
        AlbumFiles.Entry entry = album.list(false).get(0);
        assertEquals(saved, entry.file);
        assertTrue(saved.getName().startsWith("IMG_") && saved.getName().endsWith(".jpg"));
        // 64 hex characters is the length of a SHA-256 digest.
        assertEquals(64, AlbumFiles.digest(saved).length());
        File trashed = album.move(saved, true);
        assertEquals(trashed, album.list(true).get(0).file);
        album.deleteForever(trashed);
        assertTrue(album.list(true).isEmpty());
        // A save followed by a permanent delete leaves nothing in pending.
        assertEquals(0, album.pendingFolder().list().length);
    }

    @Test public void albumFilesAndLockRules() throws Exception {
        AlbumFiles album = MediaAlbum.files(c);
        File media = album.savePhoto(new byte[]{1, 2, 3});
        // root is the album folder that holds media, trash and pending.
        File root = media.getParentFile().getParentFile();
        File[] outside = {new File(media.getPath() + ".meta"), new File(root, "pending/x.jpg"),
                new File(root, "media/sub/y.jpg"), new File(root, "x.jpg"), new File(root, "media/z.png")};
        for (File file : outside) {
            file.getParentFile().mkdirs();
            if (!file.exists()) new FileOutputStream(file).close();
            // Each path goes through media/.. and back out again, so resolve must judge the
            // normalised target. Sidecars, pending files, nested folders, files in the root and a
            // .png are all refused.
            try { album.resolve(root + "/media/../" + root.toPath().relativize(file.toPath())); fail(file.getPath()); }
            catch (IOException expected) { }
        }
        // A detour through trash that ends in media still resolves to the media file.
        assertEquals(media, album.resolve(root + "/trash/../media/" + media.getName()));
        // deleteForever and moving out of trash accept only trashed files, so both refuse an item
        // that is in media.
        try { album.deleteForever(media); fail(); } catch (IOException expected) { }
        try { album.move(media, false); fail(); } catch (IOException expected) { }
        File empty = album.pending();
        // An empty pending file is refused by commit.
        try { album.commit(empty, false, 1, 0, "", ""); fail(); } catch (IOException expected) { }
        // A move refuses to overwrite, and the sidecar travels with its item.
        new FileOutputStream(new File(root, "trash/" + media.getName())).close();
        try { album.move(media, true); fail(); } catch (IOException expected) { }
        new File(root, "trash/" + media.getName()).delete();
        File video = new File(empty.getParent(), "v.pending");
        try (FileOutputStream out = new FileOutputStream(video)) { out.write(7); }
        // The committed sidecar stores date, duration and source, and list reads them back after
        // the move.
        File committed = album.commit(video, true, 1000, 5000, "src", "d");
        File moved = album.move(committed, true);
        AlbumFiles.Entry entry = album.list(true).get(0);
        assertEquals(moved, entry.file);
        assertEquals(1000, entry.date);
        assertEquals(5000, entry.duration);
        assertEquals("src", entry.source);
        // The sidecar next to the old path is gone, so it moved with the item rather than being
        // copied.
        assertFalse(new File(committed.getPath() + ".meta").exists());

        // (AlbumLockTest covers the first lockout.) Success clears the count; the cap is 300 s and
        // a lockout refuses even the right PIN.
        assertFalse(AlbumLock.valid("12345a"));
        AlbumLock.saveRecord(c, AlbumLock.newRecord("123456").put("failures", 13));
        // With 13 stored failures the right PIN is still accepted, and that success resets the
        // count, so the next wrong PIN brings no wait.
        assertTrue(AlbumLock.verify(c, "123456"));
        assertFalse(AlbumLock.verify(c, "000000"));
        assertEquals(0, AlbumLock.waitMillis(c));
        AlbumLock.saveRecord(c, AlbumLock.newRecord("123456").put("failures", 13));
        // Starting again from 13 failures, one more wrong PIN reaches the 300,000 ms cap (checked
        // to within 1,000 ms), and during that wait the right PIN is refused.
        assertFalse(AlbumLock.verify(c, "000000"));
        assertEquals(300_000, AlbumLock.waitMillis(c), 1_000);
        assertFalse(AlbumLock.verify(c, "123456"));
    }

    @Test public void editCaptureAndSizeRules() throws Exception {
        // The first result is a 1500 × 1500 square centred at 2000, 1500. The third is the same
        // size pushed to the right and top edges.
        assertArrayEquals(new int[]{1250, 750, 2750, 2250}, EditMath.crop(4000, 3000, 1f, 2f, .5f, .5f));
        assertArrayEquals(new int[]{0, 0, 4000, 3000}, EditMath.crop(4000, 3000, 0f, 1f, 0f, 1f));
        assertArrayEquals(new int[]{2500, 0, 4000, 1500}, EditMath.crop(4000, 3000, 1f, 2f, 1f, 0f));
        // Rejected cases: 499 of 1000 ms, an end past the length, an end before the start, and a
        // zero length. A trim of 300 of 300 ms passes.
        for (long[] bad : new long[][]{{0, 499, 1000}, {0, 1001, 1000}, {500, 400, 1000}, {0, 300, 0}}) {
            try { EditMath.validateTrim(bad[0], bad[1], bad[2]); fail(); } catch (IllegalArgumentException expected) { }
        }
        EditMath.validateTrim(0, 300, 300);
        assertEquals(12_500, EditMath.parseSeconds(" 12.5 "));
        // Half a millisecond gives 1, not 0. 1e30 seconds does not fit in milliseconds and is
        // rejected.
        assertEquals(1, EditMath.parseSeconds("0.0005"));
        try { EditMath.parseSeconds("1e30"); fail(); } catch (IllegalArgumentException expected) { }

        long gib = 1024L * CaptureStorage.MIB;
        // 1 GiB free gives 1,006,632,960 bytes, which is 960 MiB or 64 MiB below the free space. 4
        // GiB free is capped at VIDEO_SEGMENT, and 127 MiB free is too little.
        assertEquals(1_006_632_960L, CaptureStorage.videoLimit(gib));
        assertEquals(CaptureStorage.VIDEO_SEGMENT, CaptureStorage.videoLimit(4 * gib));
        try { CaptureStorage.videoLimit(127 * CaptureStorage.MIB); fail(); } catch (CaptureStorage.SpaceException expected) { }
        assertEquals(518, CaptureStorage.remainingSeconds(gib, 1920, true));
        assertEquals(0, CaptureStorage.remainingSeconds(CaptureStorage.MIB, 1920, true));
        // 7,500 s is 2 h 5 min.
        assertEquals("예상 2시간 5분", CaptureStorage.remainingLabel(7_500));
        assertEquals("예상 1분 미만", CaptureStorage.remainingLabel(59));
        assertEquals("저장 공간 부족", CaptureStorage.remainingLabel(0));
        // These stats for the no-backup folder leave room for a photo but not for video.
        org.robolectric.shadows.ShadowStatFs.registerStats(c.getNoBackupFilesDir(), 100_000, 10_000, 10_000);
        CaptureStorage.require(c, false);
        try { CaptureStorage.require(c, true); fail(); } catch (CaptureStorage.SpaceException expected) { }

        Size[] stills = {new Size(4000, 2250), new Size(5000, 3750), new Size(4000, 3000), new Size(640, 480)};
        // With 16 the pick is 4000×3000 even though 5000×3750 is larger; with 0 it is the smallest
        // size.
        assertEquals(new Size(4000, 3000), WidgetCamera.jpeg(stills, 16));
        assertEquals(new Size(640, 480), WidgetCamera.jpeg(stills, 0));
        Size[] previews = {new Size(1920, 1080), new Size(1440, 1080), new Size(640, 480), new Size(2048, 1536)};
        // The preview follows the image's aspect ratio: 4:3 gives 1440×1080 rather than the larger
        // 2048×1536, and 16:9 gives 1920×1080.
        assertEquals(new Size(1440, 1080), WidgetCamera.preview(previews, new Size(4000, 3000)));
        assertEquals(new Size(1920, 1080), WidgetCamera.preview(previews, new Size(3840, 2160)));
        try { WidgetCamera.jpeg(new Size[0], 16); fail(); } catch (IllegalStateException expected) { }
        TestDevice.install();
        // TestDevice.install supplies the cameras, and with default preferences the plan uses
        // camera "0" at 90 degrees.
        WidgetCamera.Plan still = WidgetCamera.plan(c, false);
        assertEquals("0", still.id);
        assertEquals(new Size(4000, 3000), still.image);
        assertEquals(new Size(1440, 1080), still.preview);
        assertEquals(90, still.orientation);
        // commit writes synchronously, so the next plan call reads these values at once.
        c.getSharedPreferences("camera", 0).edit().putBoolean("front", true).putBoolean("mirror", true)
                .putInt("videoQuality", 720).putInt("filter", 99).commit();
        WidgetCamera.Plan video = WidgetCamera.plan(c, true);
        assertEquals("1", video.id);
        assertEquals(new Size(1280, 720), video.image);
        assertEquals(new Size(1920, 1080), video.preview);
        assertEquals(270, video.orientation);
        assertEquals(6, video.filter);
        assertTrue(video.mirror);
    }

    @Test public void recordingRules() throws Exception {
        RecordingState state = new RecordingState();
        assertFalse(state.started() || state.pause(true) || state.stop());
        // begin succeeds only once, and capturing stays false until started is called.
        assertTrue(state.begin() && !state.begin() && !state.capturing());
        assertTrue(state.started() && state.pause(true));
        assertEquals(RecordingState.Phase.PAUSED, state.phase());
        // stop succeeds only once, pause is refused after it, and running stays true until
        // finished.
        assertTrue(state.stop() && !state.stop() && !state.pause(false) && state.running());
        state.finished();
        assertFalse(state.running());

        String first = RecordingHistory.begin(c);
        String live = null;
        // There are 41 begins in total; the list keeps 40, newest first.
        for (int i = 0; i < 40; i++) live = RecordingHistory.begin(c);
        JSONArray entries = RecordingHistory.list(c);
        assertEquals(40, entries.length());
        // The newest is still recording in this process, so it stays open rather than interrupted.
        assertEquals(live, entries.getJSONObject(0).getString("id"));
        assertTrue(entries.getJSONObject(0).getBoolean("open"));
        RecordingHistory.finish(c, first, 1000, 1, 0, null);
        // The first entry has already dropped off the list, so finishing it adds nothing.
        assertEquals(40, RecordingHistory.list(c).length());
        RecordingHistory.finish(c, live, -5, 0, 0, null);
        entries = RecordingHistory.list(c);
        // A negative duration is recorded as a cancel with duration 0.
        assertEquals("촬영 취소", entries.getJSONObject(0).getString("reason"));
        assertEquals(0, entries.getJSONObject(0).getLong("duration"));
        RecordingHistory.seen(c, entries);
        // Entries begun here and never finished stay open and unread.
        assertFalse(RecordingHistory.unread(c));
        assertTrue(RecordingHistory.list(c).getJSONObject(1).getBoolean("open"));
    }

    @Test public void verifiedCopyFailures() throws Exception {
        File source = new File(c.getCacheDir(), "source.mp4");
        byte[] bytes = new byte[300_000];
        Arrays.fill(bytes, (byte) 5);
        try (FileOutputStream out = new FileOutputStream(source)) { out.write(bytes); }
        // Doc keeps the written bytes and reads back either those bytes or readBack, and it
        // records whether publish or discard was called.
        class Doc implements VerifiedMediaCopy.Target {
            final ByteArrayOutputStream written = new ByteArrayOutputStream();
            byte[] readBack; boolean published, discarded;
            public OutputStream write() { return written; }
            public InputStream read() {
                return new ByteArrayInputStream(readBack != null ? readBack : written.toByteArray());
            }
            public void publish() { published = true; }
            public void discard() { discarded = true; }
        }
        Doc ok = new Doc();
        VerifiedMediaCopy.export(source, ok, () -> { });
        assertTrue(ok.published && !ok.discarded);
        assertArrayEquals(bytes, ok.written.toByteArray());

        Doc altered = new Doc();
        altered.readBack = bytes.clone();
        // Only the last byte differs, so the read-back check has to compare the whole file.
        altered.readBack[299_999] = 6;
        int[] polls = {0};
        Doc cancelled = new Doc();
        Doc missing = new Doc();
        Object[][] cases = {{altered, source, (VerifiedMediaCopy.Check) () -> { }},
                {cancelled, source, (VerifiedMediaCopy.Check) () -> { if (++polls[0] == 3) throw new IOException("cancel"); }},
                {missing, new File(c.getCacheDir(), "none.mp4"), (VerifiedMediaCopy.Check) () -> { }}};
        for (Object[] each : cases) {
            Doc doc = (Doc) each[0];
            try { VerifiedMediaCopy.export((File) each[1], doc, (VerifiedMediaCopy.Check) each[2]); fail(); }
            catch (IOException expected) { }
            // Every failing case must discard the target and never publish it.
            assertTrue(doc.discarded && !doc.published);
        }
        assertTrue(VerifiedMediaCopy.sameContent(source, new ByteArrayInputStream(bytes), () -> { }));
        assertFalse(VerifiedMediaCopy.sameContent(source, new ByteArrayInputStream(altered.readBack), () -> { }));
        // A null stream counts as different content rather than an error.
        assertFalse(VerifiedMediaCopy.sameContent(source, null, () -> { }));
    }
}
