/*
 * Runs CloudAlbum.sync as a job on a background thread, serialized by CloudAlbum.LOCK and limited
 * to seven minutes. onStartJob keeps a stop flag per job id in runs, and onStopJob sets it. The Check
 * lambda turns that flag, the passed deadline, or a lost allowed state into an
 * InterruptedIOException. Any exception marks the job for rescheduling, and jobFinished is posted
 * to the main thread only if the system has not already stopped the job.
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

/** 별도 스레드에서 최대 7분까지 동기화하고, 실패하면 다시 예약하도록 결과를 알린다. */
public final class CloudJob extends JobService {
    private final ConcurrentHashMap<Integer, AtomicBoolean> runs = new ConcurrentHashMap<>();
    @Override public boolean onStartJob(JobParameters p) {
        AtomicBoolean stopped = new AtomicBoolean(false); runs.put(p.getJobId(), stopped);
        new Thread(() -> {
            boolean reschedule = false; synchronized (CloudAlbum.LOCK) { CloudAlbum.working = true;
                // The deadline starts after the lock is acquired, so waiting behind another run
                // does not use up the seven minutes.
                long deadline = SystemClock.elapsedRealtime() + 7 * 60_000L;
                try { CloudAlbum.sync(this, () -> { if (stopped.get() || SystemClock.elapsedRealtime() > deadline || !CloudAlbum.allowed(this)) throw new InterruptedIOException("동기화 대기 · 다음 연결 때 이어서 진행해요."); }); }
                catch (Exception e) { reschedule = true; CloudAlbum.status(this, e.getMessage() == null ? "동기화 미완료 · 다시 시도해 주세요." : e.getMessage()); }
                finally { CloudAlbum.working = false; }
            }
            runs.remove(p.getJobId(), stopped); boolean result = reschedule; new Handler(Looper.getMainLooper()).post(() -> { if (!stopped.get()) jobFinished(p, result); });
        }, "camera-account-sync").start(); return true;
    }
    /**
     * Returning true asks the system to reschedule a job it stops.
     */
    @Override public boolean onStopJob(JobParameters p) { AtomicBoolean stopped = runs.get(p.getJobId()); if (stopped != null) stopped.set(true); return true; }
}
