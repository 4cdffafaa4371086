package qnext.services.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.ServiceInstance;
import qnext.client.zone.ZoneServiceParser;

/**
 * Routines needed for managing threads and handling events between them
 */
public final class ServiceAPI extends CommonAPI
{
   /**
    * Broadcast to any valid thread
    */
   public static final int BROADCAST_ALL = -1;
   /**
    * Exception was not found, all other values should be a valid exception
    */
   public static final int NO_EXCEPTION = -1;
   /**
    * Thread is invalid, all other values should be valid
    */
   public static final int INVALID_THREAD = -1;
   /**
    * Only set by the ServiceInstance constructor. The broadcast and thread lookup methods need it,
    * so they cannot be used on an instance built from a ServerCore.
    */
   private ServiceInstance threadList = null;
   public SkinAPI skin = null;

   /**
    * 
    * @param serviceInstance Provides communication threads to broadcast to
    */
   public ServiceAPI(ServiceInstance serviceInstance)
   {
      threadList = serviceInstance;
   }

   /**
    * 
    * @param serverCore
    *           ServerCore
    */
   public ServiceAPI(QnextServerCore serverCore)
   {
      // This constructor sets only the skin. The thread list stays null.
      skin = new SkinAPI(serverCore);
   }

   public void setSkin()
   {
      // A skin already built by the QnextServerCore constructor is kept.
      if (skin == null)
      {
         skin = new SkinAPI(server);
      }
   }

   /**
    * Returns the ID of the thread behind a broadcast node
    * 
    * @return int
    */
   public synchronized int getActiveThreadID(BroadcastNode target)
   {
      // All methods are synchronized on this object, so broadcasts and lookups through the same
      // ServiceAPI do not interleave.
      if (target.thread == null)
      {
         return INVALID_THREAD;
      }
      return target.thread.getUid();
   }

   /**
    * Returns the ID of thread for server
    * 
    * @return int
    */
   public synchronized int getServerThreadID()
   {
      return getClientThreadID();
   }

   /**
    * Broadcast bytes to any currently connected client
    * 
    * @param data
    *           byte[]
    * @param off
    *           int
    * @param len
    *           int
    * @param broadcastUid
    *           int The client to send to, if greater than 0 send to only one
    *           client, otherwise send to all clients except exUid
    * @param exUid
    *           int Client to exclude, only used for broadcastUid not greater than 0
    * @return boolean
    */
   public synchronized boolean broadcast(byte[] data, int off, int len, int broadcastUid, int exUid)
   {
      // A positive uid targets one thread, and the result is that thread's send result, or false
      // if no thread matches. Otherwise every thread except exUid is sent to, per-thread results
      // are ignored, and the result is always true.
      if (broadcastUid > 0)
      {
         PeerThread thread = threadList.findThread(broadcastUid);
         boolean retval = false;
         if (thread != null)
         {
            retval = thread.sendBytes(data, off, len);
         }
         return retval;
      }
      for (int i = 0; i < threadList.getThreadCount(); i++)
      {
         PeerThread thread = threadList.getThread(i);
         if (thread.getUid() != exUid)
         {
            thread.sendBytes(data, off, len);
         }
      }
      return true;
   }

   /**
    * Broadcast object to any currently connected client
    * 
    * @param data
    *           Object
    * @param broadcastUid
    *           int The client to send to, if greater than 0 send to only one
    *           client, otherwise send to all clients except exUid
    * @param exUid
    *           int Client to exclude, only used for broadcastUid not greater than 0
    * @return boolean true on success
    */
   public synchronized boolean broadcast(Object data, int broadcastUid, int exUid)
   {
      if (broadcastUid > 0)
      {
         PeerThread thread = threadList.findThread(broadcastUid);
         boolean retval = false;
         if (thread != null)
         {
            retval = thread.send(data);
         }
         return retval;
      }
      for (int i = 0; i < threadList.getThreadCount(); i++)
      {
         PeerThread thread = threadList.getThread(i);
         if (thread.getUid() != exUid)
         {
            thread.send(data);
         }
      }
      return true;
   }

   /**
    * Broadcast string to any currently connected client
    * 
    * @param data
    *           String
    * @param broadcastUid
    *           int The client to send to, if greater than 0 send to only one
    *           client, otherwise send to all clients except exUid
    * @param exUid
    *           int Client to exclude, only used for broadcastUid not greater than 0
    * @return boolean true on success
    */
   public synchronized boolean broadcast(String data, int broadcastUid, int exUid)
   {
      if (broadcastUid > 0)
      {
         PeerThread thread = threadList.findThread(broadcastUid);
         boolean retval = false;
         if (thread != null)
         {
            retval = thread.sendString(data);
         }
         return retval;
      }
      for (int i = 0; i < threadList.getThreadCount(); i++)
      {
         PeerThread thread = threadList.getThread(i);
         if (thread.getUid() != exUid)
         {
            thread.sendString(data);
         }
      }
      return true;
   }

   /**
    * Broadcast entire file to all open threads
    * 
    * @param sourceFile
    *           File
    * @param sectionSize
    *           int
    * @param broadcastUid
    *           int The client to send to, if greater than 0 send to only one
    *           client, otherwise send to all clients except exUid
    * @param exUid
    *           int Client to exclude, only used for broadcastUid not greater than 0
    * @return boolean true upon success
    */
   public synchronized boolean broadcast(File sourceFile, int sectionSize, int broadcastUid, int exUid)
   {
      try
      {
         // sectionSize must be greater than 0. With a zero-length buffer, read returns 0 and the
         // loop never reaches end of file. The one buffer is refilled for every section.
         byte[] sectionData = new byte[sectionSize];
         FileInputStream readStream = new FileInputStream(sourceFile);
         try
         {
            int readCount = 0;
            while ((readCount = readStream.read(sectionData)) >= 0)
            {
               // Only readCount bytes are sent. For example, a 10000-byte file with sectionSize 4096
               // goes out as 4096, 4096 and 1808 bytes. The per-section result is ignored, so a
               // missing single target still returns true.
               broadcast(sectionData, 0, readCount, broadcastUid, exUid);
            }
         }
         finally
         {
            readStream.close();
         }
      }
      catch (FileNotFoundException NotFound)
      {
         return false;
      }
      catch (IOException NoRead)
      {
         return false;
      }
      return true;
   }

   /**
    * Return the account name of the given thread
    * 
    * @param uid
    *           int Thread ID
    * @return Name of account, or null if not found
    */
   public synchronized String getUser(int uid)
   {
      PeerThread thread = threadList.findThread(uid);
      String returnVal = null;
      if (thread != null)
      {
         // The thread is found by uid, and the name comes from the active account of that thread's
         // engine.
         PeerNode peer = thread.getEngine().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
         if (peer != null)
         {
            returnVal = peer.getAccountName();
         }
      }
      return returnVal;
   }

   /**
    * For a given account name return the thread ID
    * 
    * @param accountName
    *           Name of the account you wish to lookup, compared ignoring case
    * @return Thread ID, or -1 if not found
    */
   public synchronized int findUser(String accountName)
   {
      // The first thread whose account name matches, ignoring case, wins.
      for (int i = 0; i < threadList.getThreadCount(); i++)
      {
         PeerThread thread = threadList.getThread(i);
         if (thread != null)
         {
            PeerNode peer = thread.getEngine().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(thread.getUid());
            if (peer != null)
            {
               if (peer.getAccountName().compareToIgnoreCase(accountName) == 0)
               {
                  return thread.getUid();
               }
            }
         }
      }
      return INVALID_THREAD;
   }

   /**
    * Return the thread at the specified index
    * 
    * @param threadIndex
    *           int
    * @return int
    */
   public synchronized int getThread(int threadIndex)
   {
      // Out-of-range indexes and null threads both give -1.
      if (threadIndex >= threadList.getThreadCount() || threadIndex < 0)
      {
         return INVALID_THREAD;
      }
      PeerThread target = threadList.getThread(threadIndex);
      if (target != null)
      {
         return target.getUid();
      }
      else
      {
         return INVALID_THREAD;
      }
   }

   /**
    * Get any threads with a uid match
    * 
    * @param uid
    *           int
    * @return BroadcastNode[] An empty array is returned if none found
    */
   public synchronized BroadcastNode[] getThreads(int uid)
   {
      // The first pass counts every matching thread, but only threads parsed by a
      // ZoneServiceParser are filled in. Trailing slots stay null when some matches use another
      // parser.
      int uidCount = 0;
      int pos = 0;
      for (int i = 0; i < threadList.getThreadCount(); i++)
      {
         PeerThread target = threadList.getThread(i);
         if (target == null)
         {
            continue;
         }
         if (target.getUid() == uid)
         {
            uidCount++;
         }
      }
      BroadcastNode uidList[] = new BroadcastNode[uidCount];
      for (int i = 0; i < threadList.getThreadCount(); i++)
      {
         PeerThread target = threadList.getThread(i);
         if (target == null)
         {
            continue;
         }
         if (target.getUid() == uid)
         {
            if (target.getDataParser() instanceof ZoneServiceParser)
            {
               ZoneServiceParser parser = (ZoneServiceParser) target.getDataParser();
               uidList[pos++] = parser.getBroadcastNode();
            }
         }
      }
      return uidList;
   }

   /**
    * Get all active threads
    * 
    * @return BroadcastNode[] An empty array is returned if none found
    */
   public synchronized BroadcastNode[] getThreads()
   {
      // The array has one slot per thread. A slot stays null when its thread is null or not parsed
      // by a ZoneServiceParser, so the array is empty only when there are no threads.
      BroadcastNode threadList[] = new BroadcastNode[this.threadList.getThreadCount()];
      for (int i = 0; i < this.threadList.getThreadCount(); i++)
      {
         PeerThread thread = this.threadList.getThread(i);
         if (thread != null)
         {
            if (thread.getDataParser() instanceof ZoneServiceParser)
            {
               ZoneServiceParser parser = (ZoneServiceParser) thread.getDataParser();
               threadList[i] = parser.getBroadcastNode();
            }
         }
      }
      return threadList;
   }

   /**
    * Return the number of threads running for this service
    * 
    * @return int total number of threads
    */
   public synchronized int threadCount()
   {
      return threadList.getThreadCount();
   }
}
