/*
 * Base for album screens that stay hidden until AlbumLock is unlocked with a PIN. onCreate only
 * installs a blank cover view and keeps the saved state. The subclass's onAlbumCreate runs on the
 * first resume that finds the album unlocked, and content is shown only while the screen is
 * resumed and unlocked. Pausing or losing top focus hides the content and locks again, except when
 * moving to another album screen or finishing while unlocked; the internalNavigation flag records
 * that for one transition. A locked resume opens AlbumPinActivity once and finishes the screen if
 * the PIN step fails.
 */
package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class ProtectedAlbumActivity extends Activity {
    static final int PIN_REQUEST = 9806;
    private FrameLayout cover;
    private Bundle pendingState;
    private boolean created;
    private boolean resumed;
    private boolean awaitingPin;
    private boolean internalNavigation;

    /**
     * Holds the saved state only until onAlbumCreate has run, and is null afterwards.
     */
    protected final Bundle albumCreationState() {
        return pendingState;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingState = savedInstanceState;
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        cover = new FrameLayout(this);
        cover.setBackgroundColor(CameraStyle.BG);
        // Calls Activity's version directly, because the override below nests views inside cover.
        super.setContentView(cover);
    }

    @Override
    public void setContentView(View view) {
        cover.removeAllViews();
        cover.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A view added while the screen is locked or not yet resumed starts hidden, and
        // revealOrAuthenticate shows it later.
        view.setVisibility(resumed && AlbumLock.isUnlocked() ? View.VISIBLE : View.INVISIBLE);
    }

    private void hideContent() {
        for (int index = 0; index < cover.getChildCount(); index++) {
            cover.getChildAt(index).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        resumed = true;
        revealOrAuthenticate();
    }

    private void revealOrAuthenticate() {
        if (isFinishing()) return;
        if (!AlbumLock.isUnlocked()) {
            hideContent();
            // awaitingPin keeps repeated resumes from stacking several PIN screens while one is
            // already open.
            if (!awaitingPin) {
                awaitingPin = true;
                // Calls Activity's method directly, bypassing this class's override, so launching
                // the PIN screen leaves internalNavigation untouched.
                ProtectedAlbumActivity.super.startActivityForResult(
                        new Intent(this, AlbumPinActivity.class), PIN_REQUEST, null);
            }
            return;
        }
        if (!created) {
            created = true;
            onAlbumCreate(pendingState);
            pendingState = null;
        }
        // onAlbumCreate may itself call finish, and in that case nothing is shown or resumed.
        if (isFinishing()) return;
        for (int index = 0; index < cover.getChildCount(); index++) {
            cover.getChildAt(index).setVisibility(View.VISIBLE);
        }
        onAlbumResume();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        if (!resumed || isFinishing()) return;
        // Losing top focus, as in split screen or under another window, hides and locks like a
        // pause, unless it follows a launch of another album screen from here.
        if (!isTopResumedActivity) {
            hideContent();
            if (!internalNavigation) {
                AlbumLock.lock();
                if (created) onAlbumObscured();
            }
        } else if (!AlbumLock.isUnlocked()) {
            revealOrAuthenticate();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        hideContent();
        if (!internalNavigation) AlbumLock.lock();
        // The flag covers one pause only, so the next pause locks again.
        internalNavigation = false;
        super.onPause();
    }

    /**
     * Returns true only for an explicit component in this package whose class extends
     * ProtectedAlbumActivity. Implicit intents and classes that fail to load count as external.
     */
    private boolean internal(Intent intent) {
        if (intent.getComponent() == null || !getPackageName().equals(intent.getComponent().getPackageName())) {
            return false;
        }
        try {
            return ProtectedAlbumActivity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Activity routes startActivity through here as well. Moving to another album screen while
        // unlocked keeps the lock open across this pause; any other launch locks it.
        internalNavigation = AlbumLock.isUnlocked() && internal(intent);
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (RuntimeException error) {
            // A launch that threw causes no pause, so the flag is cleared rather than left to
            // exempt a later pause.
            internalNavigation = false;
            throw error;
        }
    }

    @Override
    public void finish() {
        // Closing while unlocked leaves the lock open across the pause that follows, so the screen
        // underneath does not ask for the PIN again.
        internalNavigation = AlbumLock.isUnlocked();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PIN_REQUEST) return;
        awaitingPin = false;
        // A cancelled or failed PIN step closes the screen, and that includes a cancelled PIN
        // change or biometric setup.
        if (resultCode != RESULT_OK || !AlbumLock.isUnlocked()) finish();
    }

    /**
     * Lets subclasses check, before touching views from delayed callbacks, that onAlbumCreate has
     * run and the album is still unlocked.
     */
    protected final boolean albumReady() {
        return created && AlbumLock.isUnlocked();
    }

    protected final void changeAlbumPin() {
        startActivityForResult(new Intent(this, AlbumPinActivity.class).putExtra("change", true), PIN_REQUEST);
        // Keeps a locked resume from opening another PIN screen until this result arrives.
        awaitingPin = true;
    }

    protected final void enableAlbumBiometric() {
        startActivityForResult(new Intent(this, AlbumPinActivity.class)
                .putExtra("enableBiometric", true), PIN_REQUEST);
        awaitingPin = true;
    }

    protected abstract void onAlbumCreate(Bundle savedInstanceState);
    protected void onAlbumResume() {}
    protected void onAlbumObscured() {}
}
