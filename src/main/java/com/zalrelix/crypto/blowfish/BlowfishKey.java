/*
 * Holds a secret key under the JCA algorithm name Blowfish. It keeps a private copy of at most 56
 * bytes and hands out copies in RAW format.
 */
package com.zalrelix.crypto.blowfish;

import javax.crypto.SecretKey;

public class BlowfishKey implements SecretKey
   {
   public static final String RCS_ID = "$Id: BlowfishKey.java,v 1.1.1.1 2004/03/26 09:10:38 builder Exp $";
   public static final int MAX_KEY_LENGTH = 56;
   
   private byte[] key;
   
   public BlowfishKey(byte[] key)
      {
      // Longer input is cut to its first 56 bytes, so a 64-byte array keeps bytes 0 to 55. A null
      // array throws NullPointerException here.
      int keylen = (key.length > MAX_KEY_LENGTH) ? MAX_KEY_LENGTH : key.length;
      this.key = new byte[keylen];
      System.arraycopy(key, 0, this.key, 0, keylen);

      }
   public String getAlgorithm()
      {
      return "Blowfish";
      }

   public String getFormat()
      {
      return "RAW";
      }

   public byte[] getEncoded()
      {
      // Returns a fresh copy, so callers cannot change the stored key.
      byte[] copy = new byte[key.length];
      System.arraycopy(key, 0, copy, 0, key.length);
      
      return copy;
      }

   }
