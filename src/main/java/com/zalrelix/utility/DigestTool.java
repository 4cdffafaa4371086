package com.zalrelix.utility;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public class DigestTool
 {

  // --- Methods ---
  protected static String[] getAlgorithmNames (String type)
   {

    // Use a cheap 'n' dirty method to obtain currently supported algorithm names
    Set<String> names = new HashSet<String>();

    // Establish base type
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++)
     {

      // Look at all properties
      for (String key : (Set<String>) (Set) providers[i].keySet())
       {

        // Fully process name to get strip off any properties
        String name = key.split (" ")[0];

        // Direct algorithm entry
        if (name.startsWith (type + "."))
         {
          names.add (name.substring (type.length() + 1));
         }

        // Also list algorithms for which aliases are defined
        else if (name.startsWith ("Alg.Alias." + type + "."))
         {
          names.add (name.substring (type.length() + 11));
         }

       }

     }

    // Return result in string array
    return (names.toArray (new String[names.size()]));

   }

  public static String getHashValue (String algorithm, Object object)
   {
    return (getHashValue (algorithm, Toolbox.objectToBytes (object)));
   }

  public static String getHashValue (String algorithm, byte[] bytes)
   {

    // Return hex encoding of digest
    try
     {
      return (BitStream.encodeHexString (getDigest (algorithm, bytes)));
     }
    catch (Throwable ex)
     {
      ex.printStackTrace();
      return (null);
     }

   }

  public static byte[] getDigest (String algorithm, byte[] bytes) throws NoSuchAlgorithmException
   {

    // First get the message digest implementation
    MessageDigest md = MessageDigest.getInstance (algorithm);

    // Then update the digest with the message
    md.update (bytes);

    // Finally, compute the digest
    return (md.digest());

   }

  public static boolean verifyDataDigest (String algorithm, String signature, byte[] bytes) throws NoSuchAlgorithmException,IOException
   {
    return (MessageDigest.isEqual (Base64.getMimeDecoder().decode (signature), getDigest (algorithm, bytes)));
   }

  public static boolean verifyDataDigest (String algorithm, byte[] signature, byte[] bytes) throws NoSuchAlgorithmException,IOException
   {
    return (MessageDigest.isEqual (signature, getDigest (algorithm, bytes)));
   }

 }
