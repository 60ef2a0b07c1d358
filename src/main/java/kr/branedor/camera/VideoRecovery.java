/*
 * Tracks video recordings in progress so that a file left behind by an interrupted recording can
 * be found and saved later. Each pending video file gets a sibling journal, written atomically,
 * that holds the capture date and whether audio was expected. ACTIVE holds the paths currently
 * owned by a recording or a claim, so that list never offers them. begin registers a file, list
 * scans the pending folder for files that have a journal, and claim marks one entry before commit
 * or export. release unmarks a file and deletes it and its journal if it is empty.
 */
package kr.branedor.camera;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class VideoRecovery {
    /**
     * Absolute paths of pending files in use; every read and write happens under the class lock,
     * through synchronized methods or the block in claim.
     */
    private static final Set<String> ACTIVE = new HashSet<>();

    /**
     * The journal is the pending path with ".video" appended; during a write AtomicFile can leave
     * a ".video.bak" backup, which list also accepts as proof of a journal.
     */
    private static AtomicFile journal(File pending) {
        return new AtomicFile(new File(pending.getPath() + ".video"));
    }

    /**
     * The path is registered before the journal exists, so a concurrent list cannot offer a file
     * that is still recording; if the journal write fails, release drops the mark again.
     */
    static synchronized File begin(Context context, long date, boolean audio) throws IOException {
        File pending = MediaAlbum.files(context).pending();
        ACTIVE.add(pending.getAbsolutePath());
        try {
            mark(pending, date, audio);
            return pending;
        } catch (IOException error) {
            release(pending);
            throw error;
        }
    }

    /**
     * startWrite and finishWrite mean a reader sees the old journal or the new one, never half of
     * one; any failure, JSON included, is rethrown as IOException, and failWrite runs only once a
     * stream was opened.
     */
    static void mark(File pending, long date, boolean audio) throws IOException {
        AtomicFile store = journal(pending);
        FileOutputStream stream = null;
        try {
            byte[] content = new JSONObject().put("date", date).put("audio", audio)
                    .toString().getBytes(StandardCharsets.UTF_8);
            stream = store.startWrite();
            stream.write(content);
            store.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) {
                store.failWrite(stream);
            }
            throw new IOException("영상 복구 정보를 보관하지 못했어요.", error);
        }
    }

    /**
     * A missing or unreadable journal still yields an entry, using the file's modification time
     * and assuming audio was expected.
     */
    private static Item read(File pending) {
        try {
            JSONObject json = new JSONObject(
                    new String(journal(pending).readFully(), StandardCharsets.UTF_8));
            return new Item(pending, json.getLong("date"), json.getBoolean("audio"));
        } catch (Exception ignored) {
            return new Item(pending, pending.lastModified(), true);
        }
    }

    static synchronized List<Item> list(Context context) throws IOException {
        File directory = MediaAlbum.files(context).pendingFolder();
        File[] candidates = directory.listFiles();
        if (candidates == null) {
            throw new IOException("복구할 영상을 확인하지 못했어요.");
        }
        List<Item> recoverable = new ArrayList<>();
        for (File candidate : candidates) {
        // A candidate must be a regular ".pending" file that is not active, whose canonical
        // location is directly in the folder, and that has a journal or its backup.
        if (candidate.getName().endsWith(".pending") && candidate.isFile()
                    && !ACTIVE.contains(candidate.getAbsolutePath())
                    && candidate.getCanonicalFile().getParentFile().equals(directory)
                    && (new File(candidate.getPath() + ".video").exists()
                    || new File(candidate.getPath() + ".video.bak").exists())) {
                // An empty file holds nothing to recover, so release deletes it and its journal
                // instead of listing it.
                if (candidate.length() == 0L) {
                    release(candidate);
                } else {
                    recoverable.add(read(candidate));
                }
            }
        }
        // Newest first: dates 200 and 100 compare as compare(100, 200) < 0, so 200 is placed
        // ahead.
        recoverable.sort((first, second) -> Long.compare(second.date, first.date));
        return recoverable;
    }

    /**
     * Any metadata failure becomes one IOException and leaves the pending file and journal
     * untouched. A duration that is missing, unparsable or zero fails the same way, as does a file
     * without a video track.
     */
    static Saved commit(Context context, File pending) throws IOException {
        Item item = read(pending);
        long duration;
        String warning;
        try (MediaMetadataRetriever metadata = new MediaMetadataRetriever()) {
            metadata.setDataSource(pending.getAbsolutePath());
            duration = Long.parseLong(metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (duration <= 0L || !"yes".equals(metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                throw new IOException();
            }
            warning = VideoAudio.trackWarning(item.audio, metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (Exception error) {
            throw new IOException("영상이 정상적으로 닫히지 않아 아직 복구하지 못했어요. 원본 파일은 보관하고 있어요.", error);
        }
        // If MediaAlbum's commit throws, the journal is not deleted, so the entry stays
        // recoverable.
        File video = MediaAlbum.files(context).commit(
                pending, true, item.date, duration, "", "");
        journal(pending).delete();
        release(pending);
        return new Saved(Uri.fromFile(video), warning);
    }

    /**
     * Claiming first keeps list, discard and a second recover away from this file; finally unmarks
     * it even when commit fails.
     */
    static Saved recover(Context context, File pending) throws IOException {
        claim(context, pending);
        try {
            return commit(context, pending);
        } finally {
            release(pending);
        }
    }

    /**
     * Only a file that list currently offers can be claimed, and the lookup and the mark happen
     * under one lock, so two callers cannot claim the same file; list's own lock is reentrant.
     */
    static void claim(Context context, File pending) throws IOException {
        synchronized (VideoRecovery.class) {
            boolean found = false;
            for (Item item : list(context)) {
                if (item.file.equals(pending)) {
                    found = true;
                }
            }
            if (!found) {
                throw new IOException("촬영 중이거나 이미 처리한 영상이에요.");
            }
            ACTIVE.add(pending.getAbsolutePath());
        }
    }

    /**
     * The copy runs with the file claimed; afterwards release keeps a non-empty pending file and
     * its journal for later recovery.
     */
    static void export(Context context, File pending, VerifiedMediaCopy.Target destination,
            VerifiedMediaCopy.Check cancellation) throws IOException {
        claim(context, pending);
        try {
            VerifiedMediaCopy.export(pending, destination, cancellation);
        } finally {
            release(pending);
        }
    }

    /**
     * Null is ignored. A missing or empty file loses its journal, and an empty one is also
     * deleted; a non-empty file keeps both so that list can offer it again.
     */
    static synchronized void release(File pending) {
        if (pending == null) {
            return;
        }
        ACTIVE.remove(pending.getAbsolutePath());
        if (!pending.exists() || pending.length() == 0L) {
            if (pending.exists()) {
                pending.delete();
            }
            journal(pending).delete();
        }
    }

    /**
     * Only a listed file is deleted, so active recordings are never discarded; the journal is
     * removed only after the video itself was deleted.
     */
    static synchronized boolean discard(Context context, File pending) throws IOException {
        for (Item item : list(context)) {
            if (item.file.equals(pending)) {
                if (!pending.delete()) {
                    return false;
                }
                journal(pending).delete();
                return true;
            }
        }
        return false;
    }

    /**
     * One recoverable recording, with its date and audio expectation taken from the journal or
     * from the fallbacks in read.
     */
    static final class Item {
        final File file;
        final long date;
        final boolean audio;

        Item(File file, long date, boolean audio) {
            this.file = file;
            this.date = date;
            this.audio = audio;
        }
    }

    /**
     * Result of a commit: the URI of the saved file and the text VideoAudio.trackWarning returned.
     */
    static final class Saved {
        final Uri uri;
        final String warning;

        Saved(Uri uri, String warning) {
            this.uri = uri;
            this.warning = warning;
        }
    }
}
