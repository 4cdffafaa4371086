package qnext.services.api;

import com.zalrelix.skin.Skin;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.ImageIcon;

import qnext.client.ExternalClassLoader;
import qnext.client.zone.ZoneLoader;

/**
 * Resource lookup for classes loaded by the service and external class loaders
 */
public final class ResourceAPI
{
   /**
    * True only for classes defined by a ZoneLoader.ZoneClassLoader. ExternalClassLoader is tested
    * by isServiceLoader instead.
    */
   public static boolean isExternalLoader(Class theClass)
   {
      boolean retval = false;
      if (theClass.getClassLoader() instanceof ZoneLoader.ZoneClassLoader)
      {
         retval = true;
      }
      return retval;
   }

   public static boolean isServiceLoader(Class theClass)
   {
      boolean retval = false;
      if (theClass.getClassLoader() instanceof ExternalClassLoader)
      {
         retval = true;
      }
      return retval;
   }

   /**
    * The image is decoded inside doPrivileged, so it runs with this class's permissions rather
    * than the calling extension's.
    */
   private static ImageIcon loadImageFromBytes(final byte[] icon)
   {
      return AccessController.doPrivileged(new PrivilegedAction<ImageIcon>()
      {
         public ImageIcon run()
         {
            return Skin.findImage(icon);
         }
      });
   }

   private static ImageIcon loadImageFromUrl(final URL path)
   {
      return AccessController.doPrivileged(new PrivilegedAction<ImageIcon>()
      {
         public ImageIcon run()
         {
            return new ImageIcon(path);
         }
      });
   }

   /**
    * Lookup order: zone loader bytes, then ExternalClassLoader bytes, then Class.getResource.
    * Returns null when none of them finds the path.
    */
   public static ImageIcon getImageIcon(Class theClass, String path)
   {
      byte[] temp = null;
      if (isExternalLoader(theClass))
      {
         temp = getExternalResource(theClass, path);
         if (temp != null)
         {
            return loadImageFromBytes(temp);
         }
      }

      if (isServiceLoader(theClass))
      {
         temp = getServiceResource(theClass, path);
         if (temp != null)
         {
            return loadImageFromBytes(temp);
         }
      }

      URL imgURL = theClass.getResource(path);
      if (imgURL != null)
      {
         return loadImageFromUrl(imgURL);
      }
      else
      {
         return null;
      }
   }

   /**
    * Retrieve any resource from a service loader
    * 
    * @param theClass
    *           Class
    * @param fileName
    *           String
    * @param localSubPath
    *           String
    * @return byte[]
    */
   public static byte[] getServiceResource(Class theClass, String fileName, String localSubPath)
   {
      if (isServiceLoader(theClass) == false)
      {
         return null;
      }
      String FullyQualifiedPath;
      String classPath;
      classPath = theClass.getName().replace('.', '/');
      // For class a.b.C, fileName "x.png" and localSubPath "/wwwroot", this builds
      // "a/b/wwwroot/x.png". With "" it builds "a/b/x.png". The class must be in a named package,
      // and localSubPath must start with "/" and not end with one.
      FullyQualifiedPath = classPath.substring(0, classPath.lastIndexOf('/')) + localSubPath + "/" + fileName;
      ExternalClassLoader loader = ((ExternalClassLoader) theClass.getClassLoader());
      try
      {
         // Any read failure is swallowed and reported as null.
         return loader.readClassBytes(FullyQualifiedPath, false);
      }
      catch (Exception InvalidPath)
      {
      }
      return null;
   }

   /**
    * Retrieve any resource from a service loader
    * 
    * @param theClass
    *           Class
    * @param fileName
    *           String
    * @return byte[]
    */
   public static byte[] getServiceResource(Class theClass, String fileName)
   {
      return getServiceResource(theClass, fileName, "");
   }

   /**
    * Retrieve the time stamp of any resource from a service loader
    * 
    * @param theClass
    *           Class
    * @param fileName
    *           String
    * @param localSubPath
    *           String
    * @return long
    */
   public static long getServiceResourceTime(Class theClass, String fileName, String localSubPath)
   {
      // -1 is returned both for a class from another loader and for a failed lookup.
      if (isServiceLoader(theClass) == false)
      {
         return -1;
      }
      String FullyQualifiedPath;
      String classPath;
      classPath = theClass.getName().replace('.', '/');
      FullyQualifiedPath = classPath.substring(0, classPath.lastIndexOf('/')) + localSubPath + "/" + fileName;
      ExternalClassLoader loader = ((ExternalClassLoader) theClass.getClassLoader());
      try
      {
         return loader.getEntryTime(FullyQualifiedPath, false);
      }
      catch (Exception InvalidPath)
      {
      }
      return -1;
   }

   /**
    * Retrieve the time stamp of any resource from a service loader
    * 
    * @param theClass
    *           Class
    * @param fileName
    *           String
    * @return long
    */
   public static long getServiceResourceTime(Class theClass, String fileName)
   {
      return getServiceResourceTime(theClass, fileName, "");
   }

   /**
    * Read a resource through the external loader
    * 
    * @param theClass
    *           Class
    * @param fileName
    *           Name of the resource to read
    * @return byte[]
    */
   public static byte[] getExternalResource(Class theClass, String fileName)
   {
      if (isExternalLoader(theClass) == false)
      {
         return null;
      }
      ZoneLoader.ZoneClassLoader loader = ((ZoneLoader.ZoneClassLoader) theClass.getClassLoader());

      try
      {
         return loader.loadResource(fileName);
      }
      catch (Exception invalidPath)
      {
      }
      return null;
   }

   /**
    * Retrieve resource for any loader type
    * 
    * @param theClass
    *           Class
    * @param fileName
    *           String
    * @return byte[]
    */
   public static byte[] findServiceResource(Class theClass, String fileName)
   {
      // The zone loader is checked first. A class from neither loader gets null.
      if (isExternalLoader(theClass))
      {
         return getExternalResource(theClass, fileName);
      }
      else if (isServiceLoader(theClass))
      {
         return getServiceResource(theClass, fileName);
      }
      else
      {
         return null;
      }
   }

   public static String readHTML(Class theClass, String fileName)
   {
      // HTML is read from the wwwroot folder next to the class's package and decoded with the
      // platform default charset.
      byte[] rawBytes = getServiceResource(theClass, fileName, "/wwwroot");
      if (rawBytes != null)
      {
         try
         {
            ByteArrayInputStream inBytes;
            inBytes = new ByteArrayInputStream(rawBytes);
            InputStreamReader reader = new InputStreamReader(inBytes);

            // Read the stream
            StringBuffer contents = new StringBuffer(2048);
            char[] buffer = new char[2048];
            int count;
            // read returns -1 at end of stream. Each chunk of up to 2048 chars is appended as
            // read.
            while ((count = reader.read(buffer)) >= 0)
            {
               contents.append(buffer, 0, count);
            }
            reader.close();
            return contents.toString();
         }
         catch (Exception noFile)
         {
            noFile.printStackTrace();
         }
      }
      return null;
   }
}
