/*
 * Encrypts a 2,500,000-byte random file with BackupCrypto, decrypts it back with its metadata, and
 * then checks that decryption fails for a different key, a flipped byte, a truncated tail and
 * metadata whose digest does not match. It also checks that itemId is a stable 64-character hex id
 * that depends on the key. Every step reuses the three cache files plain, sealed and out, so each
 * write replaces what the previous step left there.
 */
package kr.branedor.camera;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupCryptoTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private final File plain = new File(dir, "plain"), sealed = new File(dir, "sealed"), out = new File(dir, "out");
    private final byte[] key = new byte[32];

    @Test public void roundTripGivesBytesAndMetadataBackAndTamperingFails() throws Exception {
        byte[] data = new byte[2_500_000];
        new Random(1).nextBytes(data);
        Files.write(plain.toPath(), data);
        String digest = BackupCrypto.hash(plain, "SHA-256");
        // BackupCrypto.hash with SHA-256 and AlbumFiles.digest must agree, so the digest carried
        // in the metadata is the same one the album computes.
        assertEquals(AlbumFiles.digest(plain), digest);
        BackupCrypto.encrypt(plain, sealed, key, new BackupCrypto.Metadata("VID_5.mp4", true, 5L, 7L,
                data.length, digest), () -> { });
        BackupCrypto.Metadata m = BackupCrypto.decrypt(sealed, out, key, () -> { });
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        assertEquals("VID_5.mp4 true 5 7 " + digest, m.name + " " + m.video + " " + m.date + " " + m.duration + " " + m.digest);

        byte[] good = Files.readAllBytes(sealed.toPath()), other = key.clone();
        // other sets byte 0 to 1, and decryption with it must fail.
        other[0] = 1;
        assertFails(other);
        byte[] flipped = good.clone();
        // Byte 2,000,000 lies inside the sealed body, so a single flipped bit must make decryption
        // throw rather than return altered plaintext.
        flipped[2_000_000] ^= 1;
        Files.write(sealed.toPath(), flipped);
        assertFails(key);
        // The last frame (flag, length, 2,500,000 - 2 MiB bytes and the tag) dropped whole.
        Files.write(sealed.toPath(), Arrays.copyOf(good, good.length - (1 + 4 + 402_848 + 16)));
        // The cut falls exactly on a frame boundary, yet decryption must still fail, so a stream
        // that ends early is caught.
        assertFails(key);
        // This seals the same plaintext with a digest that cannot match it, so decryption must
        // check the recovered bytes against the metadata.
        BackupCrypto.encrypt(plain, sealed, key, new BackupCrypto.Metadata("IMG.jpg", false, 5L, 0L,
                data.length, "0".repeat(64)), () -> { });
        assertFails(key);

        String id = BackupCrypto.itemId(key, digest, 5L, 7L);
        assertTrue(id.matches("[0-9a-f]{64}"));
        // A cloned key array gives the same id, so the id depends on the key's contents and not on
        // which array is passed.
        assertEquals(id, BackupCrypto.itemId(key.clone(), digest, 5L, 7L));
        assertNotEquals(id, BackupCrypto.itemId(other, digest, 5L, 7L));
    }

    private void assertFails(byte[] key) {
        assertThrows(Exception.class, () -> BackupCrypto.decrypt(sealed, out, key, () -> { }));
    }
}
