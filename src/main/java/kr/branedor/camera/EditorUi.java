/*
 * Builds the editor screens in code on a single Activity. It provides a root column that becomes
 * the content view and absorbs system bar insets, plus factories for styled text, buttons, rows
 * and columns. Sizes are given in dp and converted with the display density, and colors come from
 * the shared ARGB palette.
 */
package kr.branedor.camera;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class EditorUi {
    /**
     * ARGB palette constants; filled buttons use BG as their text color and other buttons use
     * WHITE.
     */
    static final int BG = 0xff0b0d10, PANEL = 0xff1b1f25, WHITE = 0xfff6f7f9, MUTED = 0xffa2a9b3,
            ACCENT = 0xffefd49a;
    final Activity activity;
    EditorUi(Activity activity) { this.activity = activity; }

    /**
     * Converts dp to whole pixels with rounding; at density 2.75, 16 dp gives 44 px.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Tabular digits keep changing numbers, such as times, from shifting width. Removing the font
     * padding lets the text center vertically in tight rows.
     */
    TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setFontFeatureSettings("tnum");
        view.setIncludeFontPadding(false);
        return view;
    }

    TextView button(String value, boolean filled, Runnable action) {
        TextView view = text(value, 14, filled ? BG : WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(dp(12), 0, dp(12), 0);
        CameraStyle.button(activity, view, filled);
        view.setFocusable(true);
        view.setSoundEffectsEnabled(false);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * On API 30 and later the window draws behind the bars, so the listener adds bar and cutout
     * insets to the base padding each time insets change; older versions keep the fixed padding.
     * requestApplyInsets after setContentView triggers the first pass.
     */
    LinearLayout root() {
        LinearLayout root = column();
        root.setBackgroundColor(BG);
        root.setPadding(dp(16), dp(8), dp(16), dp(12));
        activity.getWindow().setStatusBarColor(BG);
        activity.getWindow().setNavigationBarColor(BG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                root.setPadding(dp(16) + bars.left, dp(8) + bars.top, dp(16) + bars.right,
                        dp(12) + bars.bottom);
                return insets;
            });
        }
        activity.setContentView(root);
        root.requestApplyInsets();
        return root;
    }

    /**
     * Returns a height in pixels: 40% of the screen height in dp minus 96, at least 160 dp and at
     * most maxDp. Example: an 800 dp screen with max 300 gives (800-96)*0.4 = 281.6 dp.
     */
    int panelHeight(int maxDp) {
        int screen = activity.getResources().getConfiguration().screenHeightDp;
        return dp(Math.min(maxDp, Math.max(160f, (screen - 96) * 0.4f)));
    }

    /**
     * Zero width with weight 1 makes the buttons in a row share its width equally. Each is 46 dp
     * tall with 3 dp margins.
     */
    void rowButton(LinearLayout row, TextView view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        row.addView(view, params);
    }

    /**
     * Applies the enabled state to the whole subtree but dims only leaf views to 45% alpha, so
     * nested groups are not faded twice.
     */
    void enabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) enabled(group.getChildAt(i), enabled);
        }
        if (!(view instanceof ViewGroup)) view.setAlpha(enabled ? 1f : 0.45f);
    }

    void toast(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
    }
}
