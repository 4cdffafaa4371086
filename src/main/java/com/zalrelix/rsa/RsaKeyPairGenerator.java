/*
 * Builds an RSA key pair from two distinct random probable primes of about half the requested
 * size. It returns a public key and a CRT private key that share the modulus and public exponent.
 * setParameters must run before generateKeyPair, because bits and random are otherwise 0 and null.
 */
package com.zalrelix.rsa;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Random;

/**
 * A class to generate a pair of RSA keys.
 */

public class RsaKeyPairGenerator extends KeyPairGenerator {

    public static final String
            cvsId = "$Id: RSAKeyPairGenerator.java,v 1.1.1.1 2004/03/26 09:10:39 devuser Exp $";
    private static BigInteger one = BigInteger.valueOf(1);
    private static BigInteger two = BigInteger.valueOf(2);

    int bits;
    Random random;
    /**
     * Passed to the BigInteger prime constructor, so each prime is composite with probability
     * below 2^-20.
     */
    int certainty = 20;

    public RsaKeyPairGenerator() {
        super("RSA");
    }

    public void setParameters(int keySize, Random rnd) {
        bits = keySize;
        random = rnd;
    }

    @Override
    public KeyPair generateKeyPair() {
        // Rounds up, so a 1025-bit request gives two 513-bit primes.
        int halfKeyLen = (bits + 1) / 2;
        BigInteger p, q, n, pMinusOne, qMinusOne, phi;
        p = new BigInteger(halfKeyLen, certainty, random);
        // Equal primes would make n a perfect square, so q is redrawn until it differs.
        do q = new BigInteger(halfKeyLen, certainty, random);
        while (p.equals(q));
        // Keeps p the larger prime, and qinv below is then computed modulo that larger prime.
        if (p.compareTo(q) < 0) {
            BigInteger r = p;
            p = q;
            q = r;
        }
        n = p.multiply(q);
        pMinusOne = p.subtract(one);
        qMinusOne = q.subtract(one);
        phi = pMinusOne.multiply(qMinusOne);
        // choose the smallest odd public exp from 17 up that is coprime to phi
        BigInteger pubExp = BigInteger.valueOf(17);
        while (!pubExp.gcd(phi).equals(one)) pubExp = pubExp.add(two);
        // and get the private exponent
        BigInteger rsaExp = pubExp.modInverse(phi);
        // calc dp, dq and qinv
        BigInteger dp = rsaExp.remainder(pMinusOne);
        // dp and dq reduce d modulo p-1 and q-1 for the CRT exponents.
        BigInteger dq = rsaExp.remainder(qMinusOne);
        BigInteger qinv = q.modInverse(p);
        RsaPublicKey pub = new RsaPublicKey(n, pubExp);
        RsaPrivateCrtKey priv = new RsaPrivateCrtKey(n, pubExp, rsaExp,
                p, q, dp, dq, qinv);
        return new KeyPair(pub, priv);
    }
}
