package com.zalrelix.crypto;

import com.zalrelix.crypto2.BaseCipher;
import com.zalrelix.crypto.rsa.RsaEngine;
import com.zalrelix.rsa.RsaKeyPairGenerator;
import com.zalrelix.rsa.RsaPrivateKey;
import com.zalrelix.rsa.RsaPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * RsaCipher provides methods to perform RSA Asymmetric encryption/decryption.
 */
public class RsaCipher {
    private BaseCipher encryptor = null;
    private BaseCipher decryptor = null;

    private String transformation = "RSA/ECB/PKCS1Padding";
    private String keyAlgorithm = "RSA";
    private RsaPublicKey publicKey = null;
    private RsaPrivateKey privateKey = null;

    private final int keySize = 2048;

    public RsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // Generate new private and public key encryption keys to use for data encryption/decryption.
        RsaKeyPairGenerator keyGenerator = new RsaKeyPairGenerator();
        keyGenerator.setParameters(keySize, new SecureRandom());

        KeyPair keyPair = keyGenerator.generateKeyPair();
        privateKey = (RsaPrivateKey) keyPair.getPrivate();
        publicKey = (RsaPublicKey) keyPair.getPublic();

        // Prepare the cipher objects for use
        encryptor = new BaseCipher(new RsaEngine(), transformation);
        decryptor = new BaseCipher(new RsaEngine(), transformation);

        // Initialize the decryptor using the private key
        decryptor.init(Cipher.DECRYPT_MODE, privateKey);
    }

    /**
     * Loads the public key so data can be encrypted.
     *
     * @param encodedKey Encoded public key data
     *
     * @throws NoSuchAlgorithmException Thrown if a bad algorithm is used
     * @throws InvalidKeyException Thrown if the key is invalid
     * @throws InvalidKeySpecException Thrown if the key spec is invalid
     */
    public void loadPublicKey(byte[] encodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        KeyFactory kf = KeyFactory.getInstance(keyAlgorithm);

        // Create public key from encoded key and initialize the cipher
        PublicKey myPublicKey = kf.generatePublic(new X509EncodedKeySpec(encodedKey));
        encryptor.init(Cipher.ENCRYPT_MODE, myPublicKey);
    }

    /**
     * Sets the public key from hex string modulus and exponent values.
     *
     * @param modulusHex Modulus value as a hex string
     * @param exponentHex Public exponent value as a hex string
     *
     * @throws InvalidKeyException Thrown if the key is invalid
     */
    public void setPublicKeyHex(String modulusHex, String exponentHex) throws InvalidKeyException {
        publicKey = new RsaPublicKey(new BigInteger(modulusHex, 16), new BigInteger(exponentHex, 16));

        // Initialize the encryptor using the public key
        encryptor.init(Cipher.ENCRYPT_MODE, publicKey);
    }

    /**
     * Returns the encoded modulus of the public key.
     *
     * @return The encoded public key modulus
     */
    public byte[] getModulus() {
        return publicKey.getModulus().toByteArray();
    }

    /**
     * Returns the encoded public exponent of the public key.
     *
     * @return The encoded public key public exponent.
     */
    public byte[] getPublicExponent() {
        return publicKey.getPublicExponent().toByteArray();
    }

    /**
     * Returns the encoded public key.
     *
     * @return The encoded public key
     *
     * @throws IllegalArgumentException Thrown if an illegal argument is used
     */
    public byte[] getPublicKeyEncoded() throws IllegalArgumentException {
        return (publicKey == null) ? null : publicKey.getEncoded();
    }

    /**
     * Encrypts data using the public key.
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
     * Decrypts data using the private key..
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
