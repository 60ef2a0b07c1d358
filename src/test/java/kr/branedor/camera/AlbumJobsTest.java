/*
 * Robolectric tests that drive the album screens end to end. Each test seeds files, log entries or
 * MediaStore rows, unlocks AlbumLock, and builds the activity. It then polls with TestDevice.await
 * until the expected text appears, and checks the visible text, the latest AlertDialog, the result
 * intent and the files left on disk. The static helpers walk the decor view tree and the latest
 * dialog. relock runs after every test, so the next test starts locked.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Album screen jobs: photo editor, recording log, recovery, import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumJobsTest {
    /**
     * The one application context that every test uses, so the files and album folders the tests
     * write all live under it.
     */
    final Context c = RuntimeEnvironment.getApplication();

    /**
     * AlbumLock holds static state that outlives a single test, and each test here unlocks it;
     * relocking keeps one test's unlock from leaking into the next.
     */
    @After public void relock() { AlbumLock.lock(); }

    /** All texts under a view, one a line. */
    static String texts(View view) {
        // A TextView is a leaf that gives exactly one line. Texts of neighbouring views therefore
        // join with "\n", which lets assertions match two views in a row, such as "저장 2개 · ...\n촬영
        // 종료 · 저장 완료".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        // Children are visited depth-first in child order, so the output follows the view tree. A
        // view that is neither a TextView nor a ViewGroup adds nothing.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** The first view whose text starts with prefix or whose description is it, else null. */
    static View find(View view, String prefix) {
        // && binds tighter than ||, so the content-description match applies to any view, not only
        // text views. That is how the SeekBar labelled "사진 밝기" is found.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)
                || prefix.equals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), prefix);
                // The first match in depth-first order wins, so a prefix such as "삭제" must not
                // also begin an earlier text on the screen.
                if (found != null) return found;
            }
        return null;
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // This gives "" before any dialog exists, so await conditions can poll it from the start.
        // Appending "" turns the CharSequence into a String.
        return dialog == null ? "" : shadowOf(dialog).getMessage() + "";
    }

    static void positive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button's click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void recordingLogShowsEntriesAndMarksThemSeen() throws Exception {
        String id = RecordingHistory.begin(c);
        // Finishes the entry with 12_000 ms, 2 saved and 1 waiting for recovery; the screen later
        // renders these as "저장 2개 · 복구 대기 1개 · 12초".
        RecordingHistory.finish(c, id, 12_000, 2, 1, null);
        // A recording left open by a process that was killed.
        File log = new File(c.getNoBackupFilesDir(), "recording-history.json");
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        // The entry is written around RecordingHistory with only id, date, open and read, yet the
        // screen must still render it, as "앱 강제 종료".
        entries.put(new JSONObject().put("id", "killed").put("date", 1).put("open", true).put("read", false));
        Files.write(log.toPath(), entries.toString().getBytes(StandardCharsets.UTF_8));
        // The raw unread entry must count before the screen opens, so the later check shows that
        // opening the screen cleared it.
        assertTrue(RecordingHistory.unread(c));

        AlbumLock.unlock();
        Activity screen = Robolectric.buildActivity(RecordingHistoryActivity.class).setup().get();
        // The list appears only after loading, so the test polls for the open entry's text before
        // reading the screen.
        TestDevice.await(() -> texts(root(screen)).contains("저장 결과 확인 필요"));
        String shown = texts(root(screen));
        assertTrue(shown, shown.contains("저장 2개 · 복구 대기 1개 · 12초\n촬영 종료 · 저장 완료"));
        assertTrue(shown, shown.contains("앱 강제 종료"));
        TestDevice.await(() -> {
            // The lambda cannot throw the checked IOException, so it is rethrown as an
            // AssertionError, which fails the test.
            try { return !RecordingHistory.unread(c); } catch (IOException e) { throw new AssertionError(e); }
        });
    }

    @Test public void photoEditorSavesANewPhotoAndCancelLeavesNothing() throws Exception {
        AlbumFiles album = MediaAlbum.files(c);
        // The 2000x1500 source is turned a quarter, which makes it 1500x2000, and crop item 1 then
        // gives the 1500x1500 checked below.
        File source = album.savePhoto(HelpersTest.jpeg(2000, 1500));
        String digest = AlbumFiles.digest(source);
        AlbumLock.unlock();
        Activity editor = Robolectric.buildActivity(PhotoEditorActivity.class,
                new Intent(c, PhotoEditorActivity.class).setData(Uri.fromFile(source))).setup().get();
        View save = find(root(editor), "편집본 저장");
        // The save button stays disabled until the editor has loaded the photo.
        TestDevice.await(save::isEnabled);
        find(root(editor), "90° 회전").performClick();
        find(root(editor), "자르기 · ").performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        find(root(editor), "필터 · ").performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        SeekBar brightness = (SeekBar) find(root(editor), "사진 밝기");
        brightness.setProgress(70);
        // The listener is called by hand with fromUser true, the way a drag would report the
        // change.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 70, true);

        // A large photo keeps the worker busy well past the cancel.
        save.performClick();
        // A second tap while the first save runs cancels it; a third tap starts a new save that
        // finishes the editor with RESULT_OK.
        save.performClick();
        assertTrue(texts(root(editor)).contains("저장을 취소했어요."));
        save.performClick();
        TestDevice.await(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File edited = MediaAlbum.file(c, shadowOf(editor).getResultIntent().getData());
        // Only the source and the one saved edit are in the album: the cancelled save left nothing.
        assertEquals(2, album.list(false).size());
        // The pending folder being empty shows that the cancelled save's temporary output was
        // removed.
        assertEquals(0, album.pendingFolder().list().length);
        // The unchanged digest shows that the edit went to a new file and left the source as it
        // was.
        assertEquals(digest, AlbumFiles.digest(source));
        byte[] bytes = Files.readAllBytes(edited.toPath());
        Bitmap out = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(1500, out.getWidth());
        assertEquals(1500, out.getHeight());
        // Turned a quarter clockwise, the red half is on top; black-and-white plus brightness.
        int top = out.getPixel(750, 100), bottom = out.getPixel(750, 1400);
        // Red and blue within 6 of each other means the pixel is grey. Each half then expects its
        // grey level plus the same 30, with 12 of tolerance for JPEG loss.
        assertEquals(Color.red(top), Color.blue(top), 6);
        assertEquals(54 + 30, Color.red(top), 12);
        assertEquals(18 + 30, Color.red(bottom), 12);
    }

    @Test public void recoveryRetriesDeletesAndExports() throws Exception {
        AlbumFiles album = MediaAlbum.files(c);
        File[] pending = {album.pending(), album.pending()};
        for (int i = 0; i < 2; i++) {
            // The first byte differs, so the two pending files have different contents and the
            // exported copy can only match one of them.
            Files.write(pending[i].toPath(), new byte[]{(byte) i, 1, 2, 3});
            // The dates are 1000 and 1001; the recovered video later reports 1001, which ties it
            // to pending[1].
            VideoRecovery.mark(pending[i], 1000L + i, true);
        }
        // The newer one plays but lost its sound track.
        TestDevice.facts(pending[1].getAbsolutePath(), 3000, false);
        File document = new File(c.getCacheDir(), "picked.mp4");
        Uri picked = Uri.parse("content://picker.documents/document/7");
        // The picker URI is backed by a cache file, so the export can be read back. The stream
        // helper wraps the checked IOException that a supplier cannot throw.
        shadowOf(c.getContentResolver()).registerOutputStreamSupplier(picked, () -> stream(() -> new FileOutputStream(document)));
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(picked, () -> stream(() -> new FileInputStream(document)));

        AlbumLock.unlock();
        ActivityController<RecoveryActivity> controller = Robolectric.buildActivity(RecoveryActivity.class).setup();
        Activity screen = controller.get();
        TestDevice.await(() -> texts(root(screen)).contains("복구 대기 2개"));
        find(root(screen), "원본 파일 내보내기").performClick();
        positive();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Pausing around the result mirrors a real return from the picker. Since pausing relocks
        // the album, it is unlocked again before the resume.
        controller.pause();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        AlbumLock.unlock();
        controller.resume();
        TestDevice.await(() -> dialogText().startsWith("원본 파일을 내보내고 사본 검증을 마쳤어요."));
        // The exported bytes equal pending[1], the one with the newer date.
        assertArrayEquals(Files.readAllBytes(pending[1].toPath()), Files.readAllBytes(document.toPath()));

        TestDevice.await(() -> texts(root(screen)).contains("복구 대기 2개"));
        find(root(screen), "복구 시도").performClick();
        // The null has-audio value is not "yes", so trackWarning(true, null) appends the
        // missing-sound warning to the success text.
        TestDevice.await(() -> dialogText().equals("영상을 복구했어요.\n" + VideoAudio.trackWarning(true, null)));
        assertEquals(1, album.list(false).size());
        // The duration of 3000 comes from TestDevice.facts and the date of 1001 from mark, both
        // carried into the album entry.
        assertEquals(3000, album.list(false).get(0).duration);
        assertEquals(1001, album.list(false).get(0).date);
        TestDevice.await(() -> texts(root(screen)).contains("복구 대기 1개"));
        find(root(screen), "삭제").performClick();
        positive();
        TestDevice.await(() -> texts(root(screen)).contains("복구 대기 영상이 없어요."));
        // A deleted pending video loses both its file and the ".video" file beside it.
        assertFalse(pending[0].exists() || new File(pending[0] + ".video").exists());
        assertEquals(0, album.pendingFolder().list().length);
    }

    @Test public void importCopiesOnceAndDeletesOnlyVerifiedOriginals() throws Exception {
        ContentResolver resolver = c.getContentResolver();
        Uri[] rows = new Uri[4];
        // Only rows 0 and 1 count as previous captures, so the screen says 2. Both are in
        // PlannewCamera, with and without the trailing slash. Row 2 is in another folder, and row
        // 3 is still pending.
        String[] folders = {"DCIM/PlannewCamera/", "DCIM/PlannewCamera", "DCIM/Camera/", "DCIM/PlannewCamera/"};
        for (int i = 0; i < 4; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + i + ".jpg");
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, folders[i]);
            row.put(MediaStore.MediaColumns.DATE_TAKEN, 1000L * (i + 1));
            row.put(MediaStore.MediaColumns.IS_PENDING, i == 3 ? 1 : 0);
            rows[i] = resolver.insert(LegacyAlbum.IMAGES, row);
            // Widths of 40 + i make every image's bytes different.
            try (OutputStream out = resolver.openOutputStream(rows[i])) { out.write(HelpersTest.jpeg(40 + i, 30)); }
        }
        AlbumLock.unlock();
        Activity screen = Robolectric.buildActivity(ImportActivity.class).setup().get();
        TestDevice.await(() -> texts(root(screen)).contains("이전 촬영 2개 · 먼저 복사해 주세요."));
        View copy = find(root(screen), "1. 앱 앨범에 복사");
        // The copy runs twice and the album stays at 2 each time, so a second copy adds no
        // duplicates.
        for (int run = 0; run < 2; run++) {
            copy.performClick();
            TestDevice.await(copy::isEnabled);
            assertTrue(texts(root(screen)).contains("2개를 앱 앨범에 보관했어요.\n"));
            assertEquals(2, MediaAlbum.files(c).list(false).size());
        }
        // The first album entry is rows[1], whose DATE_TAKEN of 2000 is newer than row 0's 1000.
        // Its source holds the MediaStore URI.
        assertEquals(rows[1].toString(), MediaAlbum.files(c).list(false).get(0).source);
        // The first original changed after the copy, so it no longer matches and must stay.
        try (OutputStream out = resolver.openOutputStream(rows[0])) { out.write(HelpersTest.jpeg(10, 10)); }
        find(root(screen), "2. 확인된 갤러리 원본 삭제").performClick();
        positive();
        // Deleting MediaStore originals goes through a consent IntentSender. The test sends it and
        // then feeds back the result under request code 721.
        TestDevice.await(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        shadowOf(screen).getLastIntentSenderRequest().send();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).callOnActivityResult(721, Activity.RESULT_OK, null);
        // IMG_0 is still listed as a previous capture, and the toast counts only the one verified
        // original that was deleted.
        TestDevice.await(() -> texts(root(screen)).contains("이전 촬영 1개 · 먼저 복사해 주세요.\n사진  IMG_0.jpg"));
        assertEquals("1개의 갤러리 원본을 삭제했어요.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lets a lambda throw checked exceptions, which stream then wraps.
     */
    interface Opener<T> { T open() throws Exception; }

    static <T> T stream(Opener<T> opener) {
        // Wrapping the failure as a RuntimeException lets openers that throw IOException serve as
        // content-resolver stream suppliers.
        try { return opener.open(); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
