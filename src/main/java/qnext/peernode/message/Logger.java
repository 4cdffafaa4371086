/*
 * Keeps an encrypted, append-only message history file at path. append packages a MessageWrapper
 * into pending and starts one background task per message. Each task runs writeLog, which takes
 * the oldest pending entry and appends it as a record of version, size and encrypted bytes, so
 * records land in the order they were added. read walks the same records back into a History. read
 * and writeLog both synchronize on the Logger, and any format error found while reading deletes
 * the file.
 */
package qnext.peernode.message;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------------------------
// This loads instant messages from a file
// ---------------------------------------------------------------------------
public class Logger
{
  /**
   * Version written into every record; a record with any other version makes read and testVersion
   * delete the file.
   */
  private static final int VERSION = 104;

  private String path;
  /**
   * Packaged messages waiting to be written. This list has its own lock, so append does not wait
   * for a write in progress, which holds the Logger's lock.
   */
  private final List<byte[]> pending = new ArrayList<byte[]>();

  // -------------------------------------------------------------------------
  // Constructor
  // -------------------------------------------------------------------------
  public Logger(String path)
  { this.path = path;
  }
  
  // -------------------------------------------------------------------------
  // Read in the history
  //
  // File Format:
  //
  //   4 Bytes -> Version
  //   4 Bytes -> Message Size
  //   N Bytes -> Encrypted Message
  //
  // -------------------------------------------------------------------------
  synchronized public History read()
  { History history = new History();
    // Any failure, including a wrong version, a bad size or a decode error, deletes the whole file
    // while keeping the messages read before it; a missing file also ends here with an empty
    // history.
    try
    { FileInputStream fin = new FileInputStream(new File(path)); // may not exist.
      try
      { while (true)
        { byte[] bversion = new byte[4];
          byte[] bsize = new byte[4];
          // A clean end of file at a record header stops the loop and returns what was read.
          if (fin.read(bversion)<0)
            break;
          if (fin.read(bsize)<0)
            break;
          int size = BitStream.bytesToInt(bsize);
          int version = BitStream.bytesToInt(bversion);
          if (version!=VERSION)
            throw new IOException("Wrong version for IM log: " + path);
          // Sizes outside 1 to 1024000 bytes are treated as a damaged file.
          if ( (size<=0) || (size>1024000) )
            throw new IOException("Invalid message size while reading IM log: " + path);
          byte[] edata = new byte[size];
          if (fin.read(edata)<0)
            break;
          // Each record is decrypted on its own and rebuilt into a MessageWrapper in file order.
          byte[] data = Toolbox.decryptData(edata, 192);
          history.add(new MessageWrapper(data));
        }
      } 
      finally
      { fin.close();
      }
    }
    catch (Throwable exp)
    { new File(path).delete();
    }
    return(history);
  }

  // -------------------------------------------------------------------------
  // Test version
  // -------------------------------------------------------------------------
  private void testVersion()
  { try
    { FileInputStream fin = new FileInputStream(new File(path)); // may not exist.
      try
      { byte[] bversion = new byte[4];
        if (fin.read(bversion)<0)
          return;
        int version = BitStream.bytesToInt(bversion);
        // A first record with another version deletes the file, so writeLog starts a fresh file
        // instead of appending to it; an empty file is left alone.
        if (version!=VERSION)
          throw new IOException("Wrong version for IM log: " + path);
      } 
      finally
      { fin.close();
      }
    }
    catch (Throwable exp)
    { new File(path).delete();      
    }
  }

  // -------------------------------------------------------------------------
  // Write the next log
  // -------------------------------------------------------------------------
  synchronized private void writeLog()
  { // I/O to occur outside of a Swing thread
    testVersion();
    try
    { File file = new File(path);
      // Creates the parent directories before the file is opened for appending.
      file.getParentFile().mkdirs(); 
      byte[] data;
      synchronized(pending)
      { data = pending.get(0);
        pending.remove(0);
      }
      // A null package is dropped without writing anything.
      if (data==null)
        return;
      byte[] edata = Toolbox.encryptData(data, 192);
      byte[] version = BitStream.intToBytes(VERSION);
      byte[] size = BitStream.intToBytes(edata.length);
      // Append mode keeps the earlier records.
      FileOutputStream fout = new FileOutputStream(file, true);
      try
      { fout.write(version);
        fout.write(size);
        fout.write(edata);
      }
      finally
      { fout.close();
      }
    }
    catch (Throwable exp)
    { exp.printStackTrace();
    }
  }
  
  // -------------------------------------------------------------------------
  // Log a message -- this is Swing thread callable
  // -------------------------------------------------------------------------
  protected void append(MessageWrapper wrapper)
  { synchronized(pending)
    { pending.add(wrapper.getPackage());
      // Each task writes the oldest pending entry rather than its own, so records keep their order
      // even if tasks run out of order.
      BackgroundTask task = new BackgroundTask("IM Logging", false) 
      { public void performTask()
        { writeLog();
        }
      };
      task.start();
    }
  }

}
