/*
 * Static helpers that convert byte arrays to and from other forms: bit groups of a chosen width,
 * lowercase hex text, big-endian int and long bytes, and Java-serialized objects, which can also
 * be gzip-compressed and hex-encoded. Bit regrouping takes two passes. The first spreads each
 * input value into one byte per bit, least significant bit first, and the second packs that 0/1
 * list into output groups. encodeBitStream and decodeBitStream run these passes in opposite
 * directions. The object helpers catch exceptions and return null instead of throwing.
 */
package com.zalrelix.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BitStream
 {

  // --- Methods ---
  private static byte[] expandToBits (byte value[])
   {

    // Create tuple array for conversion
    byte result[] = new byte[8*value.length];

    // Convert each byte into 8 bits
    for (int i = 0; i < value.length; i++)
     {
      for (int j = 0; j < 8; j++)
       {
        // Bit j of input byte i lands at index 8*i+j, so 0x05 expands to 1,0,1,0,0,0,0,0.
        result[(8*i)+j] = (byte) ((value[i] & (1 << j)) != 0 ? 1 : 0);
       }
     }

    // Return result
    return (result);

   }

  /**
   * Groups the 0/1 list into bytes of width bits, filling low bits first. A final partial group
   * still gets a byte, so 8 bits at width 3 give 3 bytes, the last holding only two bits.
   */
  private static byte[] packBitsWidth (byte value[], int width)
   {

    // Create tuple array for conversion
    byte result[] = new byte [(value.length/width)+(((value.length % width) > 0) ? 1 : 0)];

    // Initialize bitstream
    for (int i = 0; i < result.length; i++) result[i] = 0;

    // Pack each bit into a byte
    for (int i = 0; i < value.length; i++)
     {
      if (value[i] != 0)
       {
        // Index i goes to group i/width at bit i%width; with width 4, index 6 sets bit 2 of byte
        // 1.
        result[i/width] |= (1 << (i % width));
       }
     }

    // Return result
    return (result);

   }

  /**
   * Takes the low width bits of each value, least significant first, and ignores any higher bits.
   */
  private static byte[] expandToBitsWidth (byte value[], int width)
   {

    // Create tuple array for conversion
    byte result[] = new byte[width*value.length];

    // Convert each byte into width bits
    for (int i = 0; i < value.length; i++)
     {
      for (int j = 0; j < width; j++)
       {
        result[(width*i)+j] = (byte) ((value[i] & (1 << j)) != 0 ? 1 : 0);
       }
     }

    // Return result
    return (result);

   }

  /**
   * Packs whole groups of 8 only; length/8 rounds down, so up to 7 trailing bits, such as zero
   * padding from encodeBitStream, are dropped.
   */
  private static byte[] packBits (byte value[])
   {

    // Create tuple array for conversion
    byte result[] = new byte [value.length/8];

    // Initialize bitstream
    for (int i = 0; i < result.length; i++) result[i] = 0;

    // Pack each bit into a byte
    for (int i = 0; i < result.length*8; i++)
     {
      if (value[i] != 0)
       {
        result[i/8] |= (1 << (i % 8));
       }
     }

    // Return result
    return (result);

   }

  /**
   * Regroups 8-bit bytes into width-bit values: {0xAB} at width 4 expands to 1,1,0,1,0,1,0,1 and
   * packs to {0x0B, 0x0A}.
   */
  public static byte[] encodeBitStream (byte value[], int width)
   {
    return (packBitsWidth (expandToBits (value), width));
   }

  /**
   * Reverses encodeBitStream when given the same width, so {0x0B, 0x0A} at width 4 yields {0xAB}
   * again.
   */
  public static byte[] decodeBitStream (byte value[], int width)
   {
    return (packBits (expandToBitsWidth (value, width)));
   }

  /**
   * Emits two lowercase hex digits per byte, high nibble first; a negative byte is first shifted
   * into 0..255, so -1 becomes "ff".
   */
  public static String encodeHexString (byte value[])
   {

    // Create char array for conversion
    char result[] = new char[2*value.length];

    // For all bytes in stream
    for (int i = 0, k = 0; i < value.length; i++)
     {

      // Separate 4-bit tuples into nibbles
      String hexString = Integer.toHexString ((value[i] < 0) ? (256+value[i]) : value[i]);

      // Might need pad nibble
      if (hexString.length() == 1)
       {
        // Integer.toHexString drops a leading zero, so 5 arrives as "5" and is padded to "05".
        result[k++] = '0';
        result[k++] = hexString.charAt (0);
       }
      else
       {
        result[k++] = hexString.charAt (0);
        result[k++] = hexString.charAt (1);
       }

     }

    // Return encoded value
    return (new String (result));

   }

  /**
   * Expects an even-length string of hex digit pairs. Each pair goes after a 0x prefix so
   * Integer.decode reads it as hexadecimal, and byteValue keeps the low 8 bits, so "ff" decodes to
   * 255 and is stored as -1.
   */
  public static byte[] decodeHexString (String value)
   {

    // Create array for decoding
    byte result[] = new byte [value.length()/2];

    // Create template for decoding
    StringBuffer template = new StringBuffer ("0x00");

    // For all values in stream
    for (int i = 0; i < value.length(); i += 2)
     {
      template.setCharAt (2, value.charAt (i  ));
      template.setCharAt (3, value.charAt (i+1));
      result[i/2] = Integer.decode (template.toString()).byteValue();
     }

    // Return encoded value
    return (result);

   }

  /**
   * Writes the value big-endian, with the most significant byte at index 0: 0x0102030405060708L
   * gives {1,2,3,4,5,6,7,8}.
   */
  public static byte[] longToBytes (long value)
   {

    // Create array for encoding
    byte bytes[] = new byte [8];

    // Encode value
    bytes[7] = (byte) (int) ((value & 0x00000000000000FFL)        );
    bytes[6] = (byte) (int) ((value & 0x000000000000FF00L) >>  8);
    bytes[5] = (byte) (int) ((value & 0x0000000000FF0000L) >> 16);
    bytes[4] = (byte) (int) ((value & 0x00000000FF000000L) >> 24);
    bytes[3] = (byte) (int) ((value & 0x000000FF00000000L) >> 32);
    bytes[2] = (byte) (int) ((value & 0x0000FF0000000000L) >> 40);
    bytes[1] = (byte) (int) ((value & 0x00FF000000000000L) >> 48);
    // The arithmetic shift sign-extends a negative value, but the byte cast keeps only the low 8
    // bits, so the top byte stays correct.
    bytes[0] = (byte) (int) ((value & 0xFF00000000000000L) >> 56);

    // Return bytes
    return (bytes);

   }

  /**
   * Inverse of longToBytes, reading 8 big-endian bytes from offset; the array must reach index
   * offset+7.
   */
  public static long bytesToLong (byte value[], int offset)
   {

    // Masking with 0xFF stops a negative byte from sign-extending, so -1 contributes 255 rather
    // than all ones.
    long value0 = value[offset+7] & 0xFF;
    long value1 = value[offset+6] & 0xFF;
    long value2 = value[offset+5] & 0xFF;
    long value3 = value[offset+4] & 0xFF;
    long value4 = value[offset+3] & 0xFF;
    long value5 = value[offset+2] & 0xFF;
    long value6 = value[offset+1] & 0xFF;
    long value7 = value[offset+0] & 0xFF;
    return (value0 | (value1 << 8) | (value2 << 16) | (value3 << 24) |
                     (value4 << 32) | (value5 << 40) | (value6 << 48) | (value7 << 56));

   }

  public static long bytesToLong (byte value[])
   {
    return (bytesToLong (value, 0));
   }

  /**
   * Big-endian like longToBytes: 0x01020304 gives {1,2,3,4}.
   */
  public static byte[] intToBytes (int value)
   {

    // Create array for encoding
    byte bytes[] = new byte [4];

    // Encode value
    bytes[3]  = (byte) (value & 0xFF);
    bytes[2]  = (byte) ((value & 0xFF00) >> 8);
    bytes[1]  = (byte) ((value & 0xFF0000) >> 16);
    // 0xFF000000 is a negative int and >> 24 sign-extends it, but the cast keeps just the wanted
    // low byte.
    bytes[0]  = (byte) ((value & 0xFF000000) >> 24);

    // Return bytes
    return (bytes);

   }

  /**
   * Inverse of intToBytes, reading 4 bytes from offset; each byte is masked to 0..255 before it is
   * shifted.
   */
  public static int bytesToInt (byte value[], int offset)
   {

    int value0 = value[offset+3] & 0xFF;
    int value1 = value[offset+2] & 0xFF;
    int value2 = value[offset+1] & 0xFF;
    int value3 = value[offset+0] & 0xFF;
    return (value0 | (value1 << 8) | (value2 << 16) | (value3 << 24));

   }

  public static int bytesToInt (byte value[])
   {
    return (bytesToInt (value, 0));
   }

  public static int byteToUnsigned (int value)
   {
    // Maps a signed byte value to 0..255: -1 gives 255, and 100 stays 100.
    return ((value >= 0) ? value : (256+value));
   }

  public static byte[] objectToBytes (Object object)
   {
    try
     {

      // Serialize object
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      ObjectOutputStream objOutput = new ObjectOutputStream (byteOutput);
      objOutput.writeObject (object);
      objOutput.flush();
      // Closing before toByteArray pushes the object stream's buffered bytes into byteOutput.
      objOutput.close();

      // Return result
      return (byteOutput.toByteArray());

     }
    catch (Exception ex)
     {
      ex.printStackTrace();
      return (null);
     }
   }

  public static Object bytesToObject (byte[] bytes)
   {
    try
     {

      // Unserialize object
      ByteArrayInputStream byteInput = new ByteArrayInputStream (bytes);
      ObjectInputStream objInput = new ObjectInputStream (byteInput);
      return (objInput.readObject());

     }
    catch (Exception ex)
     {
      // Any failure, such as bad data or an unknown class, returns null without printing anything.
      return (null);
     }
   }

  /**
   * Serializes through GZIP and then hex-encodes the result, giving text that hexStringToObject
   * can reverse.
   */
  public static String objectToHexString (Object object)
   {
    try
     {

      // Compress serialized object
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      GZIPOutputStream zipOutput = new GZIPOutputStream (byteOutput);
      ObjectOutputStream objOutput = new ObjectOutputStream (zipOutput);
      objOutput.writeObject (object);
      objOutput.flush();
      // Closing the chain makes GZIP write its final block and trailer; without it the compressed
      // bytes would be incomplete.
      objOutput.close();

      // Return result
      return (encodeHexString (byteOutput.toByteArray()));

     }
    catch (Exception ex)
     {
      ex.printStackTrace();
      return (null);
     }
   }

  /**
   * Reverses objectToHexString: hex pairs go back to bytes, which are gunzipped and deserialized.
   * Malformed hex or non-GZIP data ends in the catch and yields null.
   */
  public static Object hexStringToObject (String string)
   {
    try
     {

      // Decompress and unserialize hex string
      byte bytes[] = decodeHexString (string);
      ByteArrayInputStream byteInput = new ByteArrayInputStream (bytes);
      GZIPInputStream zipInput = new GZIPInputStream (byteInput);
      ObjectInputStream objInput = new ObjectInputStream (zipInput);
      Object result = objInput.readObject();
      objInput.close();
      return (result);

     }
    catch (Exception ex)
     {
      ex.printStackTrace();
      return (null);
     }
   }

 }
