/*
 * Runs the Drive backup on its own thread for each scheduled job, with a cancel flag per job id
 * that onStopJob sets. The worker holds BackupState.LOCK so runs never overlap, sets
 * BackupState.working while backup runs, and passes a check that aborts on cancel, deadline or
 * disable. jobFinished is posted to the main thread and skipped once the job was stopped.
 * Afterwards, if BackupState.dirty was set meanwhile, it is cleared and another run is requested.
 */
package kr.branedor.camera;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackupJob extends JobService {
    private final ConcurrentHashMap<Integer, AtomicBoolean> runs = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // onStopJob finds the running worker through this flag, by job id, since the system hands
        // the stop its own parameters object.
        runs.put(params.getJobId(), cancelled);
        new Thread(() -> {
            boolean retry = false;
            synchronized (BackupState.LOCK) {
                if (cancelled.get() || !BackupState.configured(this)
                        || !BackupState.prefs(this).getBoolean("enabled", false)) {
                    runs.remove(params.getJobId(), cancelled);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A stopped job is already over for the system, so jobFinished is skipped.
                        if (!cancelled.get()) jobFinished(params, false);
                    });
                    return;
                }
                BackupState.working = true;
                // Seven minutes: 7 × 60 × 1000 = 420000 ms from now.
                long deadline = SystemClock.elapsedRealtime() + 7L * 60L * 1000L;
                try {
                    // Abort when cancelled, past the deadline, or when backup is turned off.
                    BackupEngine.backup(this, () -> {
                        if (cancelled.get() || SystemClock.elapsedRealtime() > deadline
                                || !BackupState.prefs(this).getBoolean("enabled", false))
                            throw new InterruptedIOException();
                    });
                } catch (Exception error) {
                    // An interruption shows a waiting status and any other error a readable
                    // message; both ask for a retry.
                    BackupState.status(this, error instanceof InterruptedIOException
                            ? "백업 대기 · 연결되면 이어서 진행해요."
                            : BackupState.readable(error));
                    retry = true;
                } finally {
                    // Cleared under request's lock, so a request that saw working has set dirty
                    // before the check below reads it.
                    synchronized (BackupState.class) { BackupState.working = false; }
                }
            }
            boolean wantsRetry = retry;
            new Handler(Looper.getMainLooper()).post(() -> {
                runs.remove(params.getJobId(), cancelled);
                if (!cancelled.get()) jobFinished(params, wantsRetry);
                if (BackupState.dirty) {
                    BackupState.dirty = false;
                    BackupState.request(this);
                }
            });
        }, "camera-drive-backup").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AtomicBoolean cancelled = runs.get(params.getJobId());
        if (cancelled != null) cancelled.set(true);
        // Returning true asks the system to reschedule, only while backup is still enabled.
        return BackupState.prefs(this).getBoolean("enabled", false);
    }
}
