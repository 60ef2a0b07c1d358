/*
 * Exercises GalleryActivity only through its views. Items are committed straight into the album
 * files, then the test taps list rows and sheet entries and waits for status texts. The first test
 * covers list order and labels, trash, restore and permanent delete, the edit and share intents
 * along with the share provider's file checks, and saving a gallery copy twice. The second checks
 * that each 관리 row starts its screen with the right extras. Sheet entries are found by a content
 * description that starts with the title and " ·".
 */
package kr.branedor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The album lists, trashes, restores, deletes, saves, shares and edits its items. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private View root;

    @Test public void albumManagesItsItems() throws Exception {
        AlbumFiles files = MediaAlbum.files(app);
        // The items are dated one day apart, so the list shows newest first, and the video's
        // 65,000 ms appears as 1:05.
        File older = item(files, false, 1, 0), video = item(files, true, 2, 65_000), newest = item(files, false, 3, 0);
        AlbumLock.unlock();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        root = gallery.getWindow().getDecorView();
        await("사진·영상 3개");
        ViewGroup list = list();
        assertEquals(date(newest), label(list, 0, 0));
        assertEquals(date(video), label(list, 1, 0));
        assertEquals("영상 · 1:05", label(list, 1, 1));
        assertEquals(date(older), label(list, 2, 0));

        sheet(0, "휴지통으로 이동");
        await("사진·영상 2개");
        sheet(0, "휴지통으로 이동");
        await("사진·영상 1개");
        // Requiring a click listener picks the tappable 관리 view and not just any text with that
        // label.
        tap(find(root, v -> "관리".equals(text(v)) && v.hasOnClickListeners()));
        tap(sheetRow("휴지통"));
        await("휴지통 2개");
        // Trash also lists newest first, so the restore brings back newest and the permanent
        // delete removes video, as the checks below confirm.
        sheet(0, "복원");
        await("휴지통 1개");
        sheet(0, "영구 삭제");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("휴지통이 비어 있어요.");
        // A permanent delete leaves the file in neither the media folder nor the trash folder.
        assertFalse(video.exists() || new File(app.getNoBackupFilesDir(), "camera-album/trash/" + video.getName()).exists());
        tap(find(root, v -> "돌아가기".equals(v.getContentDescription())));
        await("사진·영상 2개");
        assertEquals(date(newest), label(list(), 0, 0));

        sheet(0, "편집");
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(newest), edit.getData());
        sheet(0, "공유");
        // Sharing starts a chooser, and the real send intent is its EXTRA_INTENT. Its stream URI
        // must return the item's bytes, type and name.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = app.getContentResolver();
        try (InputStream in = resolver.openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(newest.toPath()), in.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(shared));
        try (Cursor row = resolver.query(shared, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(newest.getName(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(newest.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A file placed in pending must stay unreachable through the share URI, both by an encoded
        // ../ path and by a bare name that is not in the album.
        File outside = new File(app.getNoBackupFilesDir(), "camera-album/pending/IMG_x.jpg");
        Files.write(outside.toPath(), new byte[]{1});
        for (String name : new String[]{"..%2Fpending%2FIMG_x.jpg", "IMG_x.jpg"})
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://kr.branedor.camera.share/" + name)));

        sheet(0, "갤러리에 저장");
        await("사진·영상 2개");
        assertEquals("갤러리에 사본을 저장했어요.", ShadowToast.getTextOfLatestToast());
        sheet(0, "갤러리에 저장");
        await("사진·영상 2개");
        // The second save finds an identical copy, and only one MediaStore image row exists
        // afterwards.
        assertEquals("갤러리에 같은 사본이 이미 있어요.", ShadowToast.getTextOfLatestToast());
        try (Cursor copies = resolver.query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertEquals(1, copies.getCount());
        }
    }

    /** The 관리 sheet marks an unread recording log and opens each album screen and lock step. */
    @Test public void manageSheetOpensTheAlbumScreens() throws Exception {
        // Finishing a recording log entry leaves it unread, which the first sheet row must report.
        RecordingHistory.finish(app, RecordingHistory.begin(app), 1000, 1, 0, null);
        AlbumLock.unlock();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        root = gallery.getWindow().getDecorView();
        await("아직 사진이나 영상이 없어요.");
        String[] rows = {"촬영 기록", "영상 복구", "이전 촬영 가져오기", "앨범 동기화", "비밀번호 변경", "지문 잠금 해제"};
        Class<?>[] screens = {RecordingHistoryActivity.class, RecoveryActivity.class, ImportActivity.class,
                CloudActivity.class, AlbumPinActivity.class, AlbumPinActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(find(root, v -> "관리".equals(text(v)) && v.hasOnClickListeners()));
            if (i == 0) assertEquals("촬영 기록 · 새 기록이 있어요", sheetRow(rows[i]).getContentDescription());
            tap(sheetRow(rows[i]));
            Intent started = shadowOf(gallery).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Both rows open AlbumPinActivity, but only the PIN-change row sets change and only
            // the fingerprint row sets enableBiometric.
            assertEquals(i == 4, started.getBooleanExtra("change", false));
            assertEquals(i == 5, started.getBooleanExtra("enableBiometric", false));
        }
    }

    private static File item(AlbumFiles files, boolean video, int day, long duration) throws Exception {
        File pending = files.pending();
        try (FileOutputStream out = new FileOutputStream(pending)) { out.write(new byte[]{(byte) day, 2, 3}); }
        // Day d gives the date 1,700,000,000,000 + d × 86,400,000 ms; for example, day 2 gives
        // 1,700,172,800,000.
        return files.commit(pending, video, 1_700_000_000_000L + day * 86_400_000L, duration, "", "");
    }

    private static String date(File file) {
        // The second underscore-separated part of the file name holds the date in milliseconds,
        // formatted here the same way as the list label.
        return new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm", java.util.Locale.KOREA)
                .format(new java.util.Date(Long.parseLong(file.getName().split("_")[1])));
    }

    private ViewGroup list() {
        return (ViewGroup) ((ScrollView) find(root, v -> v instanceof ScrollView)).getChildAt(0);
    }

    private static String label(ViewGroup list, int row, int line) {
        return text(((ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1)).getChildAt(line));
    }

    private void sheet(int row, String action) {
        tap(list().getChildAt(row));
        tap(sheetRow(action));
    }

    private static View sheetRow(String title) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> String.valueOf(v.getContentDescription()).startsWith(title + " ·"));
    }

    private static void tap(View view) {
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the worker until the status reads so and the list is rebuilt (enabled). */
    private void await(String status) throws InterruptedException {
        Predicate<View> shown = v -> status.equals(text(v));
        // Up to 500 rounds of 10 ms, about 5 seconds. The looper is drained before each check so
        // that posted updates land, and a disabled first row means the list is still being
        // rebuilt.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (find(root, shown) != null && (list().getChildCount() == 0 || list().getChildAt(0).isEnabled())) return;
            Thread.sleep(10);
        }
        throw new AssertionError("status never became " + status);
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static View find(View view, Predicate<View> match) {
        // The view itself is tested before its children, depth first, and null comes back when
        // nothing matches.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }
}
