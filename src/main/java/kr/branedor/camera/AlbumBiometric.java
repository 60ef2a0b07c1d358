/*
 * Gates album unlocking on a strong biometric by keeping an AES-GCM key in the Android keystore
 * that can only be used after user authentication. Enrollment and unlock both run prepare, then a
 * biometric prompt that authenticates the returned cipher, then complete. Enrolling encrypts a
 * fixed proof string and stores it with its IV in a JSON record. Unlocking decrypts that record
 * and compares the result with the proof. The record also stores the PIN binding from AlbumLock,
 * so a new PIN turns biometrics off until the user enrolls again.
 */
package kr.branedor.camera;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

class AlbumBiometric {
    private static final String ALIAS = "plannew.album.biometric.v1";
    /**
     * Known plaintext that enrollment encrypts; a successful unlock must decrypt back to exactly
     * these bytes.
     */
    private static final byte[] PROOF = "plannew-album-unlock-v1"
        .getBytes(StandardCharsets.UTF_8);
    final Context context;

    AlbumBiometric(Context context) {
        // The application context is kept so this object does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    private AtomicFile file() {
        return new AtomicFile(new File(context.getNoBackupFilesDir(),
            "album-biometric.json"));
    }

    private JSONObject read() throws Exception {
        return new JSONObject(new String(file().readFully(),
            StandardCharsets.UTF_8));
    }

    private KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null is how the Android keystore is opened; it has no backing file or
        // password.
        store.load(null);
        return store;
    }

    int availability() {
        try {
            BiometricManager manager = context.getSystemService(
                BiometricManager.class);
            if (manager == null) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
            // Returns a BiometricManager status code. From API 30 only strong biometrics count,
            // matching the key's authentication type, while older releases use the no-argument
            // check.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? manager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG)
                : manager.canAuthenticate();
        } catch (Exception e) {
            // Any failure while reading the status is reported as unavailable hardware rather than
            // thrown.
            return BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        }
    }

    boolean enabled() {
        try {
            // Enabled only when a record exists and was enrolled against the current PIN salt; a
            // missing file, a missing field or an unreadable PIN record all yield false.
            return read().getString("pin").equals(AlbumLock.biometricBinding(context));
        } catch (Exception e) {
            return false;
        }
    }

    void disable() {
        // The record is removed first, and keystore failures are ignored, so disabling always
        // leaves the file gone.
        file().delete();
        try {
            store().deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }

    static KeyGenParameterSpec keySpec() {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Timeout 0 with strong biometrics means every cipher operation needs its own prompt;
            // on older releases -1 has the same per-use effect.
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }
        return builder.build();
    }

    SecretKey key(boolean create) throws Exception {
        KeyStore store = store();
        if (create) {
            // Enrolling always replaces any earlier key, so a record written with the old key can
            // no longer be decrypted.
            store.deleteEntry(ALIAS);
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(keySpec());
            generator.generateKey();
        }
        SecretKey key = (SecretKey) store.getKey(ALIAS, null);
        if (key == null) throw new GeneralSecurityException("Missing key");
        return key;
    }

    Request prepare(boolean create) throws Exception {
        String binding = AlbumLock.biometricBinding(context);
        JSONObject record = null;
        // Unlocking checks the binding before touching the key, so a PIN change fails early with
        // "PIN changed".
        if (!create) {
            record = read();
            if (!binding.equals(record.getString("pin"))) {
                throw new GeneralSecurityException("PIN changed");
            }
        }
        SecretKey secret = key(create);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] encrypted = null;
        if (create) {
            // For encryption the keystore picks a random IV; complete reads it back with getIV
            // after doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, secret);
        } else {
            byte[] iv = Base64.decode(record.getString("iv"), Base64.NO_WRAP);
            encrypted = Base64.decode(record.getString("data"),
                Base64.NO_WRAP);
            // Uses a 128-bit tag length; the IV and ciphertext both come from the stored record.
            cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, iv));
        }
        return new Request(cipher, create, binding, encrypted);
    }

    boolean complete(Request request, Cipher authenticated) throws Exception {
        // The cipher coming back from the prompt must be the very object prepared here, and the
        // PIN must not have changed between prepare and complete.
        if (request == null || authenticated == null
                || authenticated != request.cipher
                || !request.binding.equals(AlbumLock.biometricBinding(context))) return false;
        if (!request.enrolling) {
            // With a wrong key or an altered record, GCM's doFinal throws rather than returning
            // false; the comparison itself is constant-time.
            return MessageDigest.isEqual(PROOF, authenticated.doFinal(request.encrypted));
        }
        byte[] encrypted = authenticated.doFinal(PROOF);
        JSONObject record = new JSONObject()
            .put("pin", request.binding)
            .put("iv", Base64.encodeToString(authenticated.getIV(), Base64.NO_WRAP))
            .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP));
        AtomicFile atomic = file();
        FileOutputStream output = null;
        try {
            // startWrite and finishWrite replace the record as a whole, and failWrite on error
            // keeps the previous record.
            output = atomic.startWrite();
            output.write(record.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
            return true;
        } catch (Exception e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
    }

    /**
     * Carries state from prepare to complete: the cipher awaiting authentication, whether this is
     * enrollment, the PIN binding seen at prepare time, and, for an unlock, the stored ciphertext
     * (null when enrolling).
     */
    static final class Request {
        final Cipher cipher;
        final boolean enrolling;
        final String binding;
        final byte[] encrypted;
        Request(Cipher cipher, boolean enrolling, String binding, byte[] encrypted) {
            this.cipher = cipher;
            this.enrolling = enrolling;
            this.binding = binding;
            this.encrypted = encrypted;
        }
    }
}
