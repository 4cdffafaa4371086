package com.zalrelix.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

// --------------------------------------------------------------------------
// Description:
//  Manage file system operations.
// --------------------------------------------------------------------------
public class FileTools
{
//  Returns the specified file's date stamp.
//  ================================================================
public static long getFileTime(JarFile jarFile, String fileName)
{
    // -1 means the entry is missing or the lookup failed.
    long fileTime = -1;
    
    try
    {
        ZipEntry zipEntry = jarFile.getEntry(fileName);
        if (zipEntry == null)
        {
            return fileTime;
        }
        
        fileTime = zipEntry.getTime();
    }
    catch (Exception e)
    {
    }
        
     return fileTime;
}
//  Returns the specified file's date stamp.
//  ================================================================
public static long getFileTime(String jarFile, String fileName)
{
    long    fileTime = -1;
    JarFile jarObj;
      
    try
    {
        jarObj = new JarFile(jarFile, false);
    }
    catch (IOException ex)
    {
        return fileTime;
    }
    
    try
    {
        return getFileTime(jarObj, fileName);
    }
    finally
    {
        try
        {
            jarObj.close();
        }
        catch (IOException ex)
        {
        }
    }
}
//  Extract a file from the specified jar file.
//  ================================================================
public static byte[] extractFile(JarFile jarFile, String fileName)
{
    InputStream    jarInput  = null;
    byte[]              fileBuffer  = null;
    int                 pos;

    try
    {
        ZipEntry zipEntry = jarFile.getEntry(fileName);
        if (zipEntry != null)
        {
            // Extract the file.
            fileBuffer = new byte[(int)zipEntry.getSize()];
            jarInput = jarFile.getInputStream(zipEntry);
            pos = 0;
            while (pos != fileBuffer.length)
            {
                pos += jarInput.read(fileBuffer, pos, fileBuffer.length-pos);
            }
            
            // Close while on a positive note.
            jarInput.close();
            jarInput = null;
        }
    }
    catch (Exception e)
    {
        fileBuffer = null;
    }
    finally
    {
        try
        {
            // Ensure this input stream is closed.
            if (jarInput != null)
            {
                jarInput.close();
            }
        }
        catch (IOException e) 
        {
        }
    }
    
    return fileBuffer;
}
//  Extract a file from the specified jar file.
//  ================================================================
public static byte[] extractFile(String jarFile, String fileName)
{
    JarFile    jarObj    = null;
        
    try
    {
        jarObj = new JarFile(jarFile, false);
    }
    catch (IOException e)
    {
        return null;
    }

    try
    {
        return extractFile(jarObj, fileName);
    }
    finally
    {
        try
        {
            jarObj.close();
        }
        catch (IOException e)
        {
        }
    }
}
//  Create the specified file with the given content.  Delete any old copy of the file and recreate it, insuring all sub
//  directories are also in place.
//  ================================================================
public static boolean createFile(String fileName, byte[] buffer)
{
    // Deletes the old file first, then creates parent directories. Failures in these steps are
    // ignored, and only the write decides the result.
    File file = null;
 
    // Insure any old copy is removed.
    try
    {
       // Open the file.
        file = new File(fileName);
        
        // Remove the old file.
        file.delete();
    }
    catch (Exception e)
    {
    }
    
    // Make directories.
    try
    {
        File directory;
    
         directory = file.getParentFile();
        if (directory != null)
        {
            directory.mkdirs();
        }
    }
    catch (Exception e)
    {
    }

    // Create the new file.
    try
    {
        FileOutputStream output;

        // Write the new file.
        output = new FileOutputStream(file);
        try
        {
            output.write(buffer);
        }
        finally
        {
            output.close();
        }
        
        return true;
    }
    catch (Exception e)
    {
        return false;
    }
}

//  Copy the specified file to a new location.
//  ================================================================
public static boolean copyFile(String sourceName, String destName)
{
    FileOutputStream    output      = null;
    FileInputStream     input       = null;
    File                file        = null;

    // Confirm file exists.
    try
    {
        // A missing source returns false before the destination is touched.
        if (! new File(sourceName).exists())
        {
            return false;
        }
    }
    catch (Exception e)
    {
    }
    
    // Insure any old copy is removed.
    try
    {
       // Open the file.
        file = new File(destName);
        
        // Remove the old file.
        file.delete();
    }
    catch (Exception e)
    {
    }
    
    // Make directories.
    try
    {
        
        // Make directory.
        File tempDirectory;
    
         tempDirectory = file.getParentFile();
        if (tempDirectory != null)
        {
            tempDirectory.mkdirs();
        }
    }
    catch (Exception e)
    {
    }

    // Create the new file.
    try
    {
        // Open the files.
        output = new FileOutputStream(file);
        // The destination is created before the source is opened.
        file   = new File(sourceName);
        input  = new FileInputStream(file);
        
        // Copy old to new.
        int     available;
        byte[]  buffer;

        buffer    = new byte[8*1024];
        available = 0;
        // The loop ends only when read returns -1 at end of stream. Data is copied in 8 KB chunks.
        while ((available = input.read(buffer, 0, buffer.length)) >= 0) 
        {
            output.write(buffer, 0, available);
        }

        return true;
    }
    catch (Throwable e)
    {
        return false;
    }
    finally
    {
        try
        {
            // Ensure files are closed.
            if (output != null)
            {
                output.close();
            }
            if (input != null)
            {
                input.close();
            }
        }
        catch (IOException e) 
        {
        }
    }
}
//  Read the specified file and return an array of bytes.
//  ================================================================
public static byte[] readFile(String fileName)
{
    byte[]              fileBuffer  = null;
    File                file        = null;
    FileInputStream     fileInput   = null;    

    try
    {
        file = new File(fileName);
        fileBuffer = new byte[(int)file.length()];
        fileInput = new FileInputStream(file);
        fileInput.read(fileBuffer);
        fileInput.close();
        fileInput = null;
    }
    catch (Exception e)
    {
        fileBuffer = null;
    }
    finally
    {
        try
        {
            if (fileInput != null)
            {
                fileInput.close();
            }
        }
        catch (IOException e)
        {
        }
    }
    
    return fileBuffer;
}
//  Write the specified file with the given content.  Delete any old copy of the file and recreate it.
//  ================================================================
public static boolean writeFile(String fileName, byte[] buffer)
{
    boolean   fileWritten = false;
    
    try
    {
        FileOutputStream output;

        // Write the new file.
        output = new FileOutputStream(fileName);
        try
        {
            output.write(buffer);
        }
        finally
        {
            output.close();
        }
        output = null;
        fileWritten = true;
    }
    catch (Exception e)
    {
    }
    
    return fileWritten;
}
/**
 * Return the extension for a given file name
 */
public static String getExtension( String fileName )
{
    String    ext = null;

    // Find the last part of the file name that the "."
    // precedes. Also find the last part of the file name
    // that the "/" or "\" precedes.
    int i = fileName.lastIndexOf('.');
    // Worked cases: "notes.TXT" gives "txt". ".profile" gives null because the dot is at index 0.
    // "name." gives null. "v1.2/readme" gives null because the dot comes before the last '/'.
    int p = fileName.lastIndexOf('/');
    int q = -1;

    // If we're on a Windows OS we need to use "\"
    // for a directory separator also.
    if(Toolbox.getOS() == Toolbox.WINDOWS)
    {
        q = fileName.lastIndexOf('\\');
    }

    // The last command or combination of commands
    // above will return -1 if the pattern was not found.
    // What we need to make sure of here is a few things,
    // the last . index found in the fileName is greater
    // than zero and not at the end of the final value.
    // The "/" or "\" should be earlier in the fileName
    // than the extension.
    if ((i > 0) && (i < (fileName.length()-1)) && (i > p) && (i > q))
    {
        ext = fileName.substring(i + 1).toLowerCase();
    }

    return ext;
}
/**
 * Return the extension for a given file passed in
 */
public static String getExtension( File file )
{
    return getExtension( file.getName() );
}

/**
 * Remove a directory by first deleting all the files within.
 */
public static boolean deleteDirectory( File dir )
{
        // Works depth-first, deleting children before their directory. The first failure stops the
        // walk and returns false, leaving the remaining entries in place.
        if (!dir.exists())
        {
            return false;
        }

      if (dir.isDirectory())
        {
         String[]      children;
         int           i;

            children = dir.list();
            for (i=0; i<children.length; i++)
            {
                if (!deleteDirectory(new File(dir, children[i])))
                {
                    return false;
                }
            }
       }

      // The directory is now empty or this is a file so it can now be deleted.
      return dir.delete();
}


// --------------------------------------------------------------------------------------------------------------------
//  Copy all of the files and subdirectories from a source directory to a target directory.
// --------------------------------------------------------------------------------------------------------------------
public static boolean copyDirectory (String fromDir, String toDir, String fileName)
{
    File    src;
    File    dest;

    // Check for source.
    src = new File(fromDir+fileName);
    // fromDir and toDir are joined to fileName by plain concatenation, so both must end with a
    // separator: ("/a/", "/b/", "x") copies /a/x to /b/x. Recursive calls pass absolute paths
    // ending in File.separator.
    if (! src.exists())
    {
        return false;
    }

    // Create destination directories if necessary.
    dest = new File(toDir+fileName);

    // Copy files or directories.
    if (src.isDirectory())
    {
        String[]    files;

        // Copy a directory tree.
        dest.mkdir();

        // mkdir creates only one level, so toDir must already exist. Its result is not checked.
        files =  src.list();
        for (int i = 0; i < files.length; i++)
        {
            String    name;

                name = files[i];
            name = new File(name).getName();
            if (! copyDirectory(src.getAbsolutePath() + File.separator, dest.getAbsolutePath() + File.separator, name))
            {
                return false;
            }
        }
    }
    else
    {
        // Copy a single file.
        if (! copyFile(fromDir+fileName, toDir+fileName))
        {
            return false;
        }
    }

    return true;
}

// --------------------------------------------------------------------------------------------------------------------
//  Move the specified file to a new location.
// --------------------------------------------------------------------------------------------------------------------
public static boolean moveFile(String sourceDir, String destDir, String name)
{
    boolean  success;
	    
    // The source is deleted only after a successful copy. The delete's result is ignored, so a
    // true return may leave both copies in place.
    success = copyFile(sourceDir+name, destDir+name);  // copy file to destination directory

    if(success)
        {   
            File    src;               // delete original file

            src = new File(sourceDir+name);
        src.delete();
    }
    
    return success;
}

}
