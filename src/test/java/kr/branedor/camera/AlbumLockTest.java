/*
 * Robolectric tests that follow the album lock from the camera screen through the album screen to
 * the PIN screen, and one test that checks a Drive token against the account it was asked for.
 * Helpers tap the keypad digit by digit, open the PIN screen from the intent the album started,
 * and hand its result back by hand, because Robolectric does not carry results between activities.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The album lock from an album screen; and the Drive token from the sign-in service. */
@RunWith(RobolectricTestRunner.class)
public class AlbumLockTest {
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The wait is at most 1200 tries of 25 ms, about 30 seconds, and idles the main looper
        // each time so that posted work can run.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static TextView find(View view, String text) {
        // Unlike the album tests' prefix match, this requires the exact text, so "1" does not
        // match a longer label.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static void type(Activity pin, String digits) {
        // Each keypad digit is its own view whose text is that single character.
        for (char digit : digits.toCharArray()) find(pin, String.valueOf(digit)).performClick();
    }

    /** Opens the PIN screen that the album screen asked for when it found itself locked. */
    private static AlbumPinActivity pinScreen(ActivityController<?> album) {
        // When locked, the album screen starts the PIN screen for a result, so the intent is taken
        // from that started activity.
        Intent asked = shadowOf(album.get()).getNextStartedActivityForResult().intent;
        album.pause(); // the PIN screen covers the album
        return Robolectric.buildActivity(AlbumPinActivity.class, asked).setup().get();
    }

    /** Returns the PIN screen's result to the album screen and brings the album back. */
    private static void back(ActivityController<?> album, AlbumPinActivity pin) throws InterruptedException {
        idleUntil(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The OK result is delivered by hand, and the resume then has to find the album unlocked
        // with its back arrow ‹ showing.
        shadowOf(album.get()).receiveResult(pin.getIntent(), Activity.RESULT_OK, null);
        album.resume();
        assertTrue(AlbumLock.isUnlocked());
        assertTrue(find(album.get(), "‹").isShown());
    }

    private static void wrong(AlbumPinActivity pin, String message) throws InterruptedException {
        // Every PIN set in these tests is 123456, so 000000 is always wrong.
        type(pin, "000000");
        idleUntil(() -> find(pin, message) != null);
    }

    /** Taps 앨범 on the camera screen and opens the album screen that it starts. */
    private static ActivityController<GalleryActivity> album(ActivityController<MainActivity> camera) {
        find(camera.get(), "앨범").performClick();
        Intent started = shadowOf(camera.get()).getNextStartedActivity();
        // The camera is paused and stopped as it would be when the album covers it.
        camera.pause().stop();
        return Robolectric.buildActivity(GalleryActivity.class, started).setup();
    }

    @Test public void pinAndFingerprintGuardTheAlbum() throws Exception {
        AlbumLock.lock(); // a new process starts locked; the lock is static, other tests unlock it
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // A bind to RecordingService gets a binder from a really created service instead of
        // failing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,
                RecordingService.class), Robolectric.buildService(RecordingService.class).create().get().onBind(null));
        ActivityController<MainActivity> camera = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<GalleryActivity> album = album(camera);
        // While locked, the album content, marked by ‹, is absent.
        assertNull(find(album.get(), "‹"));

        AlbumPinActivity pin = pinScreen(album);
        // The first PIN is typed twice to set it; a mismatch resets the setup, and the next two
        // matching entries set 123456.
        type(pin, "123456");
        type(pin, "654321");
        assertNotNull(find(pin, "번호가 달라요. 처음부터 다시 설정해 주세요."));
        type(pin, "123456");
        type(pin, "123456");
        back(album, pin);

        // ‹ returns to the camera screen, and 앨범 there asks for the PIN again.
        find(album.get(), "‹").performClick();
        album.pause().stop().destroy();
        camera.restart().resume();
        album = album(camera);
        // Going back to the camera and into the album again starts locked.
        assertFalse(AlbumLock.isUnlocked());
        pin = pinScreen(album);
        type(pin, "123456");
        back(album, pin);

        album.pause(); // leaving the screen locks it
        assertFalse(AlbumLock.isUnlocked());
        assertFalse(find(album.get(), "‹").isShown());
        album.resume();
        pin = pinScreen(album);
        // Turning on the fingerprint needs the PIN first and then a successful prompt.
        find(pin, "지문 사용 설정").performClick();
        type(pin, "123456");
        idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        back(album, pin);
        assertTrue(new AlbumBiometric(app).enabled());

        album.pause();
        album.resume();
        pin = pinScreen(album); // offers the fingerprint by itself
        idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        back(album, pin);

        album.pause();
        album.resume();
        pin = pinScreen(album);
        idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A cancelled prompt falls back to PIN entry.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        shadowOf(Looper.getMainLooper()).idle();
        // The first four wrong PINs only report the mismatch, and the fifth starts a 30-second
        // wait that disables the keypad.
        for (int i = 0; i < 4; i++) wrong(pin, "비밀번호가 맞지 않아요.");
        wrong(pin, "30초 후 다시 입력해 주세요");
        assertFalse(find(pin, "1").isEnabled());
        long wait = AlbumLock.waitMillis(app);
        // The wait is above 20,000 ms, not exactly 30,000, which leaves room for time spent while
        // the test runs.
        assertTrue(wait > 20_000 && wait <= 30_000);
    }

    @Test public void driveTokenIsForTheAskedAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The token is fetched off the main thread on its own executor, and the test checks that
        // host.SignIn.account gives back the asked account.
        String token = Executors.newSingleThreadExecutor().submit(() -> DriveAuth.token(app, "kim@example.com")).get();
        assertEquals("kim@example.com", host.SignIn.account(token));
    }
}
