package com.zalrelix.crypto;

import com.zalrelix.crypto.blowfish.BlowfishEngine;
import com.zalrelix.crypto.blowfish.BlowfishKey;
import com.zalrelix.crypto2.BaseCipher;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * BlowfishCipher provides methods to perform Blowfish symmetric encryption/decryption.
 */
public class BlowfishCipher {
    private BaseCipher encryptor = null;
    private BaseCipher decryptor = null;

    private String transformation = "Blowfish/ECB/PKCS5Padding";
    BlowfishKey secretKey = null;

    public BlowfishCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Prepare the cipher objects for use
        encryptor = new BaseCipher(new BlowfishEngine(), transformation);
        decryptor = new BaseCipher(new BlowfishEngine(), transformation);
    }

    /**
     * Returns a random generated key who's size is specified by parameter.
     *
     * @param keySize Number of key bits to generate. Valid values are 1 to 448.
     *
     * @return Encoded random key data.
     *
     * @throws InvalidKeyException Thrown if the key size is out of range
     */
    public static byte[] generateKey(int keySize) throws InvalidKeyException {
        if ((keySize <= 0) || (keySize > 448)) {
            throw new InvalidKeyException("Invalid encryption key length.");
        }

        byte[] newKey = new byte[keySize / 8];
        (new SecureRandom()).nextBytes(newKey);

        return newKey;
    }

    /**
     * Sets the symmetric key.
     *
     * @param key Key value as a byte array
     *
     * @throws InvalidKeyException Thrown if the key is invalid
     */
    public void setKey(byte[] key) throws InvalidKeyException {
        // Set the key
        secretKey = new BlowfishKey(key);

        // Initialize the encryptor and decryptor using the symmetric key
        encryptor.init(Cipher.ENCRYPT_MODE, secretKey);
        decryptor.init(Cipher.DECRYPT_MODE, secretKey);
    }

    /**
     * Encrypts data using the key.
     *
     * @param data Data to encrypt
     *
     * @return Encrypted data
     *
     * @throws Exception General encryption exception
     */
    public byte[] encrypt(byte[] data) throws Exception {
        return encryptor.doFinal(data);
    }

    /**
     * Decrypts data using the key.
     *
     * @param data Data to decrypt
     *
     * @return Decrypted data
     *
     * @throws Exception General decryption exception
     */
    public byte[] decrypt(byte[] data) throws Exception {
        return decryptor.doFinal(data);
    }
}
