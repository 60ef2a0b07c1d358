/*
 * Guards the album with a six-digit PIN stored as a salted PBKDF2 hash in a JSON record, next to a
 * failure counter and a lockout deadline. verify derives a hash from the candidate, compares it
 * with the stored one, and rewrites the record with an updated counter. From the fifth consecutive
 * failure it also sets a growing lockout. The unlocked flag lives only in process memory, and the
 * record's salt serves AlbumBiometric as its binding to the current PIN.
 */
package kr.branedor.camera;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class AlbumLock {
    private static final int ROUNDS = 600_000;
    /**
     * Volatile so a lock or unlock is seen by all threads; it is never persisted, so a new process
     * starts locked.
     */
    private static volatile boolean unlocked;

    static boolean isUnlocked() {
        return unlocked;
    }

    static void unlock() {
        unlocked = true;
    }

    static void lock() {
        unlocked = false;
    }

    static boolean valid(String value) {
        // Exactly six ASCII digits; "12345" and "12345a" both fail.
        return value != null && value.matches("[0-9]{6}");
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(
            context.getNoBackupFilesDir(), "album-pin.json"));
    }

    static synchronized boolean configured(Context context) {
        AtomicFile atomic = file(context);
        // AtomicFile can leave its ".bak" copy in place of the base file after an interrupted
        // write, so either file counts as configured.
        return atomic.getBaseFile().exists()
            || new File(atomic.getBaseFile().getPath() + ".bak").exists();
    }

    private static JSONObject read(Context context) throws Exception {
        return new JSONObject(new String(file(context).readFully(),
            StandardCharsets.UTF_8));
    }

    private static void write(Context context, JSONObject value) throws Exception {
        AtomicFile atomic = file(context);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (Exception e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
    }

    private static byte[] derive(String value, byte[] salt) throws Exception {
        char[] chars = value.toCharArray();
        // Runs 600,000 rounds of PBKDF2 with HMAC-SHA256 to produce a 256-bit hash; this cost is
        // paid on every verify.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, ROUNDS, 256);
        // The local character array is cleared as soon as the spec has been built from it.
        Arrays.fill(chars, (char) 0);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    static JSONObject newRecord(String value) throws Exception {
        if (!valid(value)) throw new IllegalArgumentException("Six digits required");
        byte[] salt = new byte[32];
        // A fresh 32-byte salt for each record, so setting the same PIN again still yields a
        // different salt and hash.
        new SecureRandom().nextBytes(salt);
        byte[] hash = derive(value, salt);
        try {
            return new JSONObject()
                .put("v", 1)
                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .put("hash", Base64.encodeToString(hash, Base64.NO_WRAP))
                .put("failures", 0)
                .put("until", 0);
        } finally {
            // Only the raw hash bytes are cleared; the Base64 text stays in the returned record.
            Arrays.fill(hash, (byte) 0);
        }
    }

    static synchronized void saveRecord(Context context, JSONObject value) throws Exception {
        // Synchronized with verify and the other locked methods of this class, so a PIN change
        // never interleaves with a counter update.
        write(context, value);
    }

    static void setPin(Context context, String value) throws Exception {
        saveRecord(context, newRecord(value));
    }

    // The salt is regenerated with every new PIN record, so it ties biometric enrollment to the current PIN.
    static synchronized String biometricBinding(Context context) throws Exception {
        JSONObject stored = read(context);
        String salt = stored.getString("salt");
        // Throws when the record is missing or malformed rather than returning a binding that
        // could never match.
        if (stored.getInt("v") != 1
                || Base64.decode(salt, Base64.NO_WRAP).length != 32
                || Base64.decode(stored.getString("hash"), Base64.NO_WRAP).length != 32) {
            throw new IOException("Invalid PIN record");
        }
        return salt;
    }

    static synchronized long waitMillis(Context context) throws Exception {
        if (!configured(context)) return 0;
        // Remaining lockout in milliseconds, never negative; it is 0 when no PIN exists or the
        // deadline has passed.
        return Math.max(0, read(context).optLong("until")
            - System.currentTimeMillis());
    }

    static synchronized boolean verify(Context context, String candidate)
            throws Exception {
        // Invalid input or a missing PIN returns false without reading the record or touching the
        // failure counter.
        if (!valid(candidate) || !configured(context)) return false;
        JSONObject stored = read(context);
        if (stored.getInt("v") != 1) throw new IOException("Unsupported PIN record");
        // During a lockout the attempt is rejected without deriving a hash or counting a failure,
        // so the deadline is not extended.
        if (stored.optLong("until") > System.currentTimeMillis()) return false;
        byte[] salt = Base64.decode(stored.getString("salt"), Base64.NO_WRAP);
        byte[] expected = Base64.decode(stored.getString("hash"), Base64.NO_WRAP);
        if (salt.length != 32 || expected.length != 32) {
            throw new IOException("Invalid PIN record");
        }
        byte[] candidateHash = derive(candidate, salt);
        boolean ok;
        try {
            ok = MessageDigest.isEqual(expected, candidateHash);
        } finally {
            Arrays.fill(candidateHash, (byte) 0);
        }
        if (ok) {
            stored.put("failures", 0).put("until", 0);
        } else {
            // The counter is capped at 50. Example: failure 5 locks for 30 s and failure 6 for 60
            // s. From failure 14 on, the lockout stays at the 300 s cap, since (14 - 4) × 30,000 =
            // 300,000.
            int failures = Math.min(50, stored.optInt("failures") + 1);
            stored.put("failures", failures);
            if (failures >= 5) {
                stored.put("until", System.currentTimeMillis()
                    + Math.min(300_000L, (failures - 4) * 30_000L));
            }
        }
        // Every attempt outside a lockout writes the record back: success clears both fields, and
        // failure stores the new count.
        write(context, stored);
        return ok;
    }
}
