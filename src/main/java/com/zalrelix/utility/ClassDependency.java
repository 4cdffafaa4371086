package com.zalrelix.utility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public final class ClassDependency
 {

  // --- Constants ---
  public static boolean debug = true;

  // --- Variables ---
  private JarFile jarFile = null;
  private ClassDependencyLoader loader = new ClassDependencyLoader();
  public Hashtable<String,byte[]> resultData = new Hashtable<String,byte[]>();
  private Hashtable<String,Class> loadedClasses = new Hashtable<String,Class>();
  private Object classNames[] = new Object [0];

  // --- Methods ---
  public boolean trace (String jarFileName, String traceClass)
   {
    try
     {

      // Open target jar file
      jarFile = new JarFile (jarFileName);

      // Get all class names in jar file
      ArrayList<String> classes = new ArrayList<String>();
      Enumeration enumeraion = jarFile.entries();
      while (enumeraion.hasMoreElements())
       {
        String ZipFileName = ((ZipEntry) enumeraion.nextElement()).getName();
        if (ZipFileName.endsWith (".class"))
         {
          classes.add (ZipFileName.replace ('/', '.').substring (0, ZipFileName.length() - 6));
         }
       }
      classNames = classes.toArray();

      // Trace indicated class and all it's references
      return (traceClass (loader.loadClass (traceClass), 0) && resolvePendingClasses());

     }
    catch (Throwable ex)
     {
      ex.printStackTrace();
      return (false);
     }
    finally
     {
      try { if (jarFile != null) jarFile.close(); } catch (Exception ex) { };
     }
   }

  public byte[] getBlob()
   {
    return (Toolbox.compressData (Toolbox.objectToBytes (resultData)));
   }

  public static Hashtable blobToTable (byte[] blob)
   {
    return ((Hashtable) Toolbox.bytesToObject (Toolbox.decompressData (blob)));
   }

  private boolean resolvePendingClasses()
   {

    // Are we finished?
    if (loadedClasses.size() == resultData.size())
     {
      return (true);
     }

    // Show fulfillment progression
    if (debug) System.err.println ("Results: classes = " + loadedClasses.size() + " data = " + resultData.size());

    // Identify pending classes
    ArrayList<String> pending = new ArrayList<String>();
    for (Enumeration e = resultData.keys(); e.hasMoreElements();)
     {
      String className = (String) e.nextElement();
      if (loadedClasses.get (className) == null) pending.add (className);
     }

    // Load pending classes
    for (int i = 0; i < pending.size(); i++)
     {
      try
       {
        if (!traceClass (loader.loadClass (pending.get (i)), 100)) return (false);
       }
      catch (Throwable ex)
       {
        return (false);
       }
     }

    // Recurse through
    return (resolvePendingClasses());

   }

  private boolean traceClass (Class classInfo, int level)
   {

    // Found missing reference
    if (classInfo == null) return (true);

    // Ignore class with other than internal loader
    if (!(classInfo.getClassLoader() instanceof ClassDependencyLoader)) return (true);

    // Trace element class of array types
    if (classInfo.isArray()) return (traceClass (classInfo.getComponentType(), level));

    // Clean up dependency name
    String className = classInfo.getName();
    if (className.startsWith ("[L")) className = className.substring (2);
    if (className.endsWith (";")) className = className.substring (0, className.length()-1);

    // Do not trace a class more than once
    if (loadedClasses.get (className) != null) return (true);
    loadedClasses.put (className, classInfo);

    // Show resolved class
    if (debug) System.err.println ("Class (" + level + "): " + className);

    // Trace declared fields
    Field fields[] = classInfo.getDeclaredFields();
    for (int f = 0; f < fields.length; f++)
     {
      if (!traceClass (fields[f].getType(), level+1)) return (false);
     }

    // Trace implemented interfaces
    Class interfaces[] = classInfo.getInterfaces();
    for (int i = 0; i < interfaces.length; i++)
     {
      if (!traceClass (interfaces[i], level+1)) return (false);
     }

    // Trace declared methods (including parameter types)
    Method methods[] = classInfo.getDeclaredMethods();
    for (int m = 0; m < methods.length; m++)
     {
      Class exceptions[] = methods[m].getExceptionTypes();
      for (int e = 0; e < exceptions.length; e++)
       {
        if (!traceClass (exceptions[e], level+1)) return (false);
       }
      Class parameters[] = methods[m].getParameterTypes();
      for (int p = 0; p < parameters.length; p++)
       {
        if (!traceClass (parameters[p], level+1)) return (false);
       }
      if (!traceClass (methods[m].getReturnType(), level+1)) return (false);
     }

    // Trace constructors (including parameter types)
    Constructor constructors[] = classInfo.getDeclaredConstructors();
    for (int c = 0; c < constructors.length; c++)
     {
      Class exceptions[] = constructors[c].getExceptionTypes();
      for (int e = 0; e < exceptions.length; e++)
       {
        if (!traceClass (exceptions[e], level+1)) return (false);
       }
      Class parameters[] = constructors[c].getParameterTypes();
      for (int p = 0; p < parameters.length; p++)
       {
        if (!traceClass (parameters[p], level+1)) return (false);
       }
     }

    // Trace declared classes
    Class declared[] = classInfo.getDeclaredClasses();
    for (int d = 0; d < declared.length; d++)
     {
      if (!traceClass (declared[d], level+1)) return (false);
     }

    // Trace referenced component class
    if (!traceClass (classInfo.getComponentType(), level+1)) return (false);

    // Trace referenced external class
    if (!traceClass (classInfo.getDeclaringClass(), level+1)) return (false);

    // Trace referenced super class
    if (!traceClass (classInfo.getSuperclass(), level+1)) return (false);

    // Look for embedded classes not reflected in the declared class members
    for (int c = 0; c < classNames.length; c++)
     {
      String testName = ((String) classNames[c]);
      if (testName.startsWith (className + "$"))
       {
        try
         {
          if (!traceClass (loader.loadClass (testName), level+1)) return (false);
         }
        catch (Throwable ex)
         {
          return (false);
         }
       }
     }

    // Report success
    return (true);

   }

  private class ClassDependencyLoader extends ClassLoader
   {

    // --- Methods ---
    public byte[] loadBytes (String classFile, boolean binary) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
     {

      // Attempt to load class from external jar file
      InputStream inputStream = null;
      try
       {

        // Turn class name into absolute path
        String classPath = (binary) ? (classFile.replace ('.', '/') + ".class") : classFile;

        // Create input stream for class
        JarEntry resultZipEntry = jarFile.getJarEntry (classPath);
        if (resultZipEntry == null) throw new ClassNotFoundException ("External Loader: " + classFile);
            byte[] classData = new byte [(int) resultZipEntry.getSize()];
        inputStream = jarFile.getInputStream (resultZipEntry);

        // Read data from input stream
        for (int offset = 0; offset != classData.length;)
         {
          offset += inputStream.read (classData, offset, classData.length - offset);
         }

        // Return loaded bytes
        return (classData);

       }
      catch (Exception ex)
       {
        // Problem with loading
        throw new ClassNotFoundException ("External Loader: " + classFile);
       }
      finally
       {

        // Close stream resource
        try
         {
          if (inputStream != null) inputStream.close();
         }
        catch (IOException ioerror)
         {
         }

       }

     }

    @Override
    public Class findClass (String classFile) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
     {

      // Load class as byte array
      byte[] classData = loadBytes (classFile, true);

      // Save data to output table
      resultData.put (classFile, classData);

      // Send data to class loader for creation of class
      return (defineClass (classFile, classData, 0, classData.length));

     }

   }

 }
