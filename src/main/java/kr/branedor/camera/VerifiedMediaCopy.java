/*
 * export hashes the bytes while copying, reads the destination back and compares its length and
 * digest; any failure or cancellation reaches the finally block, which discards the target.
 * sameContent runs the same read-back comparison against a destination that already exists.
 * Callers abort mid-stream by making Check throw, and it is polled for every buffer.
 */
package kr.branedor.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Streams one media file to a destination, verifies the exact byte copy by
 * reading it back through SHA-256, and discards unfinished destinations.
 */
final class VerifiedMediaCopy {
    interface Check { void run() throws IOException; }

    interface Target {
        OutputStream write() throws IOException;
        InputStream read() throws IOException;
        void publish() throws IOException;
        void discard() throws IOException;
    }

    static void export(File source, Target target, Check cancelled) throws IOException {
        boolean complete = false;
        try {
            cancelled.run();
            // Length and modification time are taken before the copy and checked again afterwards,
            // so a source that changes during the copy is rejected; empty sources are refused.
            long length = source.length(), lastModified = source.lastModified();
            if (!source.isFile() || length <= 0) throw new IOException("Missing source");
            MessageDigest digest = digest();
            // 131,072 bytes is a 128 KiB buffer.
            byte[] buffer = new byte[131_072];
            long copied = 0;
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = target.write()) {
                if (output == null) throw new IOException("Cannot open destination");
                for (int read; (read = input.read(buffer)) != -1; ) {
                    cancelled.run();
                    copied += read;
                    // More bytes than the starting length means the file grew, so the copy stops
                    // early.
                    if (copied > length) throw new IOException("Source changed");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // Flushed and closed before the read-back, so verification sees every written
                // byte.
                output.flush();
            }
            if (copied != length || source.length() != length
                    || source.lastModified() != lastModified)
                throw new IOException("Source changed");
            byte[] expected = digest.digest();
            // A null stream counts as a mismatch in matches, so it fails as a verification error.
            try (InputStream input = target.read()) {
                if (!matches(input, length, expected, cancelled))
                    throw new IOException("Copy verification failed");
            }
            // A final check before publish, so cancellation during verification still discards the
            // target.
            cancelled.run();
            target.publish();
            complete = true;
        } finally {
            if (!complete) target.discard();
        }
    }

    /**
     * Hashes the source and compares it with the stream; returns false for a null stream or a
     * missing source, without the change checks that export makes.
     */
    static boolean sameContent(File source, InputStream input, Check cancelled)
            throws IOException {
        if (input == null || !source.isFile()) return false;
        MessageDigest digest = digest();
        long length = source.length(), copied = 0;
        try (InputStream file = new FileInputStream(source)) {
            byte[] buffer = new byte[131_072];
            for (int read; (read = file.read(buffer)) != -1; ) {
                cancelled.run();
                copied += read;
                digest.update(buffer, 0, read);
            }
        }
        // The copied == length check rejects a file whose size changed during hashing.
        return copied == length && matches(input, length, digest.digest(), cancelled);
    }

    private static boolean matches(InputStream input, long length, byte[] expected,
                                   Check cancelled) throws IOException {
        if (input == null) return false;
        MessageDigest digest = digest();
        byte[] buffer = new byte[131_072];
        long copied = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            cancelled.run();
            copied += read;
            // A longer stream returns false at once, without reading the rest.
            if (copied > length) return false;
            digest.update(buffer, 0, read);
        }
        return copied == length && MessageDigest.isEqual(expected, digest.digest());
    }

    private static MessageDigest digest() {
        // Every Java platform must support SHA-256, so its absence is treated as impossible and
        // reported as an AssertionError.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
}
