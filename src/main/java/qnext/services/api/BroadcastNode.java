package qnext.services.api;

import com.zalrelix.cache.ApiPermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import qnext.client.server.NodeListenerSet;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;
import qnext.client.zone.ZoneServiceParser;

/**
 * An interface to a thread that broadcasts content to zone participants.
 * This object contains methods to allow zone services to broadcast
 * data to peers.
 */
public final class BroadcastNode {
    /** Represents string output mode. */
    private final static int MODE_STRING = 0;
    /** Represents raw bytes output mode. */
    private final static int MODE_BYTES = 1;
    /** Represents object output mode. */
    private final static int MODE_OBJECT = 2;
    /** Current output mode. */
    private int bufferMode = MODE_STRING;

    /** The thread associated with this service queue. */
    protected PeerThread thread = null;
    /** Queue is in buffering mode. */
    private boolean buffering = false;
    /** List of pending objects to process. */
    private ArrayList<Object> pendingItems = new ArrayList<Object>();
    /** Pending raw bytes waiting. */
    private ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
    /** Node listeners. */
    private NodeListenerSet listeners;

    /**
     * Constructs a new instance.
     * @param thread    The thread associated with this node.
     */
    public BroadcastNode(PeerThread thread) {
        // The node keeps this thread for its whole life; every send, cipher and status call goes
        // through it.
        this.thread = thread;
        // Listeners are bound to this node and its thread at construction; add and remove only
        // change this set.
        this.listeners = new NodeListenerSet(this, thread);
    }

    /**
     * Returns the thread handle for this queue.
     * <br><em>Requires permission: 'peerthread'.</em>
     * @return      The thread handle.
     */
    public PeerThread getThread() {
        // Assumes a security manager is installed; checkPermission throws SecurityException when
        // the calling code lacks the 'peerthread' ApiPermission.
        System.getSecurityManager().checkPermission(
                new ApiPermission("peerthread"));
        return thread;
    }

    /**
     * Returns buffer mode status.
     * @return      True if buffering mode.
     */
    public synchronized boolean getBuffer() {
        return buffering;
    }

    /**
     * Sets the buffering mode for this thread. Initially, all broadcasts on
     * the queue are shipped directly. Buffering mode causes all broadcasts
     * to be enqueued for transmission at once. When buffering mode is 
     * deactivated, flush the queued buffer.
     *
     * @param bValue    True to buffer, false otherwise. If setting buffer
     *                  state to "false", calls flushBuffer().
     */
    public synchronized void setBuffer(boolean bValue) {
        // Setting the same value again changes nothing and sends nothing.
        if (buffering == bValue) {
            return;
        }
        // The flush must run before buffering is cleared, because flushBuffer returns false
        // without sending once buffering is off.
        if (!bValue) {
            flushBuffer();
        }
        buffering = bValue;
    }

    /**
     * Clears any pending broadcast data.
     */
    public synchronized void clearBuffer() {
        // Only the store of the current mode is emptied: pendingBytes in byte mode, pendingItems
        // otherwise.
        if (bufferMode == MODE_BYTES) {
            pendingBytes.reset();
        } else {
            pendingItems.clear();
        }
    }

    /**
     * Immediately flushes all pending items to the destination. Buffering
     * mode stays on afterwards.
     *
     * @return      True if all pending items were sent. False if not
     *              buffering.
     */
    public synchronized boolean flushBuffer() {
        // Nothing to flush unless buffering
        if (!buffering) {
            return false;
        }

        // Deactivate buffer
        buffering = false;
        // Buffering is off while flushing, so the broadcast calls below send directly instead of
        // queueing the items again. Their mode check calls flushBuffer, which returns at once
        // because buffering is off. The finally block turns buffering back on even if a send
        // throws.
        try {
            // Flush all items to the output
            boolean bGood = true;
            if (bufferMode == MODE_BYTES) {
                // In byte mode all pending bytes go out in one sendStream call; the loop below has
                // no byte case.
                bGood = thread.sendStream(pendingBytes);
            }
            // Stops at the first failed send; clearBuffer then drops the items that were not sent.
            for (int i = 0; (i < pendingItems.size()) && bGood; i++) {
                switch (bufferMode) {
                case MODE_STRING:
                    // The cast selects the String overload; without it the Object overload would
                    // run and switch the mode to MODE_OBJECT.
                    bGood = broadcast((String) pendingItems.get(i));
                    break;
    
                case MODE_OBJECT:
                    // The element's declared type is Object, so this resolves to broadcast(Object)
                    // even for String elements.
                    bGood = broadcast(pendingItems.get(i));
                    break;
                }
            }
    
            // Sent or not, clear buffer
            clearBuffer();
            return bGood;
        } finally {
            // Always restore buffering mode
            buffering = true;
        }
    }
    
    /**
     * Broadcasts a chunk of information to peers in the zone. Cannot broadcast
     * on a dead thread.
     *
     * @param bytes     The data to broadcast.
     * @param nOffset   The offset to begin.
     * @param nLength   The length of the sended data.
     * @return          True if successful.
     */
    public synchronized boolean broadcast(byte[] bytes, int nOffset,
        int nLength) {

        // Exit if thread is dead
        if (thread == null) {
            return false;
        }
        if (!thread.isAlive()) {
            return false;
        }

        // Exit if byte array is empty
        if (bytes == null) {
            return false;
        }
        if ((nOffset < 0) || (nLength < 0)) {
            return false;
        }
        // Rejects any range past the array end. Example: length 10, offset 8, nLength 3 fails
        // because 11 > 10.
        if ((nOffset + nLength) > bytes.length) {
            return false;
        }

        // If last mode was different, flush outgoing buffer before
        // accepting new request
        if (bufferMode != MODE_BYTES) {
            // Switching from string or object mode first sends what is queued under the old mode,
            // so data keeps its order across a mode change.
            flushBuffer();
        }
        // Set to sending byte mode
        bufferMode = MODE_BYTES;

        // Send or enqueue object
        if (buffering) {
            // ByteArrayOutputStream copies the range, so the caller may reuse its array once this
            // returns. True here means queued, not sent.
            pendingBytes.write(bytes, nOffset, nLength);
            return true;
        }
        return thread.sendBytes(bytes, nOffset, nLength);
    }

    /**
     * Broadcasts a chunk of information to peers in the zone.
     * 
     * @param bytes       The data to broadcast.
     * @param nLength   The length of the sended data.
     * @return          True if successful queue.
     */
    public synchronized boolean broadcast(byte[] bytes, int nLength) {
        return broadcast(bytes, 0, nLength);
    }

    /**
     * Broadcasts raw data to peers in the zone.
     *
     * @param bytes       The data to broadcast.
     * @return            True if successful queue.
     */
    public synchronized boolean broadcast(byte[] bytes) {
        return broadcast(bytes, 0, bytes.length);
    }

    /**
     * Broadcasts a disk file to the peer. The file will be broken into chunks
     * and added to the send queue in order.
     *
     * @param file          The file to send.
     * @param nBufferSize   The buffer size.
     * @return              True if the file was read completely.
     */
    public synchronized boolean broadcast(File file, int nBufferSize) {
        try {
            // Create a buffer to hold file while sending
            byte[] bytes = new byte[nBufferSize];

            // Open the input stream
            FileInputStream fis = new FileInputStream(file);
            try {
                while (true) {
                    // read returns -1 at end of file. A short read just sends a shorter chunk.
                    int nLength = fis.read(bytes);
                    if (nLength < 0) {
                        break;
                    }
                    // The same array is reused for every chunk, and only the first nLength bytes of
                    // each read are sent. Send results are ignored, so true means the whole file was
                    // read, not that it was delivered.
                    broadcast(bytes, 0, nLength);
                }
            } finally {
                fis.close();
            }

            // Send the data
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Broadcasts an object on the data queue.
     *
     * @param object    The object to broadcast.
     * @return          True if successful.
     */
    public synchronized boolean broadcast(Object object) {
        // Exit if thread is dead
        if (thread == null) {
            return false;
        }
        if (!thread.isAlive()) {
            return false;
        }

        // Exit if object is null
        if (object == null) {
            return false;
        }

        // If last mode was different, flush outgoing buffer before
        // accepting new request
        if (bufferMode != MODE_OBJECT) {
            // A String passed through this overload is queued in object mode, not string mode.
            // Which overload runs depends on the declared argument type.
            flushBuffer();
        }
        bufferMode = MODE_OBJECT;

        // Send or enqueue object
        if (buffering) {
            pendingItems.add(object);
            return true;
        }
        return thread.send(object);
    }

    /**
     * Broadcasts a string on the data queue.
     *
     * @param string    The string to broadcast.
     * @return          True if successful.
     */
    public synchronized boolean broadcast(String string) {
        // Exit if this thread is dead
        if (thread == null) {
            return false;
        }
        if (!thread.isAlive()) {
            return false;
        }

        // Exit if string is null
        if (string == null) {
            return false;
        }

        // If last mode was different, flush outgoing buffer before
        // accepting new request
        if (bufferMode != MODE_STRING) {
            // Same ordering rule as the other overloads: pending data of the previous mode goes
            // out before this string.
            flushBuffer();
        }
        // Set string sending mode
        bufferMode = MODE_STRING;

        // If buffering, add to the queued items
        if (buffering) {
            pendingItems.add(string);
            return true;
        }

        // Send string directly
        return thread.sendString(string);
    }

    /**
     * Wait for a response from the peer.
     *
     * <em>Note</em>: Cannot be performed on the network thread.
     *
     * @return      The response from the peer.
     */
    public synchronized Object waitForResponse() {
        // Returns null instead of waiting when called on the node's own network thread. The node's
        // lock is held while waiting, so other synchronized calls on this node block until a
        // response arrives.
        if (Thread.currentThread() == thread) {
            return null;
        }

        // The thread's data parser must be a ZoneServiceParser, otherwise the cast throws
        // ClassCastException.
        ZoneServiceParser parser =
                (ZoneServiceParser) thread.getDataParser();
        return parser.receiveObject();
    }

    /**
     * Terminates the thread.
     */
    public synchronized void terminate() {
        thread.abort();
    }

    /**
     * Encrypt the string to bytes.
     * @param str       The string to encrypt.
     * @return          The encrypted bytes.
     * @throws Exception                If an encryption error occurs.
     */
    public byte[] encryptToBytes(String str) throws Exception {
        // The cipher methods only delegate to the thread's outbox and, unlike the send methods, do
        // not take this node's lock.
        return thread.outbox.encryptToBytes(str);
    }

    /**
     * Encrypt the raw bytes.
     * @param bytes     The raw bytes to encrypt.
     * @return          The encrypted bytes.
     * @throws Exception                If an encryption error occurs.
     */
    public byte[] encryptToBytes(byte[] bytes) throws Exception {
        return thread.outbox.encryptToBytes(bytes);
    }

    /**
     * Encrypt the string to a string.
     * @param str       The string to encrypt.
     * @return          The encrypted string.
     * @throws Exception                If an encryption error occurs.
     */
    public String encryptToString(String str) throws Exception {
        return thread.outbox.encryptString(str);
    }

    /**
     * Encrypt the raw bytes to a string.
     * @param bytes     The raw bytes to encrypt.
     * @return          The encrypted string.
     * @throws Exception                If an encryption error occurs.
     */
    public String encryptToString(byte[] bytes) throws Exception {
        return thread.outbox.encodeHex(thread.outbox.encryptToBytes(bytes));
    }

    /**
     * Decrypt the bytes to a string.
     * @param bytes     The encrypted bytes.
     * @return          The decrypted string.
     * @throws Exception                If an encryption error occurs.
     */
    public String decryptToString(byte[] bytes) throws Exception {
        return thread.outbox.decryptToString(bytes);
    }

    /**
     * Decrypt the string and return decrypted string.
     * @param str       The string to decrypt.
     * @return          The decrypted string.
     * @throws Exception                If an encryption error occurs.
     */
    public String decryptToString(String str) throws Exception {
        return thread.outbox.decryptString(str);
    }

    /**
     * Decrypt the bytes and return decrypted bytes.
     * @param bytes     The bytes to decrypt.
     * @return          The decrypted bytes.
     * @throws Exception                If an encryption error occurs.
     */
    public byte[] decryptToBytes(byte[] bytes) throws Exception {
        return thread.outbox.decryptToBytes(bytes);
    }

    /**
     * Decrypt the string and return decrypted bytes.
     * @param str       The string to decrypt.
     * @return          The decrypted bytes.
     * @throws Exception                If an encryption error occurs.
     */
    public byte[] decryptToBytes(String str) throws Exception {
        return thread.outbox.decryptToBytes(thread.outbox.decodeHex(str));
    }

    /**
     * Returns the thread unique identifier of the current thread.
     * @return         The thread identifier of the current thread.
     */
    public int getActiveThreadID() {
        if (thread == null) {
            // -1 means the node has no thread.
            return -1;
        }
        return thread.getUid();
    }

    /**
     * Returns the name of the current thread peer.
     * @return      The name of the peer.
     */
    public String getActiveThreadName() {
        // Return null if there is no thread
        if (thread == null) {
            return null;
        }

        // Find peer on current agent
        PeerNode peerNode = thread.getEngine().getAccountManager().getCurrentEntry()
                .getPeers().findNodeByUid(thread.getUid());
        // Null when there is no thread or the uid is not in the account's peer list.
        return (peerNode != null) ? peerNode.getAccountName() : null;
    }

    /**
     * Returns the user metadata associated with this queue.
     * @return       User metadata.
     */
    public Object getUserObject() {
        return thread.getPrivateInfo();
    }

    /**
     * Sets the user metadata associated with this queue.
     * @param object     User metadata.
     */
    public void setUserObject(Object object) {
        thread.setPrivateInfo(object);
    }

    /**
     * Adds a node listener to this instance.
     * @param listener      The node listener to add.
     */
    public void addListener(BroadcastNodeListener listener) {
        listeners.addListener(listener);
    }

    /**
     * Removes a node listener from this instance.
     * @param listener      The node listener to remove.
     */
    public void removeListener(BroadcastNodeListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Returns true if this thread is being aborted.
     * @return      True if aborting. Otherwise false.
     */
    public boolean isAborting() {
        return thread.isAborted();
    }

    /**
     * Returns true if the thread has been closed.
     * @return      True if closed.
     */
    public boolean isClosed() {
        return thread.isClosed();
    }

    /**
     * Turns the ping mechanism on or off for this link.
     * @param bEnable       Set to true to enable pings.
     */
    public void setPingEnabled(boolean bEnable) {
        thread.getMonitor().setActive(bEnable);
    }

    /**
     * Sets the name of the node.
     * @param name          Label to set.
     */
    public void setName(String name) {
        thread.setName(name);
    }

    /**
     * Sets the send buffer size of the connection.
     * @param nbufferSize       Send buffer size.
     * @return      True if buffer size changed.
     */
    public boolean setSendBufferSize(int nbufferSize) {
        // False when the thread has no connection; otherwise the connection decides.
        if (thread.getConnection() == null) {
            return false;
        } else {
            return thread.getConnection().setSendBufferSize(nbufferSize);
        }
    }

    /**
     * Sets the receive buffer size of the connection.
     * @param nbufferSize       Receive buffer size.
     * @return      True if buffer size changed.
     */
    public boolean setReceiveBufferSize(int nbufferSize) {
        if (thread.getConnection() == null) {
            return false;
        }
        return thread.getConnection().setReceiveBufferSize(nbufferSize);
    }
}
