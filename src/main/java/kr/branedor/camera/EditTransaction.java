/*
 * Holds the pending file for one edited output until it is committed to the album. Cancel, or
 * close without a commit, deletes that file. Every method locks the instance, so a cancel from
 * another thread cannot interleave with a commit.
 */
package kr.branedor.camera;

import java.io.File;
import java.io.IOException;

/** Owns a pending album file until it is committed. */
final class EditTransaction implements AutoCloseable {
    final File pending;
    private final AlbumFiles album;
    private boolean committed;
    private boolean canceled;
    EditTransaction(AlbumFiles album) throws IOException {
        this.album = album;
        pending = album.pending();
    }
    synchronized boolean canceled() { return canceled; }
    synchronized void check() throws IOException {
        if (canceled) throw new IOException("편집 저장을 취소했어요.");
    }
    /**
     * Checking first means a canceled edit is never saved. A second commit is refused, and
     * committed is set only after the album commit returns without throwing.
     */
    synchronized File commit(boolean video, long duration) throws IOException {
        check();
        if (committed) throw new IOException("Already saved");
        File saved = album.commit(pending, video, System.currentTimeMillis(), duration, "", "");
        committed = true;
        return saved;
    }
    synchronized void cancel() {
        if (!committed) {
            canceled = true;
            pending.delete();
        }
    }
    @Override public synchronized void close() {
        if (!committed) pending.delete();
    }
}
