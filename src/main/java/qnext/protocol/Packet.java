/*
 * Builds and parses binary messages made of a header and a body of typed values. The header is the
 * four MAGIC bytes, then a short type, then a short version. An outgoing packet is created from a
 * type and filled into bodyWriter through the write methods. An incoming packet is created from
 * received bytes and consumed from bodyReader through the read methods. Reads therefore need the
 * second form and writes the first. serialize produces the outgoing bytes, reached through encode
 * or getEncoded.
 */
package qnext.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Packet {

    BufferWriter bodyWriter = null;
    BufferReader bodyReader = null;
    BufferWriter headerWriter = null;
    BufferReader headerReader = null;

    boolean encoded = false;
    byte[] encodedBytes = null;
    /**
     * Set only by the byte-array constructor, to the length of the whole received array including
     * the header; getLength reports this for incoming packets.
     */
    int bodyLength = 0;

    byte[] header;
    short type;
    short version;

    public static final int DEFAULT_CAPACITY = 8;
    public static final byte[] MAGIC = {'Q','N','R',1};

    public Packet(short type) throws IOException {
        headerWriter = new BufferWriter();
        this.type = type;
        header = MAGIC;
        version = 1;
        bodyWriter = new BufferWriter();
    }

    public Packet(byte[] data) throws IOException, PacketException {
        headerReader = new BufferReader(data);
        bodyLength = data.length;

        // Type and version are read before the magic check, so a packet with a wrong header still
        // gets them assigned before the exception below rejects it.
        header = headerReader.getBytes(MAGIC.length);
        type = headerReader.getShort();
        version = headerReader.getShort();

        if (header.length != MAGIC.length) {
            throw new PacketException("invalid header size");
        }
        for (int index = 0; index < MAGIC.length; index++) {
            if (header[index] != MAGIC[index]) {
                throw new PacketException("invalid header version");
            }
        }

        // Everything after the header becomes the body; at this point available() is the input
        // length minus the header bytes already read.
        byte[] body = new byte[headerReader.available()];
        headerReader.read(body);
        bodyReader = new BufferReader(body);
    }

    public void setType(short type) {
        this.type = type;
    }
    
    public short getType() {
        return type;
    }
    
    /**
     * The result is cached. getEncoded and getLength only encode on the first call, so bytes written
     * afterwards are missing from what they return.
     */
    public int encode()
    throws IOException {
        encodedBytes = serialize();
        encoded = true;
        return encodedBytes.length;
    }

    public byte[] getEncoded()
    throws IOException {
        if (!encoded) {
            encode();
        }
        return encodedBytes;
    }

    protected byte[] serialize()
    throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // write out header
        headerWriter = new BufferWriter();
        // The header is rebuilt on each serialize, so it carries the type and version current at
        // that moment. getEncoded returns cached bytes, so a later setType or setVersion is not
        // seen there.
        headerWriter.putBytes(MAGIC);
        headerWriter.putShort(this.type);
        headerWriter.putShort(this.version);

        // now write out buffer
        headerWriter.writeTo(outStream);
        // The body writer is not reset, so encoding again includes every body value written so
        // far.
        bodyWriter.writeTo(outStream);
        return outStream.toByteArray();
    }

    public int getLength() throws IOException {
        int result = 0;
        // Only an outgoing packet has both writers; an incoming one has no bodyWriter and never
        // encodes here.
        if (headerWriter != null && bodyWriter != null) {
            result = getEncoded().length;
        }
        // headerReader is set only by the byte-array constructor, so this branch reports the
        // received size.
        if (headerReader != null && headerReader != null) {
            result = bodyLength;
        }
        return result;
    }

    public void writeByte(byte value)
    throws IOException {
        this.bodyWriter.putByte(value);
    }

    public byte readByte()
    throws IOException {
        return this.bodyReader.getByte();
    }

    public void writeBytes(byte[] value) {
        // Null and empty arrays write nothing, so a reader cannot tell them apart from the value
        // being left out.
        if (value == null) {
            return;
        }
        if (value.length == 0) {
            return;
        }
        this.bodyWriter.putBytes(value);
    }

    public byte[] readBytes(int length) {
        // Lengths below 1 return null without touching the reader. Any reader exception also
        // becomes null, so callers must check for null rather than catch.
        if (length < 1) {
            return null;
        }
        else {
            try {
                return this.bodyReader.getBytes(length);
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    public void writeInt(int value) throws IOException {
        this.bodyWriter.putInt(value);
    }

    public int readInt() throws IOException {
        return this.bodyReader.getInt();
    }

    public void writeShort(short value) throws IOException {
        this.bodyWriter.putShort(value);
    }

    public short readShort() throws IOException {
        return this.bodyReader.getShort();
    }

    public void writeString(String value) throws IOException {
        this.bodyWriter.putString(value);
    }

    public String readString() throws IOException {
        return this.bodyReader.getString();
    }

    public void writeText(String value) throws IOException {
        this.bodyWriter.putText(value);
    }

    public String readText() throws IOException {
        return this.bodyReader.getText();
    }

    public void writeKey(String value) throws IOException {
        this.bodyWriter.putKey(value);
    }

    public String readKey() throws IOException {
        return this.bodyReader.getKey();
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public short getVersion() {
        return version;
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing Packet; code outside this
     * class needs packet.new PacketException(...).
     */
    public class PacketException
    extends Exception {

        public PacketException() {
            super();
        }

        public PacketException(String message) {
            super(message);
        }

        public PacketException(Throwable cause) {
            super(cause);
        }

        public PacketException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // Serialize a bit 'array' into its appropriate byte components,
    // least significant bit first; values > 0 count as set.
    public void writeBits(int[] bits) throws IOException {
        // Rounds up to whole bytes. With 10 bits, 10/8 = 1 and the remainder adds 1, so 2 bytes
        // are written; bit 9 goes to byte 1 at position 1, value 2.
        int bytesSize = bits.length/8 + (bits.length%8 > 0 ? 1 : 0);
        byte[] bytes = new byte[bytesSize];
        for (int index = 0; index < bits.length; index++) {
            int bytesIndex = index/8;
            int bitsIndex = index%8;
            if (bits[index] > 0) {
                bytes[bytesIndex] |= 1<<bitsIndex;
            }
        }
        for (int index = 0; index < bytesSize; index++) {
            writeByte(bytes[index]);
        }
    }

    // Deserialize bits into an integer array of 0 and 1 values
    public int[] readBits(int length) throws IOException {
        // Pass the same count given to writeBits, because the byte count is derived the same way;
        // a mismatch shifts every later read.
        int bytesSize = length/8 + (length%8 > 0 ? 1 : 0);
        byte[] bytes = new byte[bytesSize];
        int[] bits = new int[length];
        for (int index = 0; index < bytesSize; index++) {
            bytes[index] = readByte();
        }
        for (int index = 0; index < length; index++) {
            int bytesIndex = index/8;
            int bitsIndex = index%8;
            // The byte is sign-extended, but the mask keeps only the tested bit, so bit 7 of a
            // negative byte still yields 128 and counts as set.
            if((bytes[bytesIndex]&1<<bitsIndex) > 0) {
                bits[index] = Flags.ONE_A;
            }
            else {
                bits[index] = Flags.ZERO_A;
            }
        }
        return bits;
    }
}
