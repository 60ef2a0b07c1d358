/* Placeholder: the least that compiles until its issue is done. */
package kr.branedor.camera;

import java.io.File;

final class BackupCrypto {
    interface Check { void check() throws Exception; }
    static final class Metadata {
        final String name, digest; final boolean video; final long date, duration, length;
        Metadata(String name, boolean video, long date, long duration, long length, String digest) {
            this.name = name; this.video = video; this.date = date; this.duration = duration;
            this.length = length; this.digest = digest;
        }
    }
    static String hash(File f, String algorithm) throws Exception { throw new UnsupportedOperationException(); }
    static String hash(File f, String algorithm, Check check) throws Exception { throw new UnsupportedOperationException(); }
    static String itemId(byte[] key, String digest, long date, long duration) { throw new UnsupportedOperationException(); }
    static void encrypt(File plain, File out, byte[] key, Metadata m, Check check) throws Exception { throw new UnsupportedOperationException(); }
    static Metadata decrypt(File in, File plain, byte[] key, Check check) throws Exception { throw new UnsupportedOperationException(); }
}
