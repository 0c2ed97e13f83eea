/*
 * Registers a security provider named like Android's keystore whose key store, AES key generator
 * and EC pair generator share two static alias maps: generating with a KeyGenParameterSpec files
 * the key under the spec's alias, and the store reads, lists and deletes entries from those maps.
 */
package org.telegram.stubserver;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's "AndroidKeyStore" provider, which the JVM under Robolectric lacks, for
 * runs and tests on this machine only: AES keys made by {@code KeyGenerator} and EC key pairs
 * made by {@code KeyPairGenerator} with a {@link KeyGenParameterSpec} are kept in memory under
 * their alias for the life of the process; a pair's public key is read through
 * {@code getCertificate(alias).getPublicKey()}. {@link #install()} registers it once.
 */
public final class KeyStoreStandIn extends Provider {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, PublicKey> PUBLIC = new ConcurrentHashMap<>();

    private KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Gives null even for a stored pair, unlike Android's keystore, which returns the
            // certificate it made for the pair.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            PublicKey key = PUBLIC.get(alias);
            return key == null ? null : new Holder(key);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the time of this call rather than the time the entry was made, unlike
            // Android's keystore.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            KEYS.put(alias, new SecretKeySpec(key, "AES"));
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            PUBLIC.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom value) {
            random = value;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom value) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) size = spec.getKeySize();
            if (value != null) random = value;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom value) {
            size = keySize;
            if (value != null) random = value;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes, unlike keys
            // from Android's keystore, which do not export their key material.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }

    /** EC pairs on the curve the spec names (P-256 unless it names another). */
    public static final class PairGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");
        private SecureRandom random = new SecureRandom();

        @Override
        public void initialize(int keySize, SecureRandom value) {
            curve = new ECGenParameterSpec(keySize == 384 ? "secp384r1" : "secp256r1");
            if (value != null) random = value;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom value) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getAlgorithmParameterSpec() != null) curve = spec.getAlgorithmParameterSpec();
            if (value != null) random = value;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPair pair = null;
                // The first other provider that takes the curve makes the pair.
                for (Provider provider : Security.getProviders("KeyPairGenerator.EC")) {
                    if (provider instanceof KeyStoreStandIn) continue;
                    try {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
                        generator.initialize(curve, random);
                        pair = generator.generateKeyPair();
                        break;
                    } catch (GeneralSecurityException | RuntimeException tryNext) {
                    }
                }
                if (pair == null) throw new NoSuchAlgorithmException("EC " + curve);
                if (alias != null) {
                    KEYS.put(alias, pair.getPrivate());
                    PUBLIC.put(alias, pair.getPublic());
                }
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The certificate a stored pair is read back through; only its public key is real. */
    private static final class Holder extends Certificate {
        private final PublicKey key;

        Holder(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey publicKey) throws SignatureException {
            throw new SignatureException("stand-in certificate has no signature");
        }

        @Override
        public void verify(PublicKey publicKey, String provider) throws SignatureException {
            throw new SignatureException("stand-in certificate has no signature");
        }

        @Override
        public String toString() {
            return "stand-in certificate for " + key.getAlgorithm() + " key";
        }
    }
}
