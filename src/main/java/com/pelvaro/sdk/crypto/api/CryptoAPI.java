/*
 * Encrypts and decrypts byte arrays with AES-GCM under keys that the AndroidKeyStore provider
 * creates and holds, through one shared instance that has no fields. A caller gets a key by alias
 * from obtainAESKey, passes it to encryptAES to get a CryptoData of ciphertext and IV, and later
 * hands the same key and CryptoData to decryptAES. Each call opens its own KeyStore or Cipher.
 */
package com.pelvaro.sdk.crypto.api;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with keys that stay in the platform key store, AndroidKeyStore.
 */
public final class CryptoAPI {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Decryption must use this same length; with it, encryption output is the input plus 16 tag
     * bytes, e.g. 5 bytes in gives 21 out.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private static final CryptoAPI instance = new CryptoAPI();

    @NonNull
    public static CryptoAPI getInstance() {
        return instance;
    }

    /**
     * Returns the key kept under the alias, generating it in the key store the first time.
     */
    @NonNull
    public SecretKey obtainAESKey(@NonNull final String alias, final int keySize) throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The store must be loaded before getKey, which otherwise throws; null is passed because
        // this store type is not read from a stream.
        keyStore.load(null);

        final Key key = keyStore.getKey(alias, null);
        // A missing alias gives null, which fails this check and leads to generation, so keySize
        // counts only on that first call.
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }

        final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(keySize)
                .build());
        return generator.generateKey();
    }

    // The cipher picks a fresh random IV for every encryption.
    @NonNull
    public CryptoData encryptAES(@NonNull final SecretKey key, @NonNull final byte[] data) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        final CryptoData cryptoData = new CryptoData();
        cryptoData.setBytes(cipher.doFinal(data));
        // Read from the same cipher after doFinal; without the stored IV the bytes cannot be
        // decrypted.
        cryptoData.setIv(cipher.getIV());
        return cryptoData;
    }

    @NonNull
    public byte[] decryptAES(@NonNull final SecretKey key, @NonNull final CryptoData cryptoData) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, cryptoData.getIv()));
        // A wrong key, a wrong IV or altered bytes fail the tag check and throw rather than return
        // data.
        return cipher.doFinal(cryptoData.getBytes());
    }
}
