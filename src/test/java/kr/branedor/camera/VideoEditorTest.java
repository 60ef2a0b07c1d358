/*
 * Exercises VideoEditorActivity on an album video that exists only as ShadowMediaExtractor tracks
 * and ShadowMediaMetadataRetriever facts. open() commits a two-byte file to the album and
 * registers a rotated H.264 track and an AAC track for its path. It then sets and unlocks the
 * album PIN and starts the editor, waiting until the save button is enabled. type() enters a start
 * or end time through the time dialog, find() locates TextViews by text prefix, and until() polls
 * the main looper. The tests check a trim saved as a new silent album video, cancelling a save,
 * range validation, and the discarding of an output with no registered facts.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** An album video trimmed with typed seconds and saved without sound as a new album video. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {
    /**
     * The extractor hands out these bytes as the track samples. A silent save is compared against
     * videoSamples alone.
     */
    private final byte[] videoSamples = {1, 2, 3, 4, 5, 6}, audioSamples = {7, 8, 9};
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(). source is the committed album file the editor works on.
     */
    private AlbumFiles album;
    private File source;

    @Test public void trimsIntoNewAlbumVideoAndCancelLeavesNothing() throws Exception {
        VideoEditorActivity editor = open();
        View screen = editor.getWindow().getDecorView();
        TextView save = find(screen, TextView.class, "편집본 저장");
        type(find(screen, TextView.class, "시작 "), "1");
        type(find(screen, TextView.class, "끝 "), "2.5");
        // Start 1 s and end 2.5 s select 1.5 s of the 4 s total, which comes from the "4000"
        // duration facts.
        assertEquals("선택 1.5초 / 전체 4초", find(screen, TextView.class, "선택 ").getText().toString());
        // Turns off sound for the edited copy.
        find(screen, TextView.class, "편집본에 소리").performClick();

        save.performClick();
        // The second click cancels the save the first one started, and the label returning to its
        // idle text shows the cancel took effect.
        save.performClick();
        assertEquals("편집본 저장", save.getText().toString());

        save.performClick();
        // Registers 2.5 s of video and no sound track for each file in the pending folder at this
        // moment, so the editor's check of the new output can pass.
        for (File output : album.pendingFolder().listFiles()) facts(output, "2500", null);
        until(editor::isFinishing);
        List<AlbumFiles.Entry> items = album.list(false);
        assertEquals(2, items.size());
        // The album's order is not relied on. The saved item is whichever entry is not the source.
        File saved = items.get(items.get(0).file.equals(source) ? 1 : 0).file;
        assertTrue(saved.getName().endsWith(".mp4"));
        assertEquals(Uri.fromFile(saved), shadowOf(editor).getResultIntent().getData());
        // The muxer here writes the samples as they come: the video's alone, the sound left out.
        assertArrayEquals(videoSamples, Files.readAllBytes(saved.toPath()));
        // The source's two bytes are untouched.
        assertArrayEquals(new byte[] {42, 43}, Files.readAllBytes(source.toPath()));
        // Neither the cancelled save nor the finished one leaves anything pending.
        assertEquals(0, album.pendingFolder().list().length);
    }

    /** A typed end before the start keeps the dialog open; an output the media stack cannot read is not saved. */
    @Test public void rejectsBadRangeAndUnreadableOutput() throws Exception {
        VideoEditorActivity editor = open();
        View screen = editor.getWindow().getDecorView();
        type(find(screen, TextView.class, "시작 "), "3");
        // An end of 2 s after a start of 3 s gives a negative range.
        AlertDialog dialog = type(find(screen, TextView.class, "끝 "), "2");
        assertTrue(dialog.isShowing());
        assertEquals("최소 0.5초 이상, 영상 길이 안에서 구간을 선택해 주세요.",
                find(dialog.getWindow().getDecorView(), EditText.class, "").getError().toString());
        dialog.dismiss();

        TextView save = find(screen, TextView.class, "편집본 저장");
        // The output of this save has no registered facts. The editor reports a finished-state
        // message, restores the button, keeps only the source in the album and clears the pending
        // folder.
        save.performClick();
        TextView status = find(screen, TextView.class, "편집본 저장 중");
        until(() -> status.getText().toString().startsWith("완성된"));
        assertEquals("편집본 저장", save.getText().toString());
        assertEquals(1, album.list(false).size());
        assertEquals(0, album.pendingFolder().list().length);
    }

    /** Puts a recording into the album with the facts a phone reports for it, and opens it unlocked. */
    private VideoEditorActivity open() throws Exception {
        album = MediaAlbum.files(app);
        File pending = album.pending();
        Files.write(pending.toPath(), new byte[] {42, 43});
        // The 4000 here matches the duration facts registered below.
        source = album.commit(pending, true, 1000, 4000, "", "");
        // An H.264 track turned 90° and an AAC track.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        // The video track carries a 90-degree rotation in its format.
        video.setInteger(MediaFormat.KEY_ROTATION, 90);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()), video, videoSamples);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1), audioSamples);
        facts(source, "4000", "yes");
        // A PIN is set and then unlocked, so the editor opens with the album unlocked.
        AlbumLock.setPin(app, "123456");
        AlbumLock.unlock();
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class,
                new Intent(app, VideoEditorActivity.class).setData(Uri.fromFile(source))).setup().get();
        // The editor enables saving only after it has loaded the source, so tests start from that
        // point.
        until(find(editor.getWindow().getDecorView(), TextView.class, "편집본 저장")::isEnabled);
        return editor;
    }

    /**
     * duration is passed as the string the retriever would report. A null audio leaves HAS_AUDIO
     * unregistered.
     */
    private static void facts(File file, String duration, String audio) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        if (audio != null) {
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio);
        }
    }

    /** Opens the time dialog through its button, types the seconds and applies them. */
    private static AlertDialog type(TextView button, String seconds) {
        button.performClick();
        // Idling shows the dialog before it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An empty prefix matches every EditText, so this finds the first one in the dialog.
        find(dialog.getWindow().getDecorView(), EditText.class, "").setText(seconds);
        // The dialog is returned so the caller can check whether it stayed open after applying.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    static <T extends TextView> T find(View view, Class<T> type, String prefix) {
        // Matches by type and text prefix, depth-first, and returns null when nothing matches.
        if (type.isInstance(view) && ((TextView) view).getText().toString().startsWith(prefix)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, prefix);
            if (found != null) return found;
        }
        return null;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Checks, sleeps 10 ms, then idles, up to 500 times, so the wait is at least 5 s in sleep
        // alone. The final assertion fails if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
