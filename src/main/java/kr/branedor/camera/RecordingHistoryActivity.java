/*
 * Album screen that lists the recording log. onAlbumCreate builds a header, a status line, a
 * button to the recovery screen and a scrolling list. Each resume reads the log on a worker thread
 * and posts the result to the main thread, which renders one card per entry. The shown entries are
 * then marked as seen back on the worker.
 */
package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingHistoryActivity extends ProtectedAlbumActivity {
    /**
     * A single thread runs the reads and the seen update one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private EditorUi ui;
    private LinearLayout list;
    private TextView status;
    /**
     * Set while a load is in flight so that resuming again does not queue a second one. It is
     * cleared on the main thread when the result arrives.
     */
    private boolean busy;
    private boolean destroyed;

    @Override
    protected void onAlbumCreate(Bundle savedInstanceState) {
        ui = new EditorUi(this);
        LinearLayout root = ui.root();

        LinearLayout header = ui.row();
        TextView back = ui.button("‹", false, this::finish);
        back.setContentDescription("돌아가기");
        header.addView(back, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        TextView title = ui.text("촬영 기록", 20, EditorUi.WHITE);
        title.setPadding(ui.dp(12), 0, 0, 0);
        header.addView(title);
        root.addView(header);

        status = ui.text("최근 동영상 촬영 40건을 이 휴대폰에 보관해요.", 13, EditorUi.MUTED);
        root.addView(status);
        root.addView(ui.button("복구 대기 영상 확인", false,
                () -> startActivity(new Intent(this, RecoveryActivity.class))));

        ScrollView scroll = new ScrollView(this);
        list = ui.column();
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onAlbumResume() {
        if (busy) return;
        busy = true;
        worker.execute(() -> {
            JSONArray entries = null;
            try {
                entries = RecordingHistory.list(this);
            } catch (Exception ignored) {
            }
            final JSONArray loaded = entries;
            // Views may only be touched on the main thread, so rendering is posted back.
            main.post(() -> {
                if (destroyed) return;
                busy = false;
                // If the album locked while the read ran, the list is left as it was.
                if (!albumReady()) return;
                list.removeAllViews();
                if (loaded == null) {
                    status.setText("촬영 기록을 읽지 못했어요. 다시 열어주세요.");
                    return;
                }
                status.setText(loaded.length() == 0 ? "아직 동영상 촬영 기록이 없어요."
                        : "최근 동영상 촬영 40건을 이 휴대폰에 보관해요.");
                for (int index = 0; index < loaded.length(); index++) {
                    JSONObject row = loaded.optJSONObject(index);
                    LinearLayout card = ui.column();
                    card.setPadding(0, ui.dp(14), 0, ui.dp(14));
                    // The date uses a fixed numeric pattern with the Korean locale, whatever the
                    // device locale is.
                    card.addView(ui.text(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA)
                            .format(new Date(row.optLong("date"))), 16, EditorUi.WHITE));
                    String result;
                    if (row.optBoolean("open")) result = "촬영 진행 중";
                    else if (row.optBoolean("interrupted")) result = "저장 결과 확인 필요";
                    else result = "저장 " + row.optInt("saved") + "개 · 복구 대기 "
                            + row.optInt("retained") + "개 · " + row.optLong("duration") / 1000 + "초";
                    card.addView(ui.text(result, 13, EditorUi.MUTED));
                    card.addView(ui.text(row.optString("reason", "촬영이 끝나면 결과가 표시돼요."), 14, EditorUi.WHITE));
                    list.addView(card);
                }
                // Entries are marked as seen only after the cards are built, and from the loaded
                // snapshot, so entries that were still open stay unread.
                worker.execute(() -> {
                    try {
                        RecordingHistory.seen(this, loaded);
                    } catch (Exception ignored) {
                    }
                });
            });
        });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        // shutdown lets tasks already queued, such as a pending seen update, finish. The posted UI
        // callbacks were removed just above.
        worker.shutdown();
        super.onDestroy();
    }
}
