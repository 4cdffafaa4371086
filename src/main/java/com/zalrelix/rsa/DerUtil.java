/*
 * Static helpers that write and read the DER tag, length and INTEGER pieces that make up both key
 * encodings. Writers append to any OutputStream and return how many bytes they wrote, while
 * readers consume an InputStream strictly in sequence, so a tag must be read before its length and
 * the length before the content. The two fixed byte arrays are copied verbatim into every
 * encoding, and decoders skip exactly their lengths.
 */
package com.zalrelix.rsa;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class DerUtil {
    static int tagInteger = 2;
    static int tagBitString = 3;
    static int tagOctetString = 4;
    /**
     * ORed with constructedFlag this gives the 0x30 header byte that the encoders write.
     */
    static int tagSequence = 16;
    static int constructedFlag = 0x20;

    // Since we always output the same version, we can hardcode it here
    static byte[] versionBytes = {2, 1, 0};

    // Likewise, we always output the same algorithm identifier
    static byte[] rsaAlgorithmId = {48, 13, 6, 9, 42, -122, 72, -122, -9,
            13, 1, 1, 1, 5, 0};
    /**
     * output a length value according to DER rules
     * return the number of length bytes (1 for the short form)
     */
    static int writeLength(OutputStream out, int len) throws IOException {
        // Lengths 0..127 use the one-byte short form; longer ones write 0x80 plus a byte count n,
        // then n big-endian bytes. For example, 300 gives n=2, writes 0x82 0x01 0x2C and returns
        // 3.
        if (len > 127) {
            int n = 1;
            if (len >= 16777216) n = 4;
            else if (len >= 65536) n = 3;
            else if (len >= 256) n = 2;
            out.write(0x80 | n);
            // Shifts run from the most significant byte down to shift 0, so the bytes come out
            // big-endian.
            for (int i = (n - 1) * 8; i >= 0; i -= 8)
                out.write((byte) (len >> i));
            return n + 1;
        } else {
            out.write((byte) len);
            return 1;
        }
    }

    /**
     * toByteArray gives minimal two's-complement bytes, adding a leading zero when the top bit is
     * set so positive values decode as positive. The return value counts 1 tag byte, the length
     * bytes and the content bytes.
     */
    static int writeInteger(OutputStream out, BigInteger n) throws IOException {
        byte[] bytes = n.toByteArray();
        int len = bytes.length + 1;
        out.write(tagInteger);
        len += writeLength(out, bytes.length);
        out.write(bytes);
        return len;
    }

    static BigInteger readInteger(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);

        int tag, length;

        tag = readTag(din);
        length = readLength(din);
        // The tag is checked only after the length has been read, so both header parts are
        // consumed before a mismatch throws.
        if (tag != tagInteger)
            throw new RuntimeException("Expecting tag[0x02] got " + Integer.toHexString(tag));
        if (length > 5096)
            throw new RuntimeException("Length value seems a little big " + Integer.toHexString(length));
        byte[] b = new byte[length];
        din.readFully(b);
        // The signed big-endian constructor mirrors toByteArray in writeInteger.
        return new BigInteger(b);
    }

    static int readTag(InputStream in) throws IOException {
        // InputStream.read returns the byte as 0..255, or -1 at end of stream.
        return in.read();
    }

    static int readLength(InputStream in) throws IOException {
        int len = in.read();
        if (len > 127) {
            // The XOR clears the high bit and leaves the byte count. For 0x82 0x01 0x2C, n=2 and
            // len = 1*256 + 44 = 300.
            int n = len ^ 0x80;
            len = 0;
            for (int i = 0; i < n; i++)
                len = len * 256 + in.read();
        }
        return len;
    }
}
