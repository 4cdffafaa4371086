/*
 * Holds an RSA public key, a modulus and public exponent, and converts it to and from DER. The two
 * integers sit in a SEQUENCE inside a BIT STRING, and the fixed algorithm identifier precedes that
 * inside an outer SEQUENCE. decodeX509 reads the same layout in order, discarding headers and
 * skipped bytes and keeping only the two integers.
 */
package com.zalrelix.rsa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class RsaPublicKey implements RSAPublicKey {

    public static final String
            cvsId = "$Id: RSAPubKey.java,v 1.1.1.1 2004/03/26 09:10:39 devuser Exp $";
    protected BigInteger publicExponent;
    protected BigInteger modulus;

    public RsaPublicKey() {
    }

    public RsaPublicKey(BigInteger m, BigInteger e) {
        modulus = m;
        publicExponent = e;
    }

    /**
     * Construct a RSApublicKey from a DER-encoded X.509 SubjectPublicKeyInfo
     */
    public RsaPublicKey(byte[] derEncoded) {
        // A failed read surfaces as ExceptionInInitializerError, and a wrong integer tag surfaces
        // as RuntimeException.
        decodeX509(derEncoded);
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return encodeX509();
    }

    @Override
    public String toString() {
        return modulus.toString(16) + "." + publicExponent.toString(16);
    }

    /**
     * Return an X509 Subject Public Key Block encoded as DER
     */
    private byte[] encodeX509() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The modulus is written first and the exponent second, which is the order decodeX509
            // reads them back.
            DerUtil.writeInteger(bo, modulus);
            DerUtil.writeInteger(bo, publicExponent);
            byte[] rsaOctetBlock = bo.toByteArray();

            // wrap that in a sequence
            bo = new ByteArrayOutputStream();
            bo.write(DerUtil.tagSequence | DerUtil.constructedFlag);
            DerUtil.writeLength(bo, rsaOctetBlock.length);
            bo.write(rsaOctetBlock);
            rsaOctetBlock = bo.toByteArray();

            // again, as a bit string with the padding byte
            bo = new ByteArrayOutputStream();
            bo.write(DerUtil.tagBitString);
            // The extra byte is the BIT STRING unused-bits count; 0 means every bit of the last
            // byte is used.
            DerUtil.writeLength(bo, rsaOctetBlock.length + 1);
            bo.write(0); // the 'padding'
            bo.write(rsaOctetBlock);
            rsaOctetBlock = bo.toByteArray();

            // and the outer sequence with the algorithm id
            bo = new ByteArrayOutputStream();
            bo.write(DerUtil.tagSequence | DerUtil.constructedFlag);
            // The algorithm id bytes are added because they sit inside this SEQUENCE. A 300-byte
            // BIT STRING plus 15 gives 315, written as 0x82 0x01 0x3B.
            DerUtil.writeLength(bo, rsaOctetBlock.length + DerUtil.rsaAlgorithmId.length);
            bo.write(DerUtil.rsaAlgorithmId);
            bo.write(rsaOctetBlock);

            return bo.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
            // As with the other encoders, the catch only meets the checked signatures and rethrows
            // as an Error.
            throw new ExceptionInInitializerError(e);
        }
    }

    private void decodeX509(byte[] encoded) {
        ByteArrayInputStream bi = new ByteArrayInputStream(encoded);
        try {
            DerUtil.readTag(bi);
            // The outer length is read only to move past it.
            DerUtil.readLength(bi);

            // The algorithm identifier is skipped by its array length without comparison.
            bi.skip(DerUtil.rsaAlgorithmId.length);

            // Reads the BIT STRING header; its length is not used.
            DerUtil.readTag(bi);
            DerUtil.readLength(bi);
            bi.skip(1);// skip the 'padding'
            // read the inner sequence header
            DerUtil.readTag(bi);
            DerUtil.readLength(bi);

            // Same order as encodeX509; any bytes after the exponent are ignored.
            modulus = DerUtil.readInteger(bi);
            publicExponent = DerUtil.readInteger(bi);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }
}
