/*
 * A minimal RSA private key holding only the modulus and private exponent, whose encoding is its
 * hex text form rather than DER.
 */
package com.zalrelix.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class RsaPrivateKey implements RSAPrivateKey {

    public static final String cvsId = "$Id: RSAPrivKey.java,v 1.1.1.1 2004/03/26 09:10:39 devuser Exp $";
    protected BigInteger modulus;
    protected BigInteger privateExponent;

    public RsaPrivateKey() {
    }

    public RsaPrivateKey(BigInteger m, BigInteger d) {
        modulus = m;
        privateExponent = d;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "ASCII";
    }

    /** the encoding is the bytes of the hex string form */
    @Override
    public byte[] getEncoded() {
        // getBytes uses the platform default charset; hex digits and the dot map to the same bytes
        // in any ASCII-compatible charset.
        return toString().getBytes();
    }

    @Override
    public String toString() {
        // Gives lowercase hex without leading zeros, so modulus 255 with exponent 16 yields
        // "ff.10".
        return modulus.toString(16) + "." + privateExponent.toString(16);
    }
}
