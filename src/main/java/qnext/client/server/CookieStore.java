/*
 * Keeps the current account's tagged cookie objects in memory and persists them to encrypted files
 * under the user directory, named account with .dat, .bak and .new suffixes. load must run first,
 * and only while an account id other than zero is current; it reads .dat and falls back to .bak.
 * set and remove mark the store dirty. save writes only when the store was loaded and marked: it
 * serializes to .new, rotates .dat to .bak and encrypts .new into .dat. Each stored value gets
 * postRead after loading and preWrite plus getProxyObject before saving, all called by reflection.
 */
package qnext.client.server;

import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import qnext.client.PeerConstants;

/**
 *
 * This class manages and handles ALL SERIALIZATION of all InstanceDataCookie objects.
 */
public final class CookieStore
{
    private ArrayList<InstanceDataCookie> cookies = new ArrayList<InstanceDataCookie>();
    private QnextServerCore owner = null;
    /**
     * Set by load even when neither file could be read, which then lets a later save write
     * whatever the in-memory list holds.
     */
    private boolean loaded = false;
    /**
     * Dirty flag raised through mark by set and remove; save consumes it.
     */
    private boolean marked = false;


    public CookieStore(QnextServerCore owner)
    {
        super();
        this.owner = owner;
    }


    private String getBasePath()
    {
        return (owner.getUserDirectory() + "account");
    }


    private void ensureDirectory()
    {
        // Creates only the directory that holds the account files; save creates the files
        // themselves.
        new File(getBasePath()).getParentFile().mkdirs();
    }


    public void mark()
    {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie mark"));

        marked = true;
    }


    private void unmark()
    {
        marked = false;
    }


    public boolean isMarked()
    {
        return marked;
    }


    /**
     * Returns null when the bytes do not deserialize to an InstanceDataCookie, so loadFile skips
     * that entry instead of aborting the whole load.
     */
    private InstanceDataCookie deserializeCookie(byte[] buf)
    {
        InstanceDataCookie idc = null;

        try
        {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf));

            idc = (InstanceDataCookie) ois.readObject();
            ois.close();
        }
        catch(Throwable any)
        {
            any.printStackTrace();
        }

        return idc;
    }


    private boolean loadFile(String path)
    {
        boolean success = false;
        ObjectInputStream ois = null;

        try
        {
            // Decrypt file
            byte[] buf = Toolbox.decryptFile(path, PeerConstants.ENCRYPT_STRENGTH);

            // Get serial objects
            ois = new ObjectInputStream(new ByteArrayInputStream(buf));

            // success is set before the loop because end of stream is the normal exit and leaves
            // it true. Any other exception clears it, so load then tries the backup; cookies read
            // before that failure stay in the list.
            success = true;

            while(true)
            {
                // Deserialize each object
                InstanceSerialData isd = (InstanceSerialData) ois.readObject();
                // The findCookie check makes the first entry for a tag win, so when .dat fails
                // midway and .bak is read, tags already loaded are not added twice.
                InstanceDataCookie idc = deserializeCookie(isd.data);

                // Expired cookies are skipped here, so they are dropped on the next save()
                if((idc != null) && !idc.isExpired() && (findCookie(idc.tag) == null))
                {
                    // Notify it that it has been restored
                    Object[] params = {};
                    Toolbox.objectReflection(idc.data, idc.data.getClass(), "postRead", params);
                    cookies.add(idc);
                }
            }
        }
        catch(EOFException any)
        {
        }
        catch(Exception any)
        {
            success = false;
        }
        finally
        {
            if(ois != null)
            {
                try
                {
                    ois.close();
                }
                catch(Exception any)
                {
                }
            }
        }

        return success;
    }


    public synchronized void load()
    {
        if(owner.getAccountManager().getCurrentId() != 0)
        {
            ensureDirectory();

            if(!loadFile(getBasePath() + ".dat"))
            {
                loadFile(getBasePath() + ".bak");
            }

            loaded = true;
        }
    }


    public synchronized void save()
    {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie save"));

        // If the file was never loaded, do not attempt to save again and possibly override
        if(!loaded)
        {
            return;
        }

        // Make sure it was marked
        if(!isMarked())
        {
            return;
        }
        else
        {
            // The mark is consumed before the account check and before writing, so a save that
            // returns early or fails is not retried until something marks the store again.
            unmark();
        }
        
        // If no account has been logged in yet, do not write data
        if(owner.getAccountManager().getCurrentId() == 0)
        {
            return;
        }

        // Create the directory
        ensureDirectory();

        ObjectOutputStream oos = null;
        boolean error = false;
        // .new receives the unencrypted serialized stream and becomes .dat only through
        // encryptFile below.
        File fnew = new File(getBasePath() + ".new");

        try
        {
            // Write each cookie
            oos = new ObjectOutputStream(new FileOutputStream(fnew));

            for(int i = 0;i < cookies.size();i++)
            {
                InstanceDataCookie idc = cookies.get(i);

                if((idc != null) && (idc.data != null))
                {
                    Object[] params = {};

                    // Inform that it will write the object
                    Toolbox.objectReflection(idc.data, idc.data.getClass(), "preWrite", params);

                    // Create serial data instance
                    InstanceSerialData isd = idc.createSerialData(Toolbox.objectReflection(idc.data, idc.data.getClass(), "getProxyObject", params));
                
                    // A cookie whose createSerialData returns null is logged and left out of the
                    // file, so a later load will not restore it.
                    if(isd != null)
                    {
                        oos.writeObject(isd);
                    }
                    else
                    {
                        System.err.println("Attempt to save instance data: " + idc.tag + " failed.");
                    }
                }
            }
        }
        catch(Exception any)
        {
            // If there is an error we give up and delete the temporary file
            any.printStackTrace();
            // On a write error .dat and .bak are left as they were.
            fnew.delete();
            error = true;
        }
        finally
        {
            if(oos != null)
            {
                try
                {
                    oos.close();
                }
                catch(Exception any)
                {
                }
            }
        }

        // If no error, write to the file, keeping the original as the backup
        if(!error)
        {
            try
            {
                // The order matters: .bak is cleared so the rename can move the previous .dat into
                // its place, and then .new is encrypted into .dat. If encryptFile returns false,
                // .new stays on disk.
                new File(getBasePath() + ".bak").delete();
            }
            catch(Exception any)
            {
            }

            try
            {
                new File(getBasePath() + ".dat").renameTo(new File(getBasePath() + ".bak"));
            }
            catch(Exception any)
            {
            }

            try
            {
                if(Toolbox.encryptFile(getBasePath() + ".new", getBasePath() + ".dat", PeerConstants.ENCRYPT_STRENGTH))
                {
                    new File(getBasePath() + ".new").delete();
                }
            }
            catch(Exception any)
            {
            }

        }
    }


    private InstanceDataCookie findCookie(String tag)
    {
        for(int i = 0;i < cookies.size();i++)
        {
            InstanceDataCookie idc = cookies.get(i);

            // Exact, case-sensitive match. A null tag throws here, which get, set and remove
            // catch, so get then returns null and set returns false.
            if(tag.compareTo(idc.tag) == 0)
            {
                return idc;
            }
        }

        return null;
    }


    public synchronized Object get(String tag)
    {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie get"));

        try
        {
            InstanceDataCookie idc = findCookie(tag);

            if(idc == null)
            {
                return null;
            }

            idc.setAccessed();

            // The stored object itself is handed out, and later changes to it are written only
            // after something marks the store.
            return idc.data;
        }
        catch(Exception any)
        {
        }

        return null;
    }


    public synchronized void remove(String tag)
    {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie remove"));

        try
        {
            InstanceDataCookie idc = findCookie(tag);

            if(idc != null)
            {
                cookies.remove(idc);
                mark();
            }
        }
        catch(Exception any)
        {
        }
    }


    public synchronized boolean set(String tag, Object value, boolean dispose)
    {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie set"));

        try
        {
            InstanceDataCookie idc = findCookie(tag);

            if(idc == null)
            {
                idc = new InstanceDataCookie(tag, value, dispose);
                cookies.add(idc);
            }
            else
            {
                idc.setAccessed();
                // Replacing a value keeps the dispose flag given when the tag was first set.
                idc.data = value;
            }

            mark();

            return true;
        }
        catch(Exception any)
        {
        }

        return false;
    }
}
