/*
 * Stand-in (host): the Android keystore ("AndroidKeyStore" JCA provider) that TokenStore's
 * EncryptedSharedPreferences needs and Robolectric lacks. Not part of the app.
 */
package net.zalnevel.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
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

/**
 * JVM-only stand-in for Android's "AndroidKeyStore" JCA provider (KeyStore + AES KeyGenerator).
 * Registered JVM-wide via -Djava.security.properties (security.provider.N=this class), i.e. before
 * Robolectric creates any sandbox/Application. Loaded by the system class loader, so it must not
 * link against android.* classes: KeyGenParameterSpec is read reflectively.
 */
public final class FakeAndroidKeyStoreProvider extends Provider {
    /**
     * Keys live only in this static map, so they are lost when the JVM exits, whereas Android's
     * keystore keeps them across runs.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public FakeAndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Fake AndroidKeyStore for Robolectric");
        put("KeyStore.AndroidKeyStore", KeyStoreImpl.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        put("KeyGenerator.HmacSHA256", HmacKeyGenerator.class.getName());
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the time of the call, not the time the key was made as Android's keystore does.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    abstract static class BaseKeyGenerator extends KeyGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int bits;

        BaseKeyGenerator(String algorithm, int defaultBits) { this.algorithm = algorithm; this.bits = defaultBits; }

        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(int keysize, SecureRandom random) { bits = keysize; }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try { // android.security.keystore.KeyGenParameterSpec, from the sandbox class loader
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) bits = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("expected KeyGenParameterSpec, got " + params, e);
            }
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw);
            // The raw key bytes stay readable through getEncoded, unlike Android keystore keys,
            // which are not exportable; spec settings other than alias and key size are ignored.
            SecretKey key = new SecretKeySpec(raw, algorithm);
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }

    public static final class AesKeyGenerator extends BaseKeyGenerator {
        public AesKeyGenerator() { super("AES", 256); }
    }

    public static final class HmacKeyGenerator extends BaseKeyGenerator {
        public HmacKeyGenerator() { super("HmacSHA256", 256); }
    }
}
