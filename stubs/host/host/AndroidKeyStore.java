// Stands in for the phone's AndroidKeyStore: a JCA provider keeping AES keys by alias for the life of the process.
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.KeyStoreSpi;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
    /**
     * Keys live only in this static map, so they are shared by every instance and lost when the
     * process ends, unlike the phone's keystore, which persists them.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Host stand-in for the phone's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random = new SecureRandom();

        // The KeyGenParameterSpec comes from Robolectric's sandbox class loader, so it is read by reflection.
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                bits = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
            if (bits < 0) bits = 128; // the phone's default AES key size
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8]; random.nextBytes(b);
            // A plain SecretKeySpec exposes its bytes and enforces none of the spec's purposes or
            // modes, whereas the phone's keys stay inside the keystore and enforce them.
            SecretKey key = new SecretKeySpec(b, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Ignores both arguments.
         */
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    }
}
