/*
 * Builds the app's dark-theme views in code: dp converts sizes, surface and button make rounded
 * backgrounds, and sheet wraps a caller-built column in a bottom-anchored dialog. section and
 * setting append headings and tappable rows to that column, so callers fill content first and then
 * pass it to sheet.
 */
package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class CameraStyle {
    static final int BG = 0xff0B0D10, PANEL = 0xff1B1F25, BORDER = 0xff303640,
            ACCENT = 0xffEFD49A, MUTED = 0xffA2A9B3, WHITE = 0xffF6F7F9;

    /**
     * Rounds to whole pixels using the activity's display density, e.g. 14 dp at density 2.75
     * gives 39 px.
     */
    static int dp(Activity a, float value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }
    static GradientDrawable surface(Activity a, int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color);
        d.setCornerRadius(dp(a, radius));
        // Only panel-coloured shapes get the 1 dp border; accent and other fills stay borderless.
        if (color == PANEL) d.setStroke(dp(a, 1), BORDER);
        return d;
    }
    static void button(Activity a, TextView v, boolean active) {
        // The disabled state is listed before the empty catch-all state because a state list uses
        // the first match; disabled text is muted, and enabled text is dark on the accent fill
        // when active.
        v.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{MUTED, active ? BG : WHITE}));
        v.setGravity(Gravity.CENTER); v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        StateListDrawable base = new StateListDrawable();
        base.addState(new int[]{-android.R.attr.state_enabled}, surface(a, PANEL, 14));
        base.addState(new int[]{}, surface(a, active ? ACCENT : PANEL, 14));
        // The ripple draws over the state background, so pressed feedback works for both active
        // and inactive buttons.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22ffffff), base, null));
        v.setFocusable(true); v.setSoundEffectsEnabled(false);
        v.setMinHeight(dp(a, 48));
        v.setPadding(dp(a, 12), 0, dp(a, 12), 0);
    }
    static LinearLayout column(Activity a) {
        LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); return l; }
    static TextView text(Activity a, String s, int sp, int color) {
        TextView t = new TextView(a); t.setText(s); t.setTextSize(sp);
        t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL);
        t.setIncludeFontPadding(false); return t;
    }
    static Dialog sheet(Activity a, String title, String help, LinearLayout content) {
        Dialog d = new Dialog(a); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column(a); root.setPadding(dp(a, 20), dp(a, 10), dp(a, 20), dp(a, 20));
        root.setBackground(surface(a, PANEL, 26));
        View grab = new View(a); grab.setBackground(surface(a, 0xff555D68, 2));
        LinearLayout.LayoutParams grabLp = new LinearLayout.LayoutParams(dp(a, 32), dp(a, 4));
        grabLp.gravity = Gravity.CENTER; grabLp.bottomMargin = dp(a, 12); root.addView(grab, grabLp);
        LinearLayout header = new LinearLayout(a); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = text(a, title, 20, WHITE); t.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(t, new LinearLayout.LayoutParams(0, dp(a, 48), 1));
        // The done label only dismisses the dialog; any value changes must already have been
        // applied by the rows' actions.
        TextView done = text(a, "완료", 14, ACCENT); done.setGravity(Gravity.CENTER); done.setFocusable(true); done.setOnClickListener(x -> d.dismiss());
        header.addView(done, new LinearLayout.LayoutParams(dp(a, 64), dp(a, 48))); root.addView(header);
        if (!help.isEmpty()) { TextView h = text(a, help, 12, MUTED); h.setPadding(0, 0, 0, dp(a, 12)); root.addView(h); }
        ScrollView scroll = new ScrollView(a); scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        d.setContentView(root); Window w = d.getWindow();
        // Sheets opened from the protected album also block screenshots and the recents preview.
        if (a instanceof ProtectedAlbumActivity) w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        w.setBackgroundDrawableResource(android.R.color.transparent); w.setDimAmount(0.6f);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setGravity(Gravity.BOTTOM);
        // Height is fixed only once the dialog shows: content is measured at full width with a cap
        // of 78% of screen height, e.g. 1560 px on a 2000 px screen, so short content gets a short
        // sheet and long content scrolls.
        d.setOnShowListener(s -> {
            int width = a.getResources().getDisplayMetrics().widthPixels;
            int max = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.78f);
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST));
            w.setLayout(MATCH_PARENT, Math.min(max, root.getMeasuredHeight()));
        });
        return d;
    }
    static void section(Activity a, LinearLayout p, String title) {
        TextView t = text(a, title, 12, ACCENT); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(a, 18), 0, dp(a, 7)); p.addView(t);
    }
    /**
     * Each row has a title, an optional muted value line, a chevron and a divider after it; the
     * content description joins title and value so screen readers hear both.
     */
    static void setting(Activity a, LinearLayout p, String title, String value, Runnable action) {
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(a, 58));
        LinearLayout labels = column(a); labels.setPadding(0, dp(a, 8), dp(a, 10), dp(a, 8));
        labels.addView(text(a, title, 15, WHITE));
        if (!value.isEmpty()) { TextView sub = text(a, value, 12, MUTED); sub.setPadding(0, dp(a, 5), 0, 0); labels.addView(sub); }
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(text(a, "›", 22, MUTED), new LinearLayout.LayoutParams(dp(a, 22), WRAP_CONTENT));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18ffffff), null, null));
        row.setFocusable(true); row.setContentDescription(title + " · " + value);
        row.setOnClickListener(x -> action.run()); p.addView(row);
        View line = new View(a); line.setBackgroundColor(BORDER); p.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 1)));
    }
}
