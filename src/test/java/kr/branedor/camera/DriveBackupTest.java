/*
 * Runs the album's Drive backup against the in-process DriveServer. choose() connects or restores
 * from the 관리 sheet, answering both the account chooser and the PIN screen the album asks for on
 * its return. BackupJob runs are started by hand: the first is stopped mid-upload while the test
 * holds the server's monitor, and the second resumes the same session and finishes. The test then
 * restores a deleted item, revokes the token to reach the reconnect message, and checks how the
 * sheet's switches change the pending jobs. await polls with a time limit while draining the main
 * looper, and tap clicks the nearest clickable ancestor of a label.
 */
package kr.branedor.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import host.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Connect Drive backup from the album's 관리 sheet, back up through BackupJob, resume, restore, 401. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private static final String ME = "me@example.com";
    private final File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drive");
    private final SharedPreferences prefs = BackupState.prefs(RuntimeEnvironment.getApplication());
    private DriveServer drive;
    private ActivityController<GalleryActivity> screen;
    private Activity album;

    @Before public void start() throws Exception {
        drive = DriveServer.start(data);
        // choose() types this same PIN again on the PIN screen.
        AlbumLock.setPin(RuntimeEnvironment.getApplication(), "123456");
        AlbumLock.unlock();
    }

    @After public void stop() {
        drive.stop();
    }

    @Test public void connectBackUpResumeRestoreAndRejectedToken() throws Exception {
        AlbumFiles files = MediaAlbum.files(RuntimeEnvironment.getApplication());
        byte[] small = jpeg(64), large = jpeg(1400);
        // More than 1,100,000 bytes means this item cannot finish uploading within its first 1 MiB
        // (1,048,576 bytes).
        assertTrue(large.length > 1_100_000);
        commit(files, small, 1000L);
        File big = commit(files, large, 2000L);
        screen = Robolectric.buildActivity(GalleryActivity.class).setup();
        album = screen.get();
        await(() -> text(album.getWindow().getDecorView(), "사진·영상 2개"));

        choose("계정 연결");
        await(() -> "드라이브 백업을 연결했어요.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(album.getSystemService(JobScheduler.class).getPendingJob(BackupState.NOW));

        // The system stops the first run (Wi-Fi gone) while the newest item's first 1 MiB is on its way.
        BackupJob first = Robolectric.buildService(BackupJob.class).create().get();
        JobParameters params = params();
        // While this thread holds the server's monitor, the await waits for a BLOCKED thread whose
        // top frame is upload. That places the stop in the middle of the large item.
        synchronized (drive) {
            first.onStartJob(params);
            await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState()
                    == Thread.State.BLOCKED && t.getValue().length > 0 && t.getValue()[0].getMethodName().equals("upload")));
            // The system hands the stop its own parameters object, not the one the start had.
            first.onStopJob(params());
        }
        await(() -> "백업 대기 · 연결되면 이어서 진행해요.".equals(prefs.getString("status", "")));
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("camera-drive-backup")));
        assertFalse(shadowOf(first).getIsJobFinished());
        // Exactly one .part of 1 << 20 bytes shows that the first chunk arrived and the upload was
        // left unfinished on the server.
        File[] parts = data.listFiles((d, n) -> n.endsWith(".part"));
        assertEquals(1 << 20, parts[0].length());

        BackupJob second = run();
        assertFalse(shadowOf(second).getIsRescheduleNeeded());
        assertEquals("백업 완료 · 2개를 드라이브에서 확인했어요.", prefs.getString("status", ""));
        // The same upload session went on, so no cut-off part is left on the replacement.
        assertEquals(0, data.listFiles((d, n) -> n.endsWith(".part")).length);
        // No stored .bin equals the original JPEG bytes, so the backup is not kept as the plain
        // file.
        for (File stored : data.listFiles((d, n) -> n.endsWith(".bin")))
            assertFalse(Arrays.equals(large, Files.readAllBytes(stored.toPath())));

        String digest = AlbumFiles.digest(big);
        files.deleteForever(files.move(big, true));
        choose("백업에서 복원");
        await(() -> "복원 1개 · 이미 있음 1개 · 실패 0개".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, files.list(false).size());
        // list(false) is newest first, so entry 0 is the restored large photo, and its digest must
        // match the one taken before deletion.
        assertEquals(digest, files.list(false).get(0).digest);

        drive.revoke(ME);
        // After the revoke, this run's requests are rejected, and the sheet reports that the
        // account needs reconnecting.
        run();
        tap(album.getWindow().getDecorView(), "관리");
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "구글 계정 다시 연결이 필요해요."));

        JobScheduler jobs = album.getSystemService(JobScheduler.class);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wi-Fi에서만");
        // Turning off Wi-Fi only reschedules both the periodic job and the immediate job to use
        // any network.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.getPendingJob(BackupState.PERIODIC).getNetworkType());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.getPendingJob(BackupState.NOW).getNetworkType());
        tap(album.getWindow().getDecorView(), "관리");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "자동 백업");
        // Turning off 자동 백업 cancels the periodic job.
        assertNull(jobs.getPendingJob(BackupState.PERIODIC));
    }

    /** Picks the account in the chooser, another app's screen that locks the album, then enters the PIN again. */
    private void choose(String row) throws Exception {
        tap(album.getWindow().getDecorView(), "관리");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), row);
        // The chooser is started for a result. Pausing before the result and resuming after it
        // mimics leaving for another app, so the album then asks for the PIN.
        Intent chooser = shadowOf(album).getNextStartedActivityForResult().intent;
        screen.pause();
        shadowOf(album).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ME));
        screen.resume();
        Intent asked = shadowOf(album).getNextStartedActivityForResult().intent;
        screen.pause();
        // The PIN screen is built from the exact intent the album started, and its OK result is
        // handed to the album only after the screen finishes.
        Activity pin = Robolectric.buildActivity(AlbumPinActivity.class, asked).setup().get();
        for (char digit : "123456".toCharArray()) tap(pin.getWindow().getDecorView(), String.valueOf(digit));
        await(pin::isFinishing);
        shadowOf(album).receiveResult(asked, Activity.RESULT_OK, null);
        screen.resume();
    }

    private BackupJob run() throws Exception {
        BackupJob job = Robolectric.buildService(BackupJob.class).create().get();
        job.onStartJob(params());
        await(() -> shadowOf(job).getIsJobFinished());
        return job;
    }

    /**
     * A new object on each call, so the stop in the test gets different parameters than the start.
     */
    private static JobParameters params() {
        return new JobParameters(null, null, BackupState.NOW, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
    }

    private static File commit(AlbumFiles files, byte[] bytes, long date) throws Exception {
        File pending = files.pending();
        Files.write(pending.toPath(), bytes);
        // The digest is taken from the pending file before commit, so each entry carries a real
        // digest that restore can compare later.
        return files.commit(pending, false, date, 0L, "", AlbumFiles.digest(pending));
    }

    private static byte[] jpeg(int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Random pixels seeded by size keep the JPEG from compressing well, which is how 1400 px
        // gets past 1.1 MB.
        Random random = new Random(size);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 3,000 rounds of 20 ms allow about 60 seconds before the test fails.
            assertTrue("timed out", i < 3000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View find(View v, Predicate<String> label) {
        if (v instanceof TextView && label.test(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean text(View root, String label) {
        return find(root, t -> t.contains(label)) != null;
    }

    private static void tap(View root, String label) {
        View v = find(root, label::equals);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
