/*
 * Reads every .class entry of a jar into a table keyed by dotted class name and holding the raw
 * class bytes. The table can be serialized and compressed into a blob through Toolbox, and
 * blobToTable turns such a blob back into a table.
 */
package com.zalrelix.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ClassExtractor
 {

  // --- Variables ---
  public Hashtable<String,byte[]> resultData = new Hashtable<String,byte[]>();

  public ClassExtractor (String jarFileName) throws IOException
   {

    // For each class entry, form index and data
    JarFile jarFile = null;
    try
     {
      jarFile = new JarFile (jarFileName);
      for (Enumeration enumeraion = jarFile.entries(); enumeraion.hasMoreElements();)
       {

        // Extract information for zip entry
        ZipEntry jarEntry = (ZipEntry) enumeraion.nextElement();
        String jarFileEntry = jarEntry.getName();
        if (jarFileEntry.endsWith (".class"))
         {
          InputStream inputStream = jarFile.getInputStream (jarEntry);
          // Converts the entry path to a class name: "a/b/C.class" becomes "a.b.C" once the
          // six-character ".class" is cut.
          String className = jarFileEntry.replace ('/', '.').substring (0, jarFileEntry.length() - 6);

          // Read bytes of data into buffer
          byte[] data = new byte [(int) jarEntry.getSize()];
          // Allocates the buffer from the entry's declared size, and the loop below reads until it
          // is full, because one read may return fewer bytes.
          int offset = 0;
          while (offset != data.length) offset += inputStream.read (data, offset, data.length - offset);
          inputStream.close();

          // Store data in output table
          resultData.put (className, data);
         }

       }
     }
    finally
     {
      // The jar is closed on both the normal and the exception path.
      if (jarFile != null) jarFile.close();
     }

   }

  // --- Methods ---
  public byte[] getBlob()
   {
    return (Toolbox.compressData (Toolbox.objectToBytes (resultData)));
   }

  /**
   * Inverse of getBlob: decompresses, deserializes and casts the result back to a Hashtable.
   */
  public static Hashtable blobToTable (byte[] blob)
   {
    return ((Hashtable) Toolbox.bytesToObject (Toolbox.decompressData (blob)));
   }

 }
