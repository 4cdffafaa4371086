package com.zalrelix.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

// --------------------------------------------------------------------------
// Description:
//  Class loader that loads classes from a jar file, optionally verifying
//  their signatures.
// --------------------------------------------------------------------------
public final class ExternalLoader extends ClassLoader 
{
//  Instance variables.
//  --------------------------------------------------------------------
private String              jarPath         = null;
private String              packagePrefix   = "";
private Hashtable<String, Class>       loadedClasses   = new Hashtable<String, Class>();
private Hashtable<String, byte[]>      pendingClassBytes = new Hashtable<String, byte[]>();
private PublicKey[]         publicKeys      = null;
private boolean             verifySignatures = true;

// Constructor
// =======================
public ExternalLoader(PublicKey[] keys, String jarFile, String className, boolean signatureVerification) throws Exception
{
    this.jarPath          = jarFile;
    this.publicKeys       = keys;
    this.verifySignatures = signatureVerification;

    setPackageFromName(className);
}

// Constructor
// =======================
public ExternalLoader(PublicKey key, String jarFile, String className, boolean signatureVerification) throws Exception
{
    this.jarPath        = jarFile;
    this.publicKeys     = new PublicKey[1];
    this.publicKeys[0]  = key;
    this.verifySignatures = signatureVerification;

    setPackageFromName(className);
}

//  Set the package prefix.
//  ================================================================
private void setPackageFromName(String className)
{
    // className must contain a '.', otherwise substring(0, -1) throws. "a.b.Main" gives the prefix
    // "a.b".
    int index = className.lastIndexOf('.');
    
    this.packagePrefix = className.substring(0, index);
}
//  Return the name of the jar being used.
//  ================================================================
public String getJar()
{
    return this.jarPath;
}

//  Find the specified manifest digest.
//  ================================================================
public String getDigest(String className, boolean assumeClass, String digestName)
{
    String  digestValue = null;
    JarFile manifestFile = null;
    try
    {
        // Any failure, including a missing manifest or a missing section for the name, returns
        // null.
        manifestFile = new JarFile(new File(this.jarPath));
        
        if (assumeClass)
        {
            className = className.replace('.','/');
            className = className + ".class";
        }
        Attributes attr   = manifestFile.getManifest().getAttributes(className);
        digestValue       = attr.getValue(digestName);
    }
    catch (Exception e)
    {
    } 
    finally
    {
        try
        {
            // Ensure jar closed.
            if (manifestFile != null)
            {
                manifestFile.close();
            }
        }
        catch (IOException e) 
        {
        }
    }
    
    return digestValue;
}

//  Find the specified file's date stamp.
//  ================================================================
public long getTime(String className, boolean assumeClass)
{
    // -1 signals a missing entry or any failure while opening the jar.
    long fileTime = -1;
    JarFile jar = null;
    try
    {
        // Open the jar file.
        jar = new JarFile(new File(this.jarPath), false);
        if (assumeClass)
        {
            className = className.replace('.','/');
            className = className + ".class";
        }
        
        ZipEntry zipEntry = jar.getEntry(className);
        if (zipEntry != null)
        {
            fileTime = zipEntry.getTime();
        }
    }
    catch (Exception e)
    {
    }
    finally
    {
        try
        {
            // Ensure jar closed.
            if (jar != null)
            {
                jar.close();
            }
        }
        catch (IOException e) 
        {
        }
    }
    
    return fileTime;
}

// Load the bytes associated with a given class name.
// ================================================
public byte[] loadBytes(String className, boolean assumeClass)  throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
{
    //  Init.
    JarFile jar = null;
    InputStream input = null;
    
    //  Have bytes corresponding to this class already been cached?
    byte[] bytes = this.pendingClassBytes.get(className);
    // Bytes stored by cacheClassBytes are returned as they are, without opening the jar.
    if (null != bytes)
    {
        return bytes;
    }
    
    try
    {
        // Open the jar file.
        jar = new JarFile(new File(this.jarPath), this.verifySignatures);
        
        String entryName = className;
        if (assumeClass)
        {
            entryName = entryName.replace('.','/');
            entryName = entryName + ".class";
        }
        
        JarEntry jarEntry = jar.getJarEntry(entryName);
        if (jarEntry  == null)
        {
            // Not found
            throw new ClassNotFoundException("External Loader: " + className);
        }
        
        // Extract class bytes from jar.
        bytes = new byte[(int)jarEntry.getSize()];
        input = jar.getInputStream(jarEntry);
        int size  = 0;
        while( size != bytes.length )
        {
            size += input.read(bytes, size, bytes.length - size);
        }
        
        // Verify signature?  Based on value of verifySignatures and value of assumeClass.
        if (assumeClass && 
            this.verifySignatures)
        {
            // getCertificates reports signers only after the entry has been read to its end, which
            // is why this check follows the copy loop.
            Certificate[]  certificates = jarEntry.getCertificates();
            if (certificates == null)
            {
                throw new ClassNotFoundException("Class entry does not contain a valid signature: " + className);
            }
            
            // Verify the certificates.
            boolean  signatureVerified = false;
            for (int i = 0; i < this.publicKeys.length; i++)
            {
                try
                {
                    // Only the first certificate is tried, and the entry is accepted as soon as
                    // any configured key verifies it.
                    certificates[0].verify(this.publicKeys[i]);
                    signatureVerified = true;
                    break;
                }
                catch (Exception e)
                {
                }
            }
            
            if (! signatureVerified)
            {
                throw new ClassNotFoundException("Class entry does not contain a valid signature: " + className);
            }
        }
        
        // Close down and on successfully processing the file.
        input.close();
    }
    catch (Exception ex)
    {
        // Every failure, including the signature rejections above, surfaces with this one generic
        // message.
        throw new ClassNotFoundException("External Loader: " + className);
    }
    finally
    {
        try
        {
            // Ensure this input stream is closed.
            if (input != null)
            {
                input.close();
            }
            
            // Ensure jar closed.
            if (jar != null)
            {
                jar.close();
            }
        }
        catch (IOException e) 
        {
        }
    }

    return bytes;
}
//  Load the class with the specified name.  If the class doesn't match the specified search prefix we attempt to load it from the
//  parent class loader.
//  ========================================================
public Class loadClass(String className) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
{
    //  Classes under the search prefix go through our findClass() method.
    if (! className.startsWith(this.packagePrefix))
    {
        // The prefix has no trailing dot, so "a.b" also matches "a.bc.X". Matching names never
        // consult the parent and are defined by this loader; all others go straight to the parent.
        return super.loadClass(className);
    }
    else
    {
        return findClass(className);
    }
}

//  Cache tha class bytes associated with a given class name.
//  ================================================
protected void cacheClassBytes(String className, byte[] classBytes)
{
 try
 {
    //  Check and make sure we haven't already loaded this class with this name or that we haven't already cached the
    //  class buffer associated with this name.
    Class loadedClass = this.loadedClasses.get(className);
    // The first store wins: bytes are never replaced once the class is defined or bytes are
    // already pending.
    if ((loadedClass == null) &&
        (this.pendingClassBytes.get(className) == null))
      {
        // remember we read it
        this.pendingClassBytes.put(className, classBytes);
    }
 }
 catch (Exception e)
 {
 }
}

//  Load the class with the specified name.
// ========================================================
public Class findClass(String className) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
{
    //  Search prefix check. If this class is not referenced under the set search prefix,
    //  then use the parent class loader to load the desired class.
    if (! className.startsWith(this.packagePrefix))
    {
        return super.findClass(className);
    }

    //  If this class has already been loaded by us, get the cached copy and return it.
    Class loadedClass = this.loadedClasses.get(className);
    // Reusing the stored Class keeps each name defined only once, because defineClass rejects a
    // second definition of the same name by one loader.
    if (loadedClass != null)
    {
        return loadedClass;
    }

    //  Load the class bytes from the jar.
    byte classBytes[] = loadBytes(className, true);
    
    //  Convert the class bytes into a Java class representation.
    loadedClass = defineClass(className, classBytes, 0, classBytes.length);
    
    //  Remember this class loading.
    this.loadedClasses.put(className, loadedClass);
    
    //  The class buffer is no longer required and cached as the class has been fully loaded.  This should be cleared.
    this.pendingClassBytes.remove(className);

    return loadedClass;
}
}
