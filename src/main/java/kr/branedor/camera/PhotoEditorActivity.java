package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds all edit settings as plain fields (turn count, filter, brightness, aspect index, zoom and
 * crop center) and rebuilds a PhotoEdits snapshot from them whenever one is needed. Both the
 * on-screen preview and the saved copy are driven by that same snapshot. Decoding and saving run
 * one at a time on the single worker thread, and their results come back to the UI through the
 * main-thread handler.
 */
public final class PhotoEditorActivity extends ProtectedAlbumActivity {
    /**
     * aspectIndex indexes both this array and ASPECT_NAMES, so the two must keep the same length
     * and order; entry 0 carries the label of the original ratio.
     */
    private static final float[] ASPECTS =
            {0f, 1f, 4f / 3f, 3f / 4f, 16f / 9f, 9f / 16f};
    private static final String[] ASPECT_NAMES =
            {"원본 비율", "1:1 정사각형", "4:3 가로", "3:4 세로", "16:9 가로", "9:16 세로"};

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the preview load and any save strictly in submission order, so a save
     * can never overlap a load.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditorUi ui;
    private Preview preview;
    private Bitmap bitmap;
    private File source;
    private TextView status, save, aspectButton, filterButton;
    private SeekBar cropSize, brightnessBar;
    private LinearLayout controls;
    private EditTransaction transaction;
    /**
     * turns is always 0..3 quarter turns, and brightness is -50..50, matching brightnessBar
     * progress minus 50.
     */
    private int aspectIndex, brightness, filter, turns;
    /**
     * zoom is 1..3, from cropSize progress 0..200. centerX and centerY are the crop center as
     * fractions 0..1 of the edited image's width and height.
     */
    private float zoom = 1f, centerX = .5f, centerY = .5f;
    /**
     * destroyed is set in onDestroy and checked by callbacks posted from the worker, so late
     * results never touch a finished activity.
     */
    private boolean saving, destroyed;

    @Override protected void onAlbumCreate(Bundle saved) {
        ui = new EditorUi(this);
        try {
            // Any failure here, including a missing intent Uri or a name not ending in ".jpg",
            // ends the screen; the return keeps buildUi from running.
            source = MediaAlbum.file(this, getIntent().getData());
            if (!source.getName().endsWith(".jpg")) throw new IOException();
        } catch (Exception e) {
            ui.toast("편집할 사진을 열지 못했어요."); finish(); return;
        }
        // Restores the values written by onSaveInstanceState, with defaults matching the field
        // initialisers for any key that is absent.
        if (saved != null) {
            turns = saved.getInt("turns"); filter = saved.getInt("filter");
            brightness = saved.getInt("brightness");
            aspectIndex = saved.getInt("aspect"); zoom = saved.getFloat("zoom", 1f);
            centerX = saved.getFloat("x", .5f); centerY = saved.getFloat("y", .5f);
        }
        // The UI must exist before loading, because the load callback enables save and controls
        // and writes to status.
        buildUi(); loadPreview();
    }

    /**
     * Returns a fresh snapshot of the current fields on every call; onDraw, onTouchEvent and
     * saveCopy each take their own.
     */
    private PhotoEdits edits() { return new PhotoEdits(turns, filter, brightness,
            ASPECTS[aspectIndex], zoom, centerX, centerY); }

    private void buildUi() {
        LinearLayout root = ui.root(); LinearLayout top = ui.row();
        top.addView(ui.button("닫기", false, this::onBackPressed),
                new LinearLayout.LayoutParams(ui.dp(60), ui.dp(46)));
        TextView title = ui.text("사진 편집", 19, EditorUi.WHITE);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, ui.dp(56), 1));
        top.addView(ui.button("초기화", false, this::reset),
                new LinearLayout.LayoutParams(ui.dp(72), ui.dp(46)));
        root.addView(top);
        preview = new Preview(); root.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        TextView hint = ui.text("자르기 영역을 손가락으로 옮길 수 있어요", 12, EditorUi.MUTED);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(30)));
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        controls = ui.column();
        controls.setBackground(CameraStyle.surface(this, EditorUi.PANEL, 20));
        controls.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        scroll.addView(controls);
        LinearLayout cropRow = ui.row();
        aspectButton = ui.button("자르기 · " + ASPECT_NAMES[aspectIndex], false, this::chooseAspect);
        ui.rowButton(cropRow, aspectButton);
        ui.rowButton(cropRow, ui.button("90° 회전", false, () -> {
            // Rotating can swap the edited width and height, so the crop center goes back to the
            // middle instead of keeping a fraction of the old shape.
            turns = (turns + 1) % 4; centerX = .5f; centerY = .5f;
            refresh();
        }));
        controls.addView(cropRow);
        controls.addView(ui.text("자르기 크기 · 왼쪽은 넓게, 오른쪽은 좁게", 12, EditorUi.MUTED),
                new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(28)));
        cropSize = new SeekBar(this); cropSize.setMax(200);
        // Inverse of the listener below: zoom 1.5 gives progress 50, and progress 50 gives 1 +
        // 50/100 = 1.5.
        cropSize.setProgress(Math.round((zoom - 1f) * 100f));
        cropSize.setContentDescription("자르기 확대 배율");
        controls.addView(cropSize, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(38)));
        cropSize.setOnSeekBarChangeListener(change(progress -> {
            zoom = 1f + progress / 100f; refresh(); }));
        filterButton = ui.button("필터 · " + Filters.NAMES[filter], false, this::chooseFilter);
        controls.addView(filterButton, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(44)));
        controls.addView(ui.text("밝기 · 가운데는 원본 밝기", 12, EditorUi.MUTED),
                new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(28)));
        brightnessBar = new SeekBar(this); brightnessBar.setMax(100);
        // Brightness 0 maps to progress 50, the middle of the 0..100 bar.
        brightnessBar.setProgress(brightness + 50); brightnessBar.setContentDescription("사진 밝기");
        controls.addView(brightnessBar, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(38)));
        brightnessBar.setOnSeekBarChangeListener(change(progress -> {
            brightness = progress - 50; refresh(); }));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, ui.panelHeight(238)));
        status = ui.text("사진을 불러오고 있어요…", 12, EditorUi.MUTED); status.setGravity(Gravity.CENTER);
        status.setMaxLines(2); root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(42)));
        // While a save runs, the same button acts as cancel.
        save = ui.button("편집본 저장", true, () -> { if (saving) cancelSave(); else saveCopy(); });
        // Save and the controls stay disabled until loadPreview delivers a bitmap.
        root.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(52))); save.setEnabled(false);
        ui.enabled(controls, false);
    }

    private interface ProgressChange { void changed(int progress); }

    private SeekBar.OnSeekBarChangeListener change(ProgressChange action) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean user) {
                // Only user drags are applied, and only while not saving, so the programmatic
                // setProgress calls in reset cannot feed values back into the fields.
                if (user && !saving) action.changed(v); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {} };
    }

    private void reset() {
        // The reset button sits outside the controls panel that a save disables, so it needs its
        // own guard.
        if (saving) return;
        aspectIndex = 0; brightness = 0; filter = 0; turns = 0; zoom = 1f;
        centerX = .5f; centerY = .5f;
        // Seek bars are moved to match the reset fields; their listener ignores these non-user
        // changes.
        cropSize.setProgress(0); brightnessBar.setProgress(50); refresh();
    }

    private void chooseAspect() {
        new AlertDialog.Builder(this).setTitle("사진 비율")
                .setSingleChoiceItems(ASPECT_NAMES, aspectIndex, (d, which) -> {
                    // A new ratio recenters the crop, for the same reason as rotation.
                    aspectIndex = which; centerX = .5f; centerY = .5f; refresh(); d.dismiss(); })
                .setNegativeButton("닫기", null).show();
    }

    private void chooseFilter() {
        new AlertDialog.Builder(this).setTitle("사진 필터")
                .setSingleChoiceItems(Filters.NAMES, filter, (d, which) -> {
                    filter = which; refresh(); d.dismiss(); })
                .setNegativeButton("닫기", null).show();
    }

    /**
     * Only labels and the preview need updating, because onDraw recomputes everything from the
     * fields.
     */
    private void refresh() {
        aspectButton.setText("자르기 · " + ASPECT_NAMES[aspectIndex]);
        filterButton.setText("필터 · " + Filters.NAMES[filter]);
        preview.invalidate();
    }

    // Scales down to fit largestSide when it is positive, otherwise to at most maxPixels pixels.
    private static Bitmap decode(File file, int largestSide, int maxPixels)
            throws IOException {
        // The ratio is capped at 1, so images are never scaled up. For example, 4000x3000 with
        // largestSide 1600 gives 0.4 and decodes at 1600x1200. With maxPixels 16,000,000, an
        // 8000x6000 image gives sqrt(1/3) ≈ 0.577, about 4619x3464. Multiplying width and height
        // as long avoids int overflow on very large images.
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(file),
                (decoder, info, context) -> {
                    // Forces a software bitmap rather than a hardware one.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                    double ratio = Math.min(1,
                            largestSide > 0 ? (double) largestSide / Math.max(width, height)
                                    : Math.sqrt((double) maxPixels / ((long) width * height)));
                    // Math.max keeps a very thin image from rounding to a zero dimension.
                    decoder.setTargetSize(Math.max(1, (int) Math.round(width * ratio)),
                            Math.max(1, (int) Math.round(height * ratio)));
                });
    }

    private void loadPreview() {
        worker.execute(() -> {
            Bitmap loaded = null;
            // Any exception or OutOfMemoryError leaves loaded null, which the callback reports as
            // a failed load.
            try { loaded = decode(source, 1600, 0); } catch (Exception | OutOfMemoryError ignored) {}
            final Bitmap ready = loaded;
            main.post(() -> {
                // The bitmap is recycled rather than kept when the activity is already destroyed.
                if (destroyed) { if (ready != null) ready.recycle(); return; }
                bitmap = ready; preview.invalidate();
                save.setEnabled(bitmap != null); ui.enabled(controls, bitmap != null);
                status.setText(bitmap == null
                        ? "사진을 불러오지 못했어요." : "원본 보존 · 편집본은 새 사진으로 저장해요");
            });
        });
    }

    private void saveCopy() {
        if (bitmap == null || saving) return;
        // The edits are captured before the worker starts, so they are exactly what the user saw
        // when save was pressed.
        final PhotoEdits appliedEdits = edits();
        final EditTransaction started;
        // If the transaction cannot be created, nothing has changed yet, so returning is enough.
        try { started = new EditTransaction(MediaAlbum.files(this)); }
        catch (Exception e) { ui.toast("저장 공간을 확인해 주세요."); return; }
        transaction = started; saving = true; ui.enabled(controls, false);
        save.setText("저장 취소");
        status.setText("편집본 저장 중 · 이 화면을 유지해 주세요");
        // The screen is kept on because onStop cancels any running save.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        worker.execute(() -> {
            Bitmap original = null, edited = null; Uri result = null; String error = null;
            try {
                // started.check() runs before and after each costly step, so the transaction is
                // consulted between decode, render, write and commit.
                started.check();
                // The saved copy is decoded again at up to 16,000,000 pixels, instead of reusing
                // the 1600-pixel preview bitmap.
                original = decode(source, 0, 16_000_000); started.check();
                edited = appliedEdits.render(original); started.check();
                try (FileOutputStream out = new FileOutputStream(started.pending)) {
                    // A false result from compress is turned into an IOException so it takes the
                    // normal error path.
                    if (!edited.compress(Bitmap.CompressFormat.JPEG, 95, out))
                        throw new IOException();
                    // Syncing the descriptor pushes the bytes to storage before commit uses the
                    // pending file.
                    out.flush(); out.getFD().sync();
                }
                started.check();
                result = Uri.fromFile(started.commit(false, 0L));
                // Failures in these follow-up requests are ignored, so an edit that is already
                // saved is never reported as an error.
                try { BackupState.request(this); CloudAlbum.request(this); } catch (Exception ignored) {}
            } catch (Exception | OutOfMemoryError e) {
                error = "편집본을 저장하지 못했어요. 저장 공간을 확인하고 다시 시도해 주세요.";
            } finally {
                // Both bitmaps are recycled and the transaction closed on success, failure or
                // cancel alike.
                if (original != null) original.recycle();
                if (edited != null) edited.recycle();
                started.close();
            }
            Uri finished = result; String finalError = error;
            main.post(() -> {
                // transaction differs from started after cancelSave or a newer save, so a stale
                // result is dropped without touching the UI.
                if (destroyed || transaction != started) return;
                saving = false; transaction = null;
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (finished != null) {
                    ui.toast("원본을 보존하고 편집본을 저장했어요.");
                    // The caller receives the Uri of the new file; the source file is never
                    // written.
                    setResult(RESULT_OK, new Intent().setData(finished));
                    finish();
                } else {
                    ui.enabled(controls, true); save.setText("편집본 저장");
                    status.setText(finalError);
                }
            });
        });
    }

    private void cancelSave() {
        // cancelSave resets the UI at once without waiting for the worker; the worker's later
        // callback is then ignored by the check in saveCopy.
        if (transaction != null) transaction.cancel();
        transaction = null; saving = false;
        // save is null when buildUi never ran, for example when opening the source failed.
        if (save != null) {
            ui.enabled(controls, bitmap != null); save.setText("편집본 저장");
            status.setText("저장을 취소했어요. 편집 내용은 그대로예요.");
        }
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override protected void onStop() {
        // Leaving the screen cancels an unfinished save rather than letting it finish in the
        // background.
        if (saving) cancelSave(); super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // These keys must match the ones read back in onAlbumCreate.
        super.onSaveInstanceState(out); out.putInt("turns", turns);
        out.putInt("filter", filter); out.putInt("brightness", brightness);
        out.putInt("aspect", aspectIndex); out.putFloat("zoom", zoom);
        out.putFloat("x", centerX); out.putFloat("y", centerY);
    }

    @Override public void onBackPressed() {
        new AlertDialog.Builder(this).setTitle("편집을 끝낼까요?")
                .setMessage("저장하지 않은 편집 내용은 사라지고 원본은 그대로 남아요.")
                .setPositiveButton("편집 끝내기", (dialog, which) -> { cancelSave(); finish(); })
                .setNegativeButton("계속 편집", null).show();
    }

    @Override protected void onDestroy() {
        // destroyed is set first so that any callback the worker still posts after
        // removeCallbacksAndMessages bails out. shutdown does not interrupt a running task.
        destroyed = true; if (transaction != null) transaction.cancel();
        worker.shutdown(); main.removeCallbacksAndMessages(null); super.onDestroy();
    }

    private final class Preview extends View {
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * scale, left and top are computed in onDraw and reused by onTouchEvent. scale stays 0
         * until the first successful draw, which blocks dragging before then.
         */
        float scale, left, top, lastX, lastY;
        boolean dragging;

        Preview() {
            super(PhotoEditorActivity.this);
            setContentDescription("사진 미리보기. 손가락으로 자르기 영역 이동");
            setFocusable(true);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) return;
            PhotoEdits desired = edits();
            int width = desired.width(bitmap), height = desired.height(bitmap);
            // Fits the edited image inside the view minus a 12dp margin. For example, a 1000x800
            // view with dp(12) = 36 and a 2000x1000 image gives min(964/2000, 764/1000) = 0.482.
            scale = Math.min((getWidth() - ui.dp(12)) / (float) width,
                    (getHeight() - ui.dp(12)) / (float) height);
            // A view smaller than the margin gives a scale of zero or less, so nothing is drawn.
            if (scale <= 0) return;
            left = (getWidth() - scale * width) / 2f; top = (getHeight() - scale * height) / 2f;
            // The edit matrix is followed by the view scale and then the centering offset, so
            // bitmap pixels land in view coordinates.
            Matrix matrix = desired.matrix(bitmap); matrix.postScale(scale, scale);
            matrix.postTranslate(left, top);
            canvas.drawBitmap(bitmap, matrix, desired.paint());
            // crop holds left, top, right and bottom in edited-image pixels and is mapped to the
            // view with the same scale and offset.
            int[] crop = desired.crop(bitmap);
            float frameLeft = left + crop[0] * scale, frameTop = top + crop[1] * scale;
            float frameRight = left + crop[2] * scale, frameBottom = top + crop[3] * scale;
            line.setStyle(Paint.Style.FILL); line.setColor(0x99000000);
            // Four bands (above, below, left and right of the frame) dim everything outside the
            // crop.
            canvas.drawRect(left, top, left + scale * width, frameTop, line);
            canvas.drawRect(left, frameBottom, left + scale * width, top + scale * height, line);
            canvas.drawRect(left, frameTop, frameLeft, frameBottom, line);
            canvas.drawRect(frameRight, frameTop, left + scale * width, frameBottom, line);
            line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(ui.dp(1.5f));
            line.setColor(EditorUi.ACCENT); canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, line);
            line.setStrokeWidth(ui.dp(.5f)); line.setColor(0x77FFFFFF);
            // i = 1 and 2 draw the two inner lines each way, splitting the frame into thirds.
            for (int i = 1; i < 3; i++) {
                float x = frameLeft + (frameRight - frameLeft) * i / 3f;
                float y = frameTop + (frameBottom - frameTop) * i / 3f;
                canvas.drawLine(x, frameTop, x, frameBottom, line);
                canvas.drawLine(frameLeft, y, frameRight, y, line);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Returning false ignores touches before a bitmap is drawn or while saving.
            if (bitmap == null || saving || scale <= 0) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX(); lastY = event.getY(); dragging = true;
                // Stops ancestor views from taking over the gesture while the frame is dragged.
                getParent().requestDisallowInterceptTouchEvent(true); return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
                PhotoEdits desired = edits();
                int width = desired.width(bitmap), height = desired.height(bitmap);
                int[] crop = desired.crop(bitmap);
                // The drag starts from the center of the crop as actually drawn, not from centerX
                // and centerY, so it moves the visible frame.
                float frameCenterX = (crop[0] + crop[2]) / 2f;
                float frameCenterY = (crop[1] + crop[3]) / 2f;
                // The finger delta is turned into image pixels and then into a fraction. With
                // scale 0.5 and width 2000, a 20px move adds 40/2000 = 0.02.
                centerX = frameCenterX / width + (event.getX() - lastX) / scale / width;
                centerY = frameCenterY / height + (event.getY() - lastY) / scale / height;
                // Both centers are clamped to 0..1.
                centerX = Math.max(0, Math.min(1, centerX));
                centerY = Math.max(0, Math.min(1, centerY));
                lastX = event.getX(); lastY = event.getY(); invalidate(); return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                dragging = false; getParent().requestDisallowInterceptTouchEvent(false);
                // A finished gesture is reported as a click, so accessibility click handling still
                // runs.
                return performClick();
            }
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
