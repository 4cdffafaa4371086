/*
 * Wraps a CipherImpl engine behind an API shaped like javax.crypto.Cipher. The constructor splits
 * an "algorithm/mode/padding" transformation and hands mode and padding to the engine. One of the
 * init overloads must then succeed before any update or doFinal call; update calls stream data and
 * a doFinal call finishes the operation. Every update and doFinal checks that init has succeeded,
 * validates the array bounds and forwards to the engine method of the same shape. Block size, IV
 * and parameter queries go straight to the engine with no state check.
 */
package com.zalrelix.crypto2;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class mimics the <code>javax.crypto.Cipher</code> class.
 */
public class BaseCipher {
    public static final String rcsId = "$Id: BaseCipher.java,v 1.1.1.1 2004/03/26 09:10:38 jdoe Exp $";
    /**
     * These values are passed unchanged as opmode to the engine's init and equal the
     * javax.crypto.Cipher constants of the same names.
     */
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    /**
     * Set to true only after an engine init returns normally, so a failed init leaves the previous
     * state in place. Nothing here resets it to false, so calling init again re-keys an already
     * initialised cipher.
     */
    private boolean initialised = false;
    private CipherImpl engine;

    private String transformation;

    public BaseCipher(CipherImpl engine, String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.engine = engine;
        this.transformation = transformation;
        // Splits on "/": "DES/CBC/PKCS5Padding" yields algorithm, mode and padding. The algorithm
        // token is dropped because the engine has already been chosen.
        StringTokenizer st = new StringTokenizer(transformation, "/");

        // skip the algorithm name
        st.nextToken();

        // A bare name such as "DES" leaves the engine's defaults alone. Once a mode is present, a
        // padding must follow: "DES/CBC" fails at the second nextToken. That failure, like any
        // engine rejection, surfaces as NoSuchAlgorithmException carrying the whole transformation
        // string.
        if (st.countTokens() != 0) {
            try {
                engine.setMode(st.nextToken());
                engine.setPadding(st.nextToken());
            } catch (Exception e) {
                throw new NoSuchAlgorithmException(transformation);
            }
        }
    }

    public final String getTransformation() {
        return transformation;
    }

    public final int getBlockSize() {
        return engine.getBlockSize();
    }

    /**
     * Output size depends on the engine's state after init, such as mode and buffered bytes, so it
     * is refused before init.
     */
    public final int getOutputSize(int inputLen) throws IllegalStateException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        return engine.getOutputSize(inputLen);
    }

    public final byte[] getIV() {
        return engine.getIV();
    }

    public final AlgorithmParameters getParameters() {
        return engine.getParameters();
    }

    /**
     * The overloads without a Random build a fresh SecureRandom on each call; those with a Random
     * pass the caller's source straight to the engine.
     */
    public final void init(int opmode, Key key) throws InvalidKeyException {
        engine.init(opmode, key, new SecureRandom());
        initialised = true;
    }

    public final void init(int opmode, Key key, Random random) throws InvalidKeyException {
        engine.init(opmode, key, random);
        initialised = true;
    }

    public final void init(int opmode, Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engine.init(opmode, key, params, new SecureRandom());
        initialised = true;
    }

    public final void init(int opmode, Key key, AlgorithmParameterSpec params, Random random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engine.init(opmode, key, params, random);
        initialised = true;
    }

    /**
     * Same flow as the spec overloads, but the parameters arrive as an AlgorithmParameters object
     * for the engine to read.
     */
    public final void init(int opmode, Key key, AlgorithmParameters params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engine.init(opmode, key, params, new SecureRandom());
        initialised = true;
    }

    public final void init(int opmode, Key key, AlgorithmParameters params, Random random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engine.init(opmode, key, params, random);
        initialised = true;
    }

    public final byte[] update(byte[] input) throws IllegalStateException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        if (input == null) {
            throw new IllegalArgumentException("null input buffer");
        }
        // A zero-length array returns null without reaching the engine, following the Cipher
        // convention that no input yields no output.
        if (input.length == 0) {
            return null;
        }
        return engine.update(input, 0, input.length);
    }

    public final byte[] update(byte[] input, int inputOffset, int inputLen)
            throws IllegalStateException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        // The check is written as inputLen > length - offset so that offset + length cannot
        // overflow. With a 10-byte array and offset 4, at most 6 bytes pass. With offset 11, even
        // inputLen 0 is rejected, since 0 > -1.
        if ((input == null)
                || (inputOffset < 0)
                || (inputLen > (input.length - inputOffset))
                || (inputLen < 0)) {
            throw new IllegalArgumentException("Bad arguments");
        }
        if (inputLen == 0) {
            return null;
        }
        return engine.update(input, inputOffset, inputLen);
    }

    public final int update(byte[] input, int inputOffset, int inputLen, byte[] output)
            throws IllegalStateException, ShortBufferException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        if ((input == null)
                || (output == null)
                || (inputOffset < 0)
                || (inputLen > (input.length - inputOffset))
                || (inputLen < 0)) {
            throw new IllegalArgumentException("Bad arguments");
        }
        if (inputLen == 0) {
            return 0;
        }
        // Output is written from index 0. The return value is the engine's count of bytes written,
        // and a too-small array surfaces as ShortBufferException.
        return engine.update(input, inputOffset, inputLen, output, 0);
    }

    public final int update(
            byte[] input,
            int inputOffset,
            int inputLen,
            byte[] output,
            int outputOffset)
            throws IllegalStateException, ShortBufferException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        // outputOffset is only checked for being non-negative; whether the output has room is left
        // to the engine.
        if ((input == null)
                || (output == null)
                || (inputOffset < 0)
                || (outputOffset < 0)
                || (inputLen > (input.length - inputOffset))
                || (inputLen < 0)) {
            throw new IllegalArgumentException("Bad arguments");
        }
        if (inputLen == 0) {
            return 0;
        }
        return engine.update(input, inputOffset, inputLen, output, outputOffset);
    }

    public final byte[] doFinal()
            throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        // A null input with length 0 tells the engine to process only what earlier updates
        // buffered and then finish.
        return engine.doFinal(null, 0, 0);
    }

    public final int doFinal(byte[] output, int outputOffset)
            throws IllegalStateException,
                    IllegalBlockSizeException,
                    ShortBufferException,
                    BadPaddingException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        if (outputOffset < 0) {
            throw new IllegalArgumentException("Bad arguments");
        }
        return engine.doFinal(null, 0, 0, output, outputOffset);
    }

    public final byte[] doFinal(byte[] input)
            throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        // A null array is handled exactly like the no-argument doFinal.
        return (input != null) ? engine.doFinal(input, 0, input.length) : engine.doFinal(null, 0, 0);
    }

    public final byte[] doFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        // The length is checked against the array only when input is non-null; with a null input,
        // inputOffset and inputLen go to the engine as given.
        if ((inputOffset < 0) || ((input != null) && (inputLen > (input.length - inputOffset)))) {
            throw new IllegalArgumentException("Bad arguments");
        }
        return engine.doFinal(input, inputOffset, inputLen);
    }

    public final int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output)
            throws IllegalStateException,
                    ShortBufferException,
                    IllegalBlockSizeException,
                    BadPaddingException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        if ((output == null)
                || (inputOffset < 0)
                || ((input != null) && (inputLen > (input.length - inputOffset)))) {
            throw new IllegalArgumentException("Bad arguments");
        }
        return engine.doFinal(input, inputOffset, inputLen, output, 0);
    }

    public final int doFinal(
            byte[] input,
            int inputOffset,
            int inputLen,
            byte[] output,
            int outputOffset)
            throws IllegalStateException,
                    ShortBufferException,
                    IllegalBlockSizeException,
                    BadPaddingException {
        if (!initialised) {
            throw new IllegalStateException("Cipher has not been initialised");
        }
        if ((output == null)
                || (inputOffset < 0)
                || (outputOffset < 0)
                || ((input != null) && (inputLen > (input.length - inputOffset)))) {
            throw new IllegalArgumentException("Bad arguments");
        }
        return engine.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
}
