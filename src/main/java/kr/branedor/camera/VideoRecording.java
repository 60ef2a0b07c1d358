/*
 * Records camera video with MediaRecorder fed through a Surface, optionally passed through a
 * VideoFilter, and splits the recording across segment files when the size limit nears, committing
 * every non-empty segment on stop. All recorder work runs as tasks on one single-thread worker, so
 * prepare, start, togglePause, info handling and stop run in the order they were submitted, while
 * listener callbacks are posted to the main thread. Callers are expected to call prepare, then
 * start after onReady, then togglePause as needed, then stop, which shuts the worker down for
 * good. Volatile fields hold status the UI reads through the accessors, and failure gathers
 * user-facing messages reported by onFinished.
 */
package kr.branedor.camera;

import android.content.Context;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VideoRecording
{
	/**
	 * Every callback is posted to the main looper; onStopRequired only asks the owner to call
	 * stop, since the recorder never stops itself in those cases.
	 */
	interface Listener
	{
		void onReady(Surface target);

		void onStarted();

		void onPaused(boolean paused);

		void onFinished(Uri uri, String failure);

		void onStopRequired();
	}

	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Serialises every touch of the recorder and segment state; it is shut down at the end of
	 * stop's task.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Every segment file created, in creation order; stop walks this list to commit or retain each
	 * one.
	 */
	private final ArrayList<File> outputs = new ArrayList<>();
	private final Context context;
	private final Listener listener;
	private MediaRecorder recorder;
	private ParcelFileDescriptor descriptor;
	private VideoFilter filter;
	/**
	 * File being written now, while nextPending holds the queued file between the size-approaching
	 * notice and the switch to it.
	 */
	private File pending;
	private File nextPending;
	private long capturedAt;
	private boolean audioRequested;
	private boolean audioBlocked;
	private int width;
	private volatile int part = 1;
	/**
	 * A value of -1 means no reading is available, as with remaining.
	 */
	private volatile int amplitude = -1;
	private volatile long remaining = -1;
	private volatile int savedParts;
	private volatile int retainedParts;
	private volatile String failure;
	private volatile String inputDevice = RecordingInput.UNKNOWN;
	/**
	 * Starting below zero makes the first poll run both checks at once, because elapsed realtime
	 * is never negative.
	 */
	private long lastInputCheck = -1_000L;
	private long lastStorageCheck = -2_000L;
	private volatile boolean started;
	private volatile boolean paused;
	private volatile boolean closing;
	private volatile long startedAt;
	private volatile long accumulated;
	/**
	 * Runs every 250 ms on the main thread while recording and hands the polling to the worker so
	 * recorder calls never overlap other worker tasks. Storage is checked every 2 s, the input
	 * device every 1 s, amplitude on every tick.
	 */
	private final Runnable audioWatch = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized(VideoRecording.this)
			{
				if(closing || !started) return;
				worker.execute(() -> {
					if(closing || !started || recorder == null || audioBlocked) return;
					long now = SystemClock.elapsedRealtime();
					if(now - lastStorageCheck >= 2_000L)
					{
						lastStorageCheck = now;
						try
						{
							remaining = CaptureStorage.remainingSeconds(CaptureStorage.available(context),
									                                           width, audioRequested);
						}
						catch(Exception ignored)
						{
							remaining = -1;
						}
					}
					if(audioRequested && !paused)
					{
						try
						{
							// Clamped to 0..32767; getMaxAmplitude reports the peak since its
							// previous call, so each tick shows the peak of the last 250 ms.
							amplitude = Math.max(0, Math.min(32767, recorder.getMaxAmplitude()));
						}
						catch(Exception ignored)
						{
							amplitude = -1;
						}
						// Returns only from the device check; amplitude for this tick is already
						// stored.
						if(now - lastInputCheck < 1_000L) return;
						lastInputCheck = now;
						try
						{
							boolean muted = VideoAudio.microphoneMuted(context);
							AudioRecordingConfiguration configuration = !muted
									? recorder.getActiveRecordingConfiguration() : null;
							// A muted microphone or a silenced client sets audioBlocked, which
							// stops all further polling and asks the owner to stop.
							if(muted || configuration != null && configuration.isClientSilenced())
							{
								audioBlocked = true;
								failure = "마이크 입력이 차단됐어요. 휴대폰의 마이크 사용을 켜고, 통화·다른 녹음 앱을 종료한 뒤 다시 촬영해 주세요.";
								ui.post(listener::onStopRequired);
							}
							inputDevice = RecordingInput.label(configuration == null ? null :
									                                         configuration.getAudioDevice());
						}
						catch(Exception ignored)
						{
							inputDevice = RecordingInput.UNKNOWN;
						}
					}
					else
					{
						amplitude = -1;
					}
				});
				// Reposting happens under the same lock stop holds while setting closing and
				// removing callbacks, so no tick can reschedule after stop.
				ui.postDelayed(this, 250L);
			}
		}
	};

	VideoRecording(Context context, Listener listener)
	{
		// Keeps the application context, which is used from the worker long after this call.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	/**
	 * Builds and prepares the recorder on the worker, then posts the surface the camera must draw
	 * into to onReady. Any failure picks a message and calls stop, which reports it through
	 * onFinished.
	 */
	void prepare(Size size, boolean audio, int orientation, int filterId)
	{
		worker.execute(() -> {
			try
			{
				audioRequested = audio;
				// Checked before any file is created, so a muted microphone leaves nothing to
				// clean up.
				if(audio && VideoAudio.microphoneMuted(context)) throw new AudioBlockedException();
				long limit = CaptureStorage.videoLimit(CaptureStorage.available(context));
				width = size.getWidth();
				remaining = CaptureStorage.remainingSeconds(CaptureStorage.available(context), width, audio);
				capturedAt = System.currentTimeMillis();
				pending = VideoRecovery.begin(context, capturedAt, audio);
				// Listed before the descriptor opens so stop still handles the file if a later
				// step throws.
				outputs.add(pending);
				descriptor = ParcelFileDescriptor.open(pending, ParcelFileDescriptor.MODE_READ_WRITE |
				                                                  ParcelFileDescriptor.MODE_TRUNCATE);
				if(descriptor == null) throw new IllegalStateException("No output descriptor");
				recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) :
						           new MediaRecorder();
				// Sources must be set before the output format and the format before encoders and
				// size, as MediaRecorder requires.
				if(audio) recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setOutputFile(descriptor.getFileDescriptor());
				recorder.setVideoEncodingBitRate(CaptureStorage.videoBitrate(size.getWidth()));
				recorder.setVideoFrameRate(30);
				recorder.setVideoSize(size.getWidth(), size.getHeight());
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				if(audio)
				{
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					recorder.setAudioChannels(1);
					recorder.setAudioEncodingBitRate(128_000);
					recorder.setAudioSamplingRate(48_000);
				}
				recorder.setOrientationHint(orientation);
				// Reaching this size produces the info events that drive segment switching in
				// handleInfo.
				recorder.setMaxFileSize(limit);
				recorder.setOnErrorListener((mediaRecorder, what, extra) -> {
					note("녹화가 중단됐어요. 저장 공간을 확인해 주세요.");
					ui.post(listener::onStopRequired);
				});
				recorder.setOnInfoListener((mediaRecorder, what, extra) -> handleInfo(what));
				recorder.prepare();
				Surface target = recorder.getSurface();
				if(filterId != 0)
				{
					filter = new VideoFilter(() -> {
						failure = "영상 필터 처리 중 오류가 발생했어요.";
						ui.post(listener::onStopRequired);
					});
					// With a filter, the camera draws into the filter's surface and the filter
					// renders into the recorder's surface.
					target = filter.prepare(target, size.getWidth(), size.getHeight(), filterId);
				}
				Surface surface = target;
				ui.post(() -> {
					if(!closing) listener.onReady(surface);
				});
			}
			catch(Exception e)
			{
				// Messages are chosen in this order: blocked audio, missing permission, a storage
				// message carried by SpaceException, otherwise a generic one.
				failure = e instanceof AudioBlockedException ?
						          "마이크 입력이 차단됐어요. 휴대폰의 마이크 사용을 켜고, 통화·다른 녹음 앱을 종료한 뒤 다시 촬영해 주세요." :
						          e instanceof SecurityException ?
								          "카메라·마이크 권한을 확인한 뒤 다시 촬영해 주세요." :
						          e instanceof CaptureStorage.SpaceException ?
								          e.getMessage() : "동영상을 준비하지 못했어요. 카메라·마이크 권한을 확인하거나 화질을 낮춰 다시 시도해 주세요.";
				stop();
			}
		});
	}

	void start()
	{
		if(closing) return;
		worker.execute(() -> {
			if(closing || recorder == null) return;
			try
			{
				recorder.start();
				// startedAt is written before started, so any thread that sees started true also
				// sees the new start time.
				startedAt = SystemClock.elapsedRealtime();
				started = true;
				if(filter != null) filter.setEnabled(true);
				ui.post(() -> {
					if(closing) return;
					listener.onStarted();
					ui.post(audioWatch);
				});
			}
			catch(Exception e)
			{
				failure = "녹화를 시작하지 못했어요. 다시 시도해 주세요.";
				stop();
			}
		});
	}

	/**
	 * Pausing disables the filter before pausing the recorder and adds the finished run to
	 * accumulated; resuming restarts the clock. For example, 5 s recorded, a pause, then 3 s more
	 * gives duration 8 s.
	 */
	void togglePause()
	{
		if(closing || !started) return;
		worker.execute(() -> {
			if(closing || !started) return;
			try
			{
				if(paused)
				{
					recorder.resume();
					startedAt = SystemClock.elapsedRealtime();
					paused = false;
					if(filter != null) filter.setEnabled(true);
				}
				else
				{
					if(filter != null) filter.setEnabled(false);
					recorder.pause();
					accumulated += SystemClock.elapsedRealtime() - startedAt;
					paused = true;
				}
				boolean isPaused = paused;
				ui.post(() -> {
					if(!closing) listener.onPaused(isPaused);
				});
			}
			catch(Exception e)
			{
				failure = "일시정지를 처리하지 못했어요.";
				// A failed toggle only requests a stop rather than stopping here.
				ui.post(listener::onStopRequired);
			}
		});
	}

	long duration()
	{
		// Adds the current run only while recording and not paused.
		return accumulated + (started && !paused ? SystemClock.elapsedRealtime() - startedAt : 0L);
	}

	int amplitude()
	{
		return amplitude;
	}

	int part()
	{
		return part;
	}

	int savedParts()
	{
		return savedParts;
	}

	int retainedParts()
	{
		return retainedParts;
	}

	String inputDevice()
	{
		return inputDevice;
	}

	long remainingSeconds()
	{
		return remaining;
	}

	/**
	 * Appends a message on a new line, skipping null and any text already present so repeated
	 * events do not duplicate it. Synchronized because the recorder's error listener notes from
	 * the main thread.
	 */
	private synchronized void note(String value)
	{
		if(value == null || failure != null && failure.contains(value)) return;
		failure = failure == null ? value : failure + "\n" + value;
	}

	/**
	 * Called from the recorder's info listener; the work is queued on the worker so segment state
	 * is only touched there.
	 */
	private synchronized void handleInfo(int what)
	{
		if(closing) return;
		worker.execute(() -> {
			if(closing || recorder == null) return;
			try
			{
				if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING)
				{
					// Repeated approaching notices are ignored while a file is already queued.
					if(nextPending != null) return;
					CaptureStorage.require(context, true);
					nextPending = VideoRecovery.begin(context, System.currentTimeMillis(),
							                                 audioRequested);
					outputs.add(nextPending);
					try(ParcelFileDescriptor next = ParcelFileDescriptor.open(nextPending,
							ParcelFileDescriptor.MODE_READ_WRITE))
					{
						// The local descriptor is closed as soon as this call returns.
						recorder.setNextOutputFile(next.getFileDescriptor());
					}
				}
				else if(what == MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED)
				{
					// On the switch, the queued file becomes the current one and the part count
					// rises, e.g. from 1 to 2.
					if(nextPending == null) throw new IllegalStateException("No queued segment");
					pending = nextPending;
					nextPending = null;
					part++;
					VideoRecovery.mark(pending, System.currentTimeMillis(), audioRequested);
				}
				else if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
				{
					note("다음 파일로 이어서 촬영하지 못해 녹화를 마칠게요.");
					ui.post(listener::onStopRequired);
				}
			}
			catch(Exception e)
			{
				note(e instanceof CaptureStorage.SpaceException ?
						     e.getMessage() : "다음 영상 파일을 준비하지 못해 녹화를 마칠게요.");
				ui.post(listener::onStopRequired);
			}
		});
	}

	synchronized void stop()
	{
		// Only the first call proceeds; later calls and other methods see closing and return.
		if(closing) return;
		closing = true;
		ui.removeCallbacks(audioWatch);
		worker.execute(() -> {
			boolean wasStarted = started;
			// Freezes the elapsed time before started is cleared.
			accumulated = duration();
			started = false;
			try
			{
				if(filter != null)
				{
					filter.close();
					filter = null;
				}
				// stop is only called on a recorder that was started; a recorder that fails to
				// stop gets a note instead.
				if(wasStarted && recorder != null)
				{
					try
					{
						recorder.stop();
					}
					catch(RuntimeException e)
					{
						note("녹화가 중단됐어요.");
					}
				}
			}
			catch(Exception ignored)
			{
				note("녹화를 마치는 중 오류가 발생했어요.");
			}
			finally
			{
				started = false;
				amplitude = -1;
				if(filter != null)
				{
					try
					{
						filter.close();
					}
					catch(Exception ignored)
					{
					}
					filter = null;
				}
				if(recorder != null)
				{
					try
					{
						recorder.reset();
					}
					catch(Exception ignored)
					{
					}
					try
					{
						recorder.release();
					}
					catch(Exception ignored)
					{
					}
					recorder = null;
				}
				if(descriptor != null)
				{
					try
					{
						descriptor.close();
					}
					catch(Exception ignored)
					{
					}
				}
				Uri saved = null;
				int retained = 0;
				for(File output : outputs)
				{
					try
					{
						// Empty files are skipped, yet the finally block still releases them.
						if(output.length() == 0L) continue;
						try(RandomAccessFile sync = new RandomAccessFile(output, "rw"))
						{
							// Flushes the file to disk before it is committed.
							sync.getFD().sync();
						}
						VideoRecovery.Saved done = VideoRecovery.commit(context, output);
						// Ends up holding the uri of the last committed segment.
						saved = done.uri;
						savedParts++;
						note(done.warning);
					}
					catch(Exception ignored)
					{
						// A failed commit of a file that still has data counts as retained for
						// later recovery.
						if(output.exists() && output.length() > 0L) retained++;
					}
					finally
					{
						VideoRecovery.release(output);
					}
				}
				retainedParts = retained;
				if(retained > 0)
					note("저장하지 못한 영상 " + retained + "개를 보관했어요. 앨범 → 관리 → 영상 복구에서 다시 시도해 주세요.");
				// The too-short message is used only when recording started but nothing was saved
				// or kept and no other message exists.
				if(wasStarted && savedParts == 0 && retained == 0 && failure == null)
					failure = "영상이 너무 짧아요. 1초 이상 촬영해 주세요.";
				if(saved != null)
				{
					try { BackupState.request(context); } catch(Exception ignored) {}
					try { CloudAlbum.request(context); } catch(Exception ignored) {}
				}
				Uri uri = saved;
				String result = failure;
				ui.post(() -> listener.onFinished(uri, result));
				// Shutting down here lets this task finish while refusing new ones.
				worker.shutdown();
			}
		});
	}

	/**
	 * Marks a muted microphone found during prepare so its specific message is chosen.
	 */
	private static final class AudioBlockedException extends Exception
	{
	}
}
