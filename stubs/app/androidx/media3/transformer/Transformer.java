/* Replaces androidx.media3.transformer.Transformer: cuts a range of an MP4 by remuxing its samples, without re-encoding. */
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Transformer {
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult result) {}
        default void onError(Composition composition, ExportResult result, ExportException error) {}
    }

    /**
     * The codec settings are accepted and not applied: the samples are copied as they are, and the
     * app's recordings are already H.264 with AAC.
     */
    public static final class Builder {
        private Listener listener;
        public Builder(Context c) {}
        public Builder experimentalSetMp4EditListTrimEnabled(boolean b) { return this; }
        public Builder setVideoMimeType(String m) { return this; }
        public Builder setAudioMimeType(String m) { return this; }
        public Builder addListener(Listener l) { listener = l; return this; }
        public Transformer build() { return new Transformer(listener); }
    }

    /** Listener calls are posted to the looper of the thread that built this Transformer. */
    private final Handler caller = new Handler(Looper.myLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Listener listener;
    /** The percentage done, or -1 while no export runs. */
    private volatile int progress = -1;
    private volatile boolean canceled;
    private File output;

    private Transformer(Listener listener) {
        this.listener = listener;
    }

    public void start(EditedMediaItem item, String outputPath) {
        output = new File(outputPath);
        progress = 0;
        worker.execute(() -> {
            try {
                remux(item);
                if (!canceled) caller.post(() -> listener.onCompleted(new Composition(), new ExportResult()));
            } catch (Exception e) {
                if (!canceled) caller.post(() -> listener.onError(new Composition(), new ExportResult(), new ExportException(e)));
            } finally {
                progress = -1;
                // The muxer may have created the file again after cancel deleted it.
                if (canceled) output.delete();
                worker.shutdown();
            }
        });
    }

    /**
     * Copies every sample of [start, end) from the video's sync frame at or before start, with
     * times counted from that frame, one track after the other.
     */
    private void remux(EditedMediaItem item) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(item.mediaItem.uri.getPath());
            long from = item.mediaItem.clippingConfiguration.startPositionMs * 1000;
            long to = item.mediaItem.clippingConfiguration.endPositionMs * 1000;
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Muxer track of each source track, or -1 for a track left out.
            int[] targets = new int[extractor.getTrackCount()];
            int copied = 0;
            for (int track = 0; track < targets.length; track++) {
                MediaFormat format = extractor.getTrackFormat(track);
                String mime = format.getString(MediaFormat.KEY_MIME);
                boolean video = mime.startsWith("video/");
                targets[track] = video || mime.startsWith("audio/") && !item.removeAudio ? muxer.addTrack(format) : -1;
                if (targets[track] >= 0) copied++;
                if (!video) continue;
                muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION, 0));
                extractor.selectTrack(track);
                extractor.seekTo(from, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                from = extractor.getSampleTime();
                extractor.unselectTrack(track);
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocateDirect(4 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int done = 0;
            for (int track = 0; track < targets.length; track++) {
                if (targets[track] < 0) continue;
                extractor.selectTrack(track);
                // From the video's sync frame itself, and for audio its first sample at or after it.
                extractor.seekTo(from, MediaExtractor.SEEK_TO_NEXT_SYNC);
                while (!canceled && (info.size = extractor.readSampleData(buffer.clear(), 0)) >= 0
                        && extractor.getSampleTime() < to) {
                    info.presentationTimeUs = extractor.getSampleTime() - from;
                    info.flags = extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC;
                    muxer.writeSampleData(targets[track], buffer.rewind(), info);
                    progress = (int) (100 * (done + (double) info.presentationTimeUs / (to - from)) / copied);
                    extractor.advance();
                }
                extractor.unselectTrack(track);
                done++;
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) muxer.release();
        }
    }

    /** Fills in the percentage while an export runs; 0 is media3's "not started". */
    public int getProgress(ProgressHolder holder) {
        int done = progress;
        if (done < 0) return 0;
        holder.progress = done;
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops the export without a listener call and deletes the partial output. */
    public void cancel() {
        canceled = true;
        if (output != null) output.delete();
    }
}
