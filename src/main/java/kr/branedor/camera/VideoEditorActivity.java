/*
 * Trims one album MP4 into a new video without touching the source. Metadata (length, audio
 * presence) is read on a single worker thread, and the controls unlock only after the main thread
 * receives it. The user picks start and end with sliders or typed seconds and previews the range
 * in a VideoView. Saving clips and re-encodes through a media3 Transformer into the pending file
 * of an EditTransaction, then verifies, syncs and commits that file on the worker. Every
 * asynchronous callback checks that its transaction is still the current one, so a cancelled or
 * superseded export cannot change the screen.
 */
package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Trims an album video into a new MP4 while keeping the original file.
 */
public final class VideoEditorActivity extends ProtectedAlbumActivity {
    /**
     * Every view change and every posted tick goes through this main-looper handler; onDestroy
     * clears all of its queued work at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the metadata read and the post-export finalisation never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditorUi ui;
    private File source;
    private VideoView video;
    private MediaPlayer player;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView play;
    private TextView startButton;
    private TextView endButton;
    private TextView length;
    private TextView status;
    private TextView save;
    private ProgressBar progress;
    private LinearLayout controls;
    private Switch sound;
    private Transformer transformer;
    /**
     * The export in flight, or null. Callbacks compare their own job to this field by identity to
     * detect that they belong to an abandoned export.
     */
    private EditTransaction transaction;
    /**
     * Source length in ms. It stays 0 until metadata loads, or permanently if the read fails.
     */
    private long duration;
    /**
     * Selection bounds in ms. They are kept within 0 ≤ start < end ≤ duration once loaded.
     */
    private long start;
    private long end;
    private boolean hasAudio;
    private boolean mute;
    private boolean loaded;
    private boolean exporting;
    private boolean destroyed;
    /**
     * Set when a seek should start playback when it completes. It is consumed by the seek-complete
     * listener and cleared by any pause.
     */
    private boolean pendingPlay;

    /**
     * VideoView has no stop position, so this polls every 60 ms and pauses once playback reaches
     * end. It stops rescheduling itself as soon as the video is no longer playing.
     */
    private final Runnable playbackTick = new Runnable() {
        @Override public void run() {
            if (destroyed || exporting) return;
            if (video.isPlaying() && video.getCurrentPosition() >= end) {
                pausePreview();
            } else if (video.isPlaying()) {
                main.postDelayed(this, 60);
            }
        }
    };
    /**
     * Polls Transformer progress every 400 ms while exporting. The bar stays indeterminate until a
     * percentage is available, and the loop ends when transformer is nulled or exporting clears.
     */
    private final Runnable exportTick = new Runnable() {
        @Override public void run() {
            if (transformer == null || !exporting) return;
            ProgressHolder holder = new ProgressHolder();
            if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                progress.setIndeterminate(false);
                progress.setProgress(holder.progress);
                status.setText("편집본 저장 중 " + holder.progress + "% · 화면을 유지해 주세요");
            }
            main.postDelayed(this, 400);
        }
    };

    @Override protected void onAlbumCreate(Bundle saved) {
        ui = new EditorUi(this);
        try {
            // Only files whose name ends in ".mp4" are accepted; anything else, or a failed
            // lookup, shows a toast and closes the screen.
            source = MediaAlbum.file(this, getIntent().getData());
            if (!source.getName().endsWith(".mp4")) throw new IOException();
        } catch (Exception e) {
            ui.toast("편집할 동영상을 열지 못했어요.");
            finish();
            return;
        }
        // Restored bounds are not trusted yet. They are clamped against the real duration once
        // metadata arrives.
        if (saved != null) {
            start = saved.getLong("start");
            end = saved.getLong("end");
            mute = saved.getBoolean("mute");
        }
        buildUi();
        // Metadata is read off the main thread. Any failure (no video track, unparsable duration)
        // leaves length at 0, which the main-thread block treats as unreadable.
        worker.execute(() -> {
            long length = 0;
            boolean audio = false;
            try (MediaMetadataRetriever metadata = new MediaMetadataRetriever()) {
                metadata.setDataSource(source.getAbsolutePath());
                if (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
                    throw new IOException();
                }
                length = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                audio = "yes".equals(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            } catch (Exception ignored) {
            }
            // Copied into effectively-final locals so the posted lambda can capture them.
            long loadedLength = length;
            boolean hasSound = audio;
            main.post(() -> {
                // The activity may be destroyed while the worker ran; posting to dead views is
                // skipped.
                if (destroyed) return;
                duration = loadedLength;
                hasAudio = hasSound;
                if (duration <= 0) {
                    status.setText("영상 정보를 읽지 못했어요.");
                    return;
                }
                loaded = true;
                // Example: a restored end of 0 or 9000 with duration 8000 becomes 8000. A start of
                // 8000 would then equal end and is reset to 0.
                if (end <= 0 || end > duration) end = duration;
                if (start >= end) start = 0;
                ui.enabled(controls, true);
                save.setEnabled(true);
                sound.setChecked(!mute && hasAudio);
                sound.setEnabled(hasAudio);
                sound.setText(hasAudio ? "편집본에 소리 포함" : "원본에 녹음된 소리가 없어요");
                status.setText("원본 보존 · 편집본은 새 동영상으로 저장해요");
                refresh();
                preparePreview();
            });
        });
    }

    private void buildUi() {
        LinearLayout page = ui.root();

        LinearLayout top = ui.row();
        top.addView(ui.button("닫기", false, this::onBackPressed), new LinearLayout.LayoutParams(ui.dp(60), ui.dp(46)));
        TextView title = ui.text("동영상 편집", 19, EditorUi.WHITE);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, ui.dp(56), 1));
        // Reset restores the full range and turns sound back on where the source has audio. It is
        // ignored until loaded and during export.
        top.addView(ui.button("초기화", false, () -> {
            if (!loaded || exporting) return;
            start = 0;
            end = duration;
            mute = false;
            sound.setChecked(hasAudio);
            refresh();
        }), new LinearLayout.LayoutParams(ui.dp(72), ui.dp(46)));
        page.addView(top);

        FrameLayout media = new FrameLayout(this);
        video = new VideoView(this);
        VideoAudio.configurePlayback(this, video);
        media.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        page.addView(media, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        controls = ui.column();
        controls.setBackground(CameraStyle.surface(this, EditorUi.PANEL, 20));
        controls.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        play = ui.button("▶ 선택 구간 미리보기", false, this::playSelection);
        controls.addView(play, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(46)));
        length = ui.text("영상 정보를 불러오고 있어요…", 13, EditorUi.ACCENT);
        length.setGravity(Gravity.CENTER);
        controls.addView(length, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(36)));

        startButton = ui.button("시작", false, () -> enterTime(true));
        endButton = ui.button("끝", false, () -> enterTime(false));
        controls.addView(startButton, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(42)));
        startBar = new SeekBar(this);
        // Slider resolution is 1/10000 of the duration, so about 0.8 ms per step for an 8-second
        // clip.
        startBar.setMax(10000);
        startBar.setContentDescription("동영상 시작 지점");
        controls.addView(startBar, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(40)));
        controls.addView(endButton, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(42)));
        endBar = new SeekBar(this);
        endBar.setMax(10000);
        endBar.setContentDescription("동영상 끝 지점");
        controls.addView(endBar, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(40)));
        startBar.setOnSeekBarChangeListener(slider(true));
        endBar.setOnSeekBarChangeListener(slider(false));

        sound = new Switch(this);
        sound.setText("편집본에 소리 포함");
        sound.setTextColor(EditorUi.WHITE);
        controls.addView(sound, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(48)));
        // Toggling sound changes the live preview volume immediately. The same mute flag later
        // decides whether the export removes audio.
        sound.setOnCheckedChangeListener((view, value) -> {
            if (exporting) return;
            mute = !value;
            if (player != null) {
                try { player.setVolume(value ? 1 : 0, value ? 1 : 0); } catch (Exception ignored) { }
            }
        });

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(controls);
        // Controls stay disabled and save is greyed out until the metadata callback enables them.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, ui.panelHeight(294)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        page.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(8)));
        status = ui.text("영상 정보를 불러오고 있어요…", 12, EditorUi.MUTED);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        page.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(44)));
        save = ui.button("편집본 저장", true, () -> {
            if (exporting) cancelExport(); else export();
        });
        page.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(52)));
        ui.enabled(controls, false);
        save.setEnabled(false);
    }

    /**
     * The listener is shared by both sliders. first selects whether the start or the end bound
     * moves, and only user drags after loading change anything.
     */
    private SeekBar.OnSeekBarChangeListener slider(boolean first) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user || !loaded || exporting) return;
                // Example: duration 8000, progress 2500 gives time 2000.
                long time = Math.round(duration * progress / 10000.0);
                // The selection keeps at least 500 ms, or the whole clip if shorter. With end
                // 1800, dragging start to 2000 yields start = max(0, min(2000, 1300)) = 1300.
                long minimum = Math.min(500, duration);
                if (first) {
                    start = Math.max(0, Math.min(time, end - minimum));
                } else {
                    end = Math.min(duration, Math.max(time, start + minimum));
                }
                pausePreview();
                refresh();
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {
                pausePreview();
            }

            @Override public void onStopTrackingTouch(SeekBar bar) {
                // After a drag the preview shows the chosen frame. For the end bar it seeks 1 ms
                // before end, but never before start.
                seek(first ? start : Math.max(start, end - 1), false);
            }
        };
    }

    /**
     * Formats ms as seconds with trailing zeros removed: 12500 gives "12.500" then "12.5", and
     * 3000 gives "3.000", then "3.", then "3".
     */
    private String seconds(long milliseconds) {
        return String.format(Locale.US, "%.3f", milliseconds / 1000.0).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Pushes start, end and duration into the labels and slider positions. It is called after
     * every change to the bounds.
     */
    private void refresh() {
        startButton.setText("시작 " + seconds(start) + "초  · 눌러서 입력");
        endButton.setText("끝 " + seconds(end) + "초  · 눌러서 입력");
        length.setText("선택 " + seconds(end - start) + "초 / 전체 " + seconds(duration) + "초");
        if (duration > 0) {
            // Inverse of the slider mapping: start 2000 with duration 8000 gives progress 2500.
            startBar.setProgress((int) (start * 10000 / duration));
            endBar.setProgress((int) (end * 10000 / duration));
        }
    }

    private void enterTime(boolean isStart) {
        if (!loaded || exporting) return;
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setSingleLine();
        field.setText(seconds(isStart ? start : end));
        field.selectAll();
        LinearLayout box = ui.column();
        box.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0);
        box.addView(field);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle((isStart ? "시작" : "끝") + " 시간 · 초")
                .setMessage("예: 12.5는 12초 500밀리초예요.")
                .setView(box)
                .setPositiveButton("적용", null)
                .setNegativeButton("취소", null)
                .create();
        // The click handler is replaced after the dialog is shown so that invalid input keeps the
        // dialog open. Only a successful apply dismisses it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                long value = EditMath.parseSeconds(field.getText().toString());
                // The candidate is checked together with the unchanged other bound. A rejection
                // arrives as IllegalArgumentException, and its message is shown as the field
                // error.
                EditMath.validateTrim(isStart ? value : start, isStart ? end : value, duration);
                if (isStart) start = value; else end = value;
                pausePreview();
                refresh();
                seek(isStart ? start : Math.max(start, end - 1), false);
                dialog.dismiss();
            } catch (IllegalArgumentException invalid) {
                field.setError(invalid.getMessage());
            }
        }));
        dialog.show();
    }

    /**
     * Registers the player callbacks and loads the source. The MediaPlayer reference is only
     * captured in the prepared callback, so player stays null until preparation finishes.
     */
    private void preparePreview() {
        if (destroyed || !loaded || exporting) return;
        video.setOnPreparedListener(prepared -> {
            player = prepared;
            // The current mute choice is applied to each freshly prepared player.
            prepared.setVolume(mute ? 0 : 1, mute ? 0 : 1);
            prepared.setOnSeekCompleteListener(ready -> {
                // Playback starts only after a seek requested with playAfterSeek completes, so
                // preview always begins exactly at start.
                if (pendingPlay && !exporting) {
                    pendingPlay = false;
                    video.start();
                    play.setText("Ⅱ 미리보기 정지");
                    main.post(playbackTick);
                }
            });
            // After preparing, the preview jumps to the selection start without playing.
            seek(start, false);
        });
        video.setOnCompletionListener(finished -> pausePreview());
        // Returning true marks the error as handled. Clearing player makes the next play tap or
        // resume prepare again.
        video.setOnErrorListener((failed, what, extra) -> {
            player = null;
            pendingPlay = false;
            status.setText("미리보기를 재생하지 못했어요. 저장은 다시 시도할 수 있어요.");
            return true;
        });
        video.setVideoURI(Uri.fromFile(source));
    }

    /**
     * Records the play intent before the null check, so a seek requested with no player leaves
     * nothing to run until a later seek.
     */
    private void seek(long position, boolean playAfterSeek) {
        pendingPlay = playAfterSeek;
        if (player == null) return;
        try {
            // SEEK_CLOSEST lands on the exact frame rather than the nearest sync frame.
            player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        } catch (Exception ignored) {
            pendingPlay = false;
        }
    }

    private void playSelection() {
        if (!loaded || exporting) return;
        // A second tap while playing or waiting for a seek acts as stop.
        if (video.isPlaying() || pendingPlay) {
            pausePreview();
            return;
        }
        if (player == null) {
            preparePreview();
            ui.toast("영상을 준비 중이에요. 잠시 후 재생을 눌러주세요.");
            return;
        }
        // Audio reminders are skipped when the preview is muted.
        if (!mute) VideoAudio.remindPlaybackVolume(this);
        seek(start, true);
    }

    /**
     * Clears any pending start and stops the end-of-range poller as well as the video, so a late
     * seek completion cannot restart playback.
     */
    private void pausePreview() {
        pendingPlay = false;
        main.removeCallbacks(playbackTick);
        try { video.pause(); } catch (Exception ignored) { }
        if (play != null) play.setText("▶ 선택 구간 미리보기");
    }

    /**
     * Validates the range and opens a transaction before any UI changes. A failure there only
     * shows a toast and leaves the editor untouched.
     */
    private void export() {
        if (!loaded || exporting) return;
        EditTransaction current;
        try {
            EditMath.validateTrim(start, end, duration);
            current = new EditTransaction(MediaAlbum.files(this));
            transaction = current;
        } catch (Exception e) {
            ui.toast(e.getMessage() == null ? "저장 공간을 확인해 주세요." : e.getMessage());
            return;
        }
        EditTransaction job = current;
        // Mute is captured now, so the export and its verification use the same value.
        boolean removeAudio = mute;
        pausePreview();
        // The preview is released, and player nulled, before encoding starts. preparePreview
        // refuses to run while exporting is true.
        video.stopPlayback();
        player = null;
        exporting = true;
        ui.enabled(controls, false);
        save.setText("저장 취소");
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        status.setText("편집본 저장 중 · 이 화면을 유지해 주세요");
        // The screen is kept on because leaving the activity (onStop) cancels the export.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            MediaItem.Builder media = new MediaItem.Builder()
                    .setUri(Uri.fromFile(source))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(start)
                            .setEndPositionMs(end)
                            .build());
            EditedMediaItem item = new EditedMediaItem.Builder(media.build())
                    .setRemoveAudio(removeAudio)
                    .build();
            // Output is always H.264 video with AAC audio. MP4 edit-list trimming is turned off.
            transformer = new Transformer.Builder(this)
                    .experimentalSetMp4EditListTrimEnabled(false)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        // Listener calls arrive on the thread that built the Transformer, here the
                        // main thread, which is why views are touched directly.
                        @Override public void onCompleted(Composition composition, ExportResult result) {
                            if (transaction != job) return;
                            transformer = null;
                            main.removeCallbacks(exportTick);
                            status.setText("편집본을 확인하고 앨범에 저장하고 있어요…");
                            save.setEnabled(false);
                            // Save is disabled because once encoding finishes, the verification
                            // and commit can no longer be cancelled from the button.
                            worker.execute(() -> finalizeVideo(job, removeAudio));
                        }

                        @Override
                        public void onError(Composition composition, ExportResult result, ExportException error) {
                            if (transaction == job) {
                                exportFailed(job, "편집본을 저장하지 못했어요. 짧은 구간으로 다시 시도해 주세요.");
                            }
                        }
                    })
                    .build();
            transformer.start(item, job.pending.getAbsolutePath());
            main.post(exportTick);
        } catch (Exception e) {
            // A failure while building or starting goes through the same cleanup as an encoding
            // error.
            exportFailed(job, "영상 편집을 시작하지 못했어요. 저장 공간을 확인해 주세요.");
        }
    }

    /**
     * Runs on the worker. The encoded file must pass every check before commit, and job is always
     * closed, on success or failure.
     */
    private void finalizeVideo(EditTransaction job, boolean removeAudio) {
        Uri result = null;
        String failure = null;
        try {
            // check is run before verification and again just before commit.
            job.check();
            long outputDuration;
            try (MediaMetadataRetriever metadata = new MediaMetadataRetriever()) {
                metadata.setDataSource(job.pending.getAbsolutePath());
                outputDuration = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (outputDuration <= 0
                        || metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
                    throw new IOException();
                }
                // If the user muted the clip but the output still reports an audio track, it is
                // treated as a failed export.
                if (removeAudio && "yes".equals(
                        metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                    throw new IOException("Audio removal failed");
                }
            }
            try (RandomAccessFile output = new RandomAccessFile(job.pending, "rw")) {
                // Flushes the encoded bytes to storage before the file is committed to the album.
                output.getFD().sync();
            }
            job.check();
            result = Uri.fromFile(job.commit(true, outputDuration));
            // Backup and cloud requests are best-effort; their failure does not undo a committed
            // save.
            try { BackupState.request(this); CloudAlbum.request(this); } catch (Exception ignored) { }
        } catch (Exception error) {
            failure = "완성된 영상을 확인하지 못했어요. 원본은 그대로 남아 있어요.";
        } finally {
            job.close();
        }
        Uri output = result;
        String errorMessage = failure;
        main.post(() -> {
            // Dropped if the activity is gone or this export was cancelled meanwhile.
            if (destroyed || transaction != job) return;
            if (output == null) {
                exportFailed(job, errorMessage);
                return;
            }
            // transaction is cleared before finish so onDestroy does not cancel the committed job.
            transaction = null;
            exporting = false;
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ui.toast("원본을 보존하고 편집본을 저장했어요.");
            // The new file's Uri is returned to the caller as the activity result.
            setResult(RESULT_OK, new Intent().setData(output));
            finish();
        });
    }

    /**
     * Errors from a superseded job are ignored.
     */
    private void exportFailed(EditTransaction job, String message) {
        if (transaction != job) return;
        cancelExport();
        // Set after cancelExport, which writes its own cancelled message.
        status.setText(message);
    }

    /**
     * Idempotent and callable in any state. Back-press calls it even when no export runs, and the
     * save null check covers calls before the UI exists.
     */
    private void cancelExport() {
        main.removeCallbacks(exportTick);
        if (transformer != null) {
            transformer.cancel();
            transformer = null;
        }
        if (transaction != null) {
            transaction.cancel();
            transaction.close();
            transaction = null;
        }
        exporting = false;
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (save != null) {
            ui.enabled(controls, loaded);
            // Re-applied after enabling the controls, which would otherwise re-enable the switch
            // for a source without audio.
            sound.setEnabled(hasAudio);
            save.setEnabled(loaded);
            save.setText("편집본 저장");
            progress.setVisibility(View.GONE);
            status.setText("저장을 취소했어요. 편집 내용은 그대로예요.");
        }
    }

    @Override protected void onAlbumResume() {
        // Re-creates the preview player that onStop released.
        if (loaded && !exporting && player == null) preparePreview();
    }

    @Override protected void onPause() {
        if (video != null) pausePreview();
        super.onPause();
    }

    @Override protected void onAlbumObscured() {
        if (video != null) pausePreview();
    }

    /**
     * Leaving the screen abandons any export and releases the preview player.
     */
    @Override protected void onStop() {
        if (exporting) cancelExport();
        if (video != null) video.stopPlayback();
        player = null;
        super.onStop();
    }

    /**
     * Only the selection and mute choice survive recreation; an in-progress export does not.
     */
    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putLong("start", start);
        saved.putLong("end", end);
        saved.putBoolean("mute", mute);
    }

    /**
     * Both the system back and the top close button ask for confirmation, then cancel any export
     * and close.
     */
    @Override public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("편집을 끝낼까요?")
                .setMessage("저장하지 않은 편집 내용은 사라지고 원본은 그대로 남아요.")
                .setPositiveButton("편집 끝내기", (dialog, which) -> {
                    cancelExport();
                    finish();
                })
                .setNegativeButton("계속 편집", null)
                .show();
    }

    @Override protected void onDestroy() {
        // Set first so already-posted main-thread blocks and worker results become no-ops.
        destroyed = true;
        if (transformer != null) transformer.cancel();
        if (transaction != null) {
            transaction.cancel();
            transaction.close();
        }
        // Removes both tick loops and any queued posts.
        main.removeCallbacksAndMessages(null);
        // shutdown lets a running worker task finish. Its result is then dropped by the destroyed
        // check.
        worker.shutdown();
        super.onDestroy();
    }
}
