// Stands in for the phone's fingerprint prompt: Robolectric's BiometricPrompt shadow, handing back the crypto object it authenticated.
package host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(BiometricPrompt.class)
public class Fingerprint extends ShadowBiometricPrompt {
    @Implementation @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        // Unlike the platform, no prompt appears; the shadow picks the outcome, and success is
        // rebuilt around the given crypto object.
        super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto, result.getAuthenticationType()));
            }
            @Override public void onAuthenticationFailed() { callback.onAuthenticationFailed(); }
            @Override public void onAuthenticationError(int code, CharSequence message) { callback.onAuthenticationError(code, message); }
        });
    }
}
