/*
 * Hashes, names and encrypts backup items. An encrypted item is a magic, a random 8-byte nonce
 * prefix and a run of frames (a final flag, a length and AES-GCM ciphertext). Frame i uses the
 * prefix and i as its nonce and the flag as associated data, so a wrong key, a changed byte and a
 * dropped, reordered or truncated frame all fail. Frame 0 carries the metadata as JSON; the media
 * follows in 1 MiB frames, so memory stays bounded for large videos.
 */
package kr.branedor.camera;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class BackupCrypto {
    /**
     * Written first and compared first in decrypt, so a file with other leading bytes is rejected
     * before any frame is read.
     */
    private static final byte[] MAGIC = "PNC1".getBytes(StandardCharsets.US_ASCII);
    /**
     * 1,048,576 bytes of media per frame; a sealed frame is at most CHUNK + 16 bytes, the 16 being
     * the 128-bit GCM tag.
     */
    private static final int CHUNK = 1024 * 1024;

    /**
     * Called before each read step, so a caller aborts the work by throwing; the exception
     * propagates and the try-with-resources blocks close the streams.
     */
    interface Check { void check() throws Exception; }

    static final class Metadata {
        final String name, digest; final boolean video; final long date, duration, length;
        Metadata(String name, boolean video, long date, long duration, long length, String digest) {
            this.name = name; this.video = video; this.date = date; this.duration = duration;
            this.length = length; this.digest = digest;
        }
    }

    /**
     * Two lowercase digits per byte; the & 0xff keeps a negative byte such as -1 printing as "ff"
     * rather than sign-extended, and a 32-byte SHA-256 gives 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    static String hash(File f, String algorithm) throws Exception {
        return hash(f, algorithm, () -> { });
    }

    /**
     * Reads 64 KiB at a time and calls check before each update, so a long hash can be stopped
     * between reads.
     */
    static String hash(File f, String algorithm, Check check) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) { check.check(); digest.update(buffer, 0, n); }
        }
        return hex(digest.digest());
    }

    /** HMAC-SHA256 of the media's digest, date and duration: stable per key, opaque without it. */
    static String itemId(byte[] key, String digest, long date, long duration) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hex(mac.doFinal(("item:" + digest + ":" + date + ":" + duration)
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serves both directions: the 12-byte nonce is the 8 prefix bytes then the big-endian index,
     * so frame 1 ends 00 00 00 01. Encrypting returns length + 16 bytes. Decrypting throws if the
     * tag does not match key, nonce, flag byte and ciphertext.
     */
    private static byte[] frame(byte[] key, byte[] prefix, int index, boolean last, int mode,
            byte[] data, int length) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128,
                ByteBuffer.allocate(12).put(prefix).putInt(index).array()));
        cipher.updateAAD(new byte[] { (byte) (last ? 1 : 0) });
        return cipher.doFinal(data, 0, length);
    }

    static void encrypt(File plain, File out, byte[] key, Metadata m, Check check) throws Exception {
        // A fresh random prefix per file keeps each item's nonces apart from other items' under
        // the same key, barring a prefix collision.
        byte[] prefix = new byte[8];
        new SecureRandom().nextBytes(prefix);
        byte[] meta = new JSONObject().put("name", m.name).put("video", m.video).put("date", m.date)
                .put("duration", m.duration).put("length", m.length).put("digest", m.digest)
                .toString().getBytes(StandardCharsets.UTF_8);
        try (DataInputStream in = new DataInputStream(new FileInputStream(plain));
             DataOutputStream output = new DataOutputStream(new FileOutputStream(out))) {
            output.write(MAGIC);
            output.write(prefix);
            // The metadata frame is always flagged not-last, which decrypt requires of index 0.
            byte[] sealed = frame(key, prefix, 0, false, Cipher.ENCRYPT_MODE, meta, meta.length);
            output.writeBoolean(false); output.writeInt(sealed.length); output.write(sealed);
            byte[] buffer = new byte[CHUNK];
            // The do-while emits at least one media frame, so an empty file still gets frame 1
            // flagged last with n = 0, a 16-byte tag alone. A 2.5 MiB file gives frames 1 and 2
            // full and frame 3 of 0.5 MiB flagged last.
            long remaining = plain.length();
            int index = 1;
            do {
                check.check();
                int n = (int) Math.min(CHUNK, remaining);
                // Throws EOFException if the file has fewer bytes than its length promised.
                in.readFully(buffer, 0, n);
                remaining -= n;
                sealed = frame(key, prefix, index++, remaining == 0, Cipher.ENCRYPT_MODE, buffer, n);
                output.writeBoolean(remaining == 0); output.writeInt(sealed.length); output.write(sealed);
            } while (remaining > 0);
        }
    }

    static Metadata decrypt(File in, File plain, byte[] key, Check check) throws Exception {
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new FileInputStream(in)));
             FileOutputStream output = new FileOutputStream(plain)) {
            byte[] magic = new byte[4], prefix = new byte[8];
            input.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("Not a backup item");
            input.readFully(prefix);
            Metadata m = null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long length = 0;
            boolean last = false;
            // The index advances in step with encrypt's, so a skipped or reordered frame decrypts
            // under the wrong nonce and fails.
            for (int index = 0; !last; index++) {
                check.check();
                last = input.readBoolean();
                int size = input.readInt();
                // The bounds stop a corrupted size from forcing a huge allocation, and reject a
                // metadata frame claiming to be last, which would leave no media frame.
                if (size < 16 || size > CHUNK + 16 || (index == 0 && last)) throw new IOException("Bad frame");
                byte[] sealed = new byte[size];
                input.readFully(sealed);
                // A wrong key or changed byte throws here, before any of this frame's bytes reach
                // the output file.
                byte[] data = frame(key, prefix, index, last, Cipher.DECRYPT_MODE, sealed, size);
                if (index == 0) {
                    JSONObject j = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    m = new Metadata(j.getString("name"), j.getBoolean("video"), j.getLong("date"),
                            j.getLong("duration"), j.getLong("length"), j.getString("digest"));
                } else {
                    digest.update(data);
                    output.write(data);
                    length += data.length;
                }
            }
            // Trailing bytes after the last frame are refused even though every frame verified.
            if (input.read() != -1) throw new IOException("Data after the last frame");
            // m is always set because index 0 is processed first. The stored digest must be the
            // lowercase SHA-256 hex, as hash(file, "SHA-256") returns, to match.
            if (length != m.length || !hex(digest.digest()).equals(m.digest))
                throw new IOException("Backup item does not match its metadata");
            // Forces the plaintext to storage before the metadata is returned.
            output.getFD().sync();
            return m;
        }
    }
}
