/*
 * Holds an RSA private key in CRT form, with modulus, both exponents, the two primes, their
 * reduced exponents and the CRT coefficient, and converts it to and from nested DER bytes.
 * encodePkcs8 builds from the inside out: fixed version bytes and eight integers, then a SEQUENCE,
 * then version, algorithm identifier and an OCTET STRING, then an outer SEQUENCE. decodePkcs8
 * walks that layout forward, discarding headers, skipping fixed bytes by their known lengths and
 * reading the eight integers in the order they were written.
 */
package com.zalrelix.rsa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public class RsaPrivateCrtKey extends RsaPrivateKey implements RSAPrivateCrtKey {

    public static final String cvsId2 = "$Id: RSAPrivKeyCrt.java,v 1.1.1.1 2004/03/26 09:10:39 devuser Exp $";
    protected BigInteger publicExponent;
    protected BigInteger primeP;
    protected BigInteger primeQ;
    protected BigInteger crtCoefficient;
    protected BigInteger reserved;
    protected BigInteger spare;
    protected BigInteger primeExponentP;
    protected BigInteger primeExponentQ;

    /**
     * Leaves every field null until a subclass or caller sets them.
     */
    public RsaPrivateCrtKey() {
    }

    /**
     * construct from DER-encoded PKCS#8 data.
     */
    public RsaPrivateCrtKey(byte[] der) {
        // An IOException surfaces as ExceptionInInitializerError, and a wrong integer tag surfaces
        // as RuntimeException.
        decodePkcs8(der);
    }

    public RsaPrivateCrtKey(BigInteger n, BigInteger e, BigInteger d,
                            BigInteger p, BigInteger q, BigInteger pe, BigInteger qe, BigInteger coeff) {
        // The modulus and private exponent live in the superclass fields.
        super(n, d);
        publicExponent = e;
        primeP = p;
        primeQ = q;
        primeExponentP = pe;
        primeExponentQ = qe;
        crtCoefficient = coeff;
    }

    @Override
    public String getFormat() {
        // Replaces the parent's "ASCII", because getEncoded here returns DER bytes, not hex text.
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        return encodePkcs8();
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public BigInteger getPrimeP() {
        return primeP;
    }

    @Override
    public BigInteger getPrimeQ() {
        return primeQ;
    }

    @Override
    public BigInteger getPrimeExponentP() {
        return primeExponentP;
    }

    @Override
    public BigInteger getPrimeExponentQ() {
        return primeExponentQ;
    }

    @Override
    public BigInteger getCrtCoefficient() {
        return crtCoefficient;
    }

    @Override
    public String toString() {
        // Lists all eight values in hex, dot-separated, in the same order encodePkcs8 writes them.
        return modulus.toString(16) + "." +
                publicExponent.toString(16) + "." +
                privateExponent.toString(16) + "." +
                primeP.toString(16) + "." +
                primeQ.toString(16) + "." +
                primeExponentP.toString(16) + "." +
                primeExponentQ.toString(16) + "." +
                crtCoefficient.toString(16);
    }

    /**
     * return a PKCS#8 CRT private key encoded as DER
     */
    private byte[] encodePkcs8() {
        try {
            // first make the basic DER object
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The inner structure begins with the same fixed version bytes that are written again
            // in the outer layer.
            bo.write(DerUtil.versionBytes);

            DerUtil.writeInteger(bo, modulus);
            DerUtil.writeInteger(bo, publicExponent);
            DerUtil.writeInteger(bo, privateExponent);
            DerUtil.writeInteger(bo, primeP);
            DerUtil.writeInteger(bo, primeQ);
            DerUtil.writeInteger(bo, primeExponentP);
            DerUtil.writeInteger(bo, primeExponentQ);
            DerUtil.writeInteger(bo, crtCoefficient);
            byte[] rsaOctetBlock = bo.toByteArray();

            // wrap that in a sequence
            bo = new ByteArrayOutputStream();
            // The header byte is 0x30, and the length that follows covers the version and all
            // eight integers.
            bo.write(DerUtil.tagSequence | DerUtil.constructedFlag);
            DerUtil.writeLength(bo, rsaOctetBlock.length);
            bo.write(rsaOctetBlock);
            rsaOctetBlock = bo.toByteArray();

            // again, with the version, algorithm id and octet string tag
            bo = new ByteArrayOutputStream();
            // The version bytes appear a second time, now at the outer level, ahead of the
            // algorithm identifier.
            bo.write(DerUtil.versionBytes);
            bo.write(DerUtil.rsaAlgorithmId);
            bo.write(DerUtil.tagOctetString);
            // This length covers only the wrapped inner SEQUENCE, not the version or algorithm
            // bytes before it.
            DerUtil.writeLength(bo, rsaOctetBlock.length);
            bo.write(rsaOctetBlock);
            rsaOctetBlock = bo.toByteArray();

            // and the outer sequence
            bo = new ByteArrayOutputStream();
            bo.write(DerUtil.tagSequence | DerUtil.constructedFlag);
            // The outer length covers version, algorithm id, OCTET STRING header and content.
            DerUtil.writeLength(bo, rsaOctetBlock.length);
            bo.write(rsaOctetBlock);
            return bo.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
            // Writes to a ByteArrayOutputStream do not fail; the catch only satisfies the checked
            // signatures and rethrows as an Error.
            throw new ExceptionInInitializerError(e);
        }
    }

    private void decodePkcs8(byte[] encoded) {
        ByteArrayInputStream bi = new ByteArrayInputStream(encoded);
        try {
            // Header lengths are read only to move past them, never compared with the data.
            DerUtil.readTag(bi);// skip that sequence tag
            DerUtil.readLength(bi);
            bi.skip(DerUtil.versionBytes.length);

            // The algorithm identifier is skipped by its array length and is not compared.
            bi.skip(DerUtil.rsaAlgorithmId.length);

            // Reads the OCTET STRING header, then the inner SEQUENCE header.
            DerUtil.readTag(bi);
            DerUtil.readLength(bi);
            DerUtil.readTag(bi);
            DerUtil.readLength(bi);
            // The inner version is skipped so the stream lands on the first INTEGER tag.
            bi.skip(DerUtil.versionBytes.length);

            // The order must match encodePkcs8, since readInteger has no field names to go by.
            modulus = DerUtil.readInteger(bi);
            publicExponent = DerUtil.readInteger(bi);
            privateExponent = DerUtil.readInteger(bi);
            primeP = DerUtil.readInteger(bi);
            primeQ = DerUtil.readInteger(bi);
            primeExponentP = DerUtil.readInteger(bi);
            primeExponentQ = DerUtil.readInteger(bi);
            crtCoefficient = DerUtil.readInteger(bi);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }
}
