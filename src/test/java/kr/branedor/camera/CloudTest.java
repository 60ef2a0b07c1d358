/*
 * Drives CloudActivity against the in-process CloudServer by tapping buttons by their label and
 * waiting on the activity's busy flag before it reads the status text. approve plays the person
 * who opens the login link and approves it for an account. A second device talks to the server
 * directly through http() with its own bearer token. The first test links, syncs both ways, brings
 * a deleted download back through CloudJob after one run is stopped, and is refused for another
 * account. The second test covers an unapproved link and a file over the size limit staying on the
 * device.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import host.CloudServer;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** CloudActivity links and syncs the album with the cloud album replacement. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    static final String SITE = "https://cloud.example";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Context c = RuntimeEnvironment.getApplication();
    HttpsServer server;

    /**
     * Unlocking before each test lets the activity read the album without a PIN screen.
     */
    @Before public void start() throws Exception { server = CloudServer.start(folder.getRoot()); AlbumLock.unlock(); }
    @After public void stop() { server.stop(0); }

    @Test public void linksSyncsBothWaysAndRefusesAnotherAccount() throws Exception {
        AlbumFiles album = MediaAlbum.files(c); album.savePhoto("photo one".getBytes()); album.savePhoto("photo two".getBytes());
        CloudActivity a = Robolectric.buildActivity(CloudActivity.class).setup().get();
        approve(a, "me"); tap(a, "연결 확인"); settle(a);
        assertTrue(state(a), state(a).startsWith("계정 연결됨 · 자동 동기화 켜짐\n계정 연결 완료"));
        // Another device of the same account uploads a photo.
        approve(CloudAlbum.hash("tablet"), "me"); byte[] other = "from the tablet".getBytes(); String id = CloudAlbum.hash("from the tablet");
        http("POST", "/api/camera/media", "tablet", new JSONObject().put("id", id).put("bytes", other.length).put("mime", "image/jpeg").put("date", 5).put("duration", 0).toString().getBytes());
        http("PUT", "/api/camera/file/" + id, "tablet", other);
        tap(a, "지금 동기화"); settle(a); // Robolectric's network is mobile data, and Wi-Fi only is on
        assertTrue(state(a), state(a).contains("\nWi-Fi 연결 또는 자동 동기화 설정을 확인해 주세요."));
        tap(a, "Wi-Fi에서만 동기화"); tap(a, "지금 동기화"); settle(a);
        // The two local photos go up and the tablet's photo comes down, leaving 3 items here and 3
        // on the server.
        assertTrue(state(a), state(a).contains("\n동기화 완료 · 올림 2개 / 받음 1개"));
        assertEquals(3, album.list(false).size());
        assertEquals(3, new JSONObject(http("GET", "/api/camera/media?after=", "tablet", null)).getJSONArray("items").length());
        // The downloaded photo is deleted here, downloads are reset, and the scheduled job brings it back.
        for (AlbumFiles.Entry e : album.list(false)) if (e.source.equals("investment-cloud")) album.deleteForever(album.move(e.file, true));
        album.savePhoto("photo three".getBytes());
        tap(a, "온라인 사진 다시 내려받기"); ok();
        assertEquals("자동 동기화가 켜져 있으면 다시 내려받아요.", ShadowToast.getTextOfLatestToast());
        CloudJob job = Robolectric.buildService(CloudJob.class).create().get();
        // The re-download request left job 7411 pending, and its id is reused for both manual runs
        // below.
        int jobId = a.getSystemService(JobScheduler.class).getPendingJob(7411).getId();
        // The system stops a job still waiting behind another run, handing the stop its own parameters object.
        CloudJob stopped = Robolectric.buildService(CloudJob.class).create().get();
        // Starting and stopping while the test holds CloudAlbum.LOCK makes the stop reach the run
        // before its worker can take that lock. settle then waits until no thread named
        // camera-account-sync is left.
        synchronized (CloudAlbum.LOCK) { stopped.onStartJob(params(jobId)); stopped.onStopJob(params(jobId)); }
        settle(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("camera-account-sync")));
        assertEquals("동기화 대기 · 다음 연결 때 이어서 진행해요.", CloudAlbum.prefs(c).getString("status", ""));
        assertFalse(shadowOf(stopped).getIsJobFinished());
        job.onStartJob(params(jobId));
        settle(() -> !shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // The sync uploads one item (photo three) and downloads one (the deleted photo), bringing
        // the album to 4.
        assertEquals("동기화 완료 · 올림 1개 / 받음 1개", CloudAlbum.prefs(c).getString("status", ""));
        assertEquals(4, album.list(false).size());
        // A link approved for a different account is refused and leaves the album unlinked.
        approve(a, "someone else"); tap(a, "연결 확인"); settle(a);
        assertTrue(state(a), state(a).startsWith("계정 연결 전 · 자동 동기화 꺼짐\n이 앨범에 처음 연결한 투자노트 계정으로 로그인해 주세요."));
    }

    @Test public void serverRefusalsAndSizeLimitsReachTheUser() throws Exception {
        AlbumFiles album = MediaAlbum.files(c); File big = album.pending();
        // setLength makes a 65 MiB file without writing its contents, which is above the 64MB
        // limit named in the final status.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(65L * 1024 * 1024); }
        album.commit(big, true, 1, 1000, "", ""); album.savePhoto("small".getBytes());
        CloudActivity a = Robolectric.buildActivity(CloudActivity.class).setup().get();
        // The login dialog is left unconfirmed and nothing was approved, so the check must report
        // that the link was not approved.
        tap(a, "투자노트 계정으로 로그인"); tap(a, "연결 확인"); settle(a); // not yet approved in the browser
        assertTrue(state(a), state(a).startsWith("계정 연결 전 · 자동 동기화 꺼짐\n연결이 승인되지 않았어요."));
        approve(a, "me"); tap(a, "연결 확인"); settle(a); tap(a, "Wi-Fi에서만 동기화"); tap(a, "지금 동기화"); settle(a);
        assertTrue(state(a), state(a).contains("\n동기화 완료 · 올림 1개 / 받음 0개\n64MB 초과 1개는 기기에만 있어요."));
    }

    /** Plays the person: opens the app's login link in the "browser", checks the code and approves it for account. */
    void approve(CloudActivity a, String account) throws Exception {
        tap(a, "투자노트 계정으로 로그인"); AlertDialog d = ok();
        Uri link = shadowOf(a).getNextStartedActivity().getData();
        // The dialog title from its seventh character on must appear in the page the link opens,
        // the way a person compares the code on both screens.
        assertTrue(http("GET", link.toString().substring(SITE.length()), null, null).contains(shadowOf(d).getTitle().toString().substring(6)));
        approve(link.getQueryParameter("hash"), account);
    }

    void approve(String hash, String account) throws Exception {
        assertTrue(http("POST", "/camera/connect", null, ("hash=" + hash + "&name=tab&account=" + Uri.encode(account)).getBytes()).contains("연결을 승인했어요."));
    }

    /**
     * Bodies of responses with status 400 or above come from the error stream, so callers can read
     * refusal pages as well as successes. A null token sends no Authorization header, and a null
     * body sends no request body.
     */
    static String http(String method, String path, String token, byte[] body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(SITE + path).openConnection(); h.setRequestMethod(method);
        if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) { h.setDoOutput(true); h.getOutputStream().write(body); }
        try (InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static String state(CloudActivity a) { return a.state.getText().toString(); }
    static AlertDialog ok() { AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog(); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); return d; }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Each call builds a new parameters object for jobId, so a start and a stop can receive
     * different objects, as the system does.
     */
    static JobParameters params(int jobId) { return new JobParameters(null, null, jobId, new PersistableBundle(), null, null, 0, false, false, false, null, null, null); }
    static void settle(CloudActivity a) throws Exception { settle(() -> a.busy); }
    /**
     * Always sleeps 20 ms and drains the main looper at least once, then repeats while working
     * holds, with no time limit.
     */
    static void settle(BooleanSupplier working) throws Exception { do { Thread.sleep(20); idle(); } while (working.getAsBoolean()); }
    static void tap(CloudActivity a, String label) { find(a.getWindow().getDecorView(), label).performClick(); idle(); }
    static View find(View v, String label) {
        // contentEquals compares the view's CharSequence text with the label, styled or not. The
        // search goes depth first and returns the first match, or null.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), label); if (f != null) return f; }
        return null;
    }
}
