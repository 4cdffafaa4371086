package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Daemon thread that paces socket writes to a configured number of bytes per
 * second. Throttled writes are queued and written in slices by this thread;
 * other writes go straight to the stream.
 */
public class ThrottledWriter extends Thread {
    /**
     * Minimum sleep period to bother waiting for.
     */
    private static final long MIN_SLEEP_MS = 30;

    /**
     * Allow 8ms for transmission delays.
     */
    private static final long LATENCY_ALLOWANCE_MS = 8;

    
    /**
     * Bytes per second allowed when throttled; also the size of each slice.
     */
    private int bytesPerSecond;

    /**
     * Whether the writing to this unit will throttle.
     */
    private boolean throttled;

    /**
     * List of items presently awaiting a write to a socket.
     */
    private List<WriteRequest> queue = new ArrayList<WriteRequest>();

    /**
     * Set while the queue is being drained; no requests are added meanwhile.
     */
    private boolean flushing = false;

    /**
     * Class constructor. Starts the thread.
     *
     * @param parentGroup
     *            The parent ThreadGroup for this object.
     * @param name
     *            The Thread name.
     * @param throttled
     *            Whether this write pipe will throttle.
     * @param bytesPerSec
     *            Bytes per second to write when throttled.
     */
    public ThrottledWriter(ThreadGroup parentGroup, String name,
            boolean throttled, int bytesPerSec) {
        super(parentGroup, name);

        this.setDaemon(true);
        this.throttled = throttled;
        this.bytesPerSecond = bytesPerSec;
        this.start();
    }

    /**
     * Return whether this object is throttled.
     *
     * @return Its state.
     */
    public boolean isThrottled() {
        return this.throttled;
    }

    /**
     * Set throttle status. When switching throttling off, wait until the
     * queue is empty.
     *
     * @param throttled
     *            Switch on/off, as needed.
     */
    public void setThrottled(boolean throttled) {
        if (this.throttled && !throttled) {
            synchronized (this) {
                this.flushing = true;
                while (true) {
                    if (this.queue.size() > 0) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            continue;
                        }
                    } else break;
                }
                this.flushing = false;
                this.notifyAll();
            }
        }

        this.throttled = throttled;
    }

    /**
     * Return the 'bps' configured on this engine instance.
     *
     * @return The 'bps' value.
     */
    public int getBytesPerSecond() {
        return this.bytesPerSecond;
    }

    /**
     * Set the 'bps' value on this engine.
     *
     * @param bytesSec
     *            The 'bytes per second' to set.
     */
    public void setBytesPerSecond(int bytesSec) {
        this.bytesPerSecond = bytesSec;
    }

    /**
     * Queue a request and wait until it has been written. Does not add the
     * request while a flush is in progress.
     *
     * @param req
     *            The request to initiate.
     */
    private synchronized void enqueue(WriteRequest req) {

        while (this.flushing) {
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }

        this.queue.add(req);

        // Tell our paced thread that it has work to do.

        this.notifyAll();

        // Wait on a write to actually finish here.

        while (!req.done) {
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Perform a write. If throttled and visible, the write is queued and done
     * by this thread in slices of at most bytesPerSecond bytes; otherwise it
     * is written directly.
     *
     * @param os
     *            Writing to here.
     * @param theData
     *            Block of data to write.
     * @param offset
     *            Field in data where we should begin.
     * @param length
     *            Length to write.
     * @param isVisible
     *            Whether this write is subject to the throttle.
     * @exception Exception
     *                The I/O error of a queued write, or of a direct write.
     */
    public void write(OutputStream os, byte[] theData, int offset, int length,
            boolean isVisible) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            Toolbox.reportException("WARNING: Socket write on event thread");
        }

        if (this.throttled && isVisible) {

            WriteRequest req = new WriteRequest(os, theData, offset, length);

            this.enqueue(req);

            // Pass on an I/O error of the queued write.

            if (req.error != null) {
                throw req.error;
            }
        }

        // Not throttled: write directly.

        else {
            os.write(theData, offset, length);
        }
    }

    // ////////////////////////////////////////////////////////////////////////

    /**
     * Work through the queue in turn, writing one slice of each request and
     * pausing after each slice to keep to the byte rate.
     */
    @Override
    public synchronized void run() {
        int nextIndex = 0;

        while (true) {
            // Wait while there is no work to be done.

            if (this.queue.size() == 0) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
                continue;
            }

            // Take the queued requests in turn.

            if (nextIndex >= this.queue.size()) {
                nextIndex = 0;
            }
            WriteRequest req = this.queue.get(nextIndex++);

            try {

                long startTime = System.currentTimeMillis();
                int writeSize = Math.min(this.bytesPerSecond, req.remaining);
                req.os.write(req.data, req.offset, writeSize);

                req.offset += writeSize;
                req.remaining -= writeSize;

                /*
                 * Pause for the time this slice takes at the configured rate,
                 * less the latency allowance and the time the write took.
                 */

                long napTime = Math.max(1000 * writeSize / this.bytesPerSecond
                        - LATENCY_ALLOWANCE_MS, 0);
                long delta = napTime - (System.currentTimeMillis() - startTime);

                while (true) {
                    if (delta > MIN_SLEEP_MS) {
                        if (this.throttled) {
                            try {
                                this.wait(delta);
                            } catch (InterruptedException e) {
                            }
                        }
                        delta = napTime + startTime - System.currentTimeMillis();
                    } else break;
                }

                if (req.remaining == 0) {
                    req.done = true;
                }
            } catch (IOException e) {
                req.error = e;
                req.done = true;
            } catch (Throwable e) {
                e.printStackTrace();
                req.error = new IOException(e);
                req.done = true;
            } finally {

                // If the write is finished, either by error or completely
                // through the buffer, de-list it.

                if (req.done) {
                    nextIndex--;
                    this.queue.remove(req);

                    // Also tell those waiting in the 'enqueue' for their
                    // write to complete that their write is over!

                    this.notifyAll();
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////

    /**
     * Queue entry for a write request; it carries its progress across the
     * slices in which it is written.
     */
    private class WriteRequest {
        /**
         * Target for this write buffer.
         */
        private OutputStream os;

        /**
         * The data itself.
         */
        private byte[] data;

        /**
         * Offset of the next byte to write.
         */
        private int offset;

        /**
         * How much of the buffer is still NOT written.
         */
        private int remaining;

        /**
         * Set to true when the write has completed and may be returned.
         */
        private boolean done = false;

        /**
         * If non-null, the I/O error encountered by the write.
         */
        private IOException error = null;

        /**
         * Construct a request.
         *
         * @param os
         *            The output stream.
         * @param data
         *            The data.
         * @param offset
         *            Where to start in the data.
         * @param length
         *            The length of data to write.
         */
        public WriteRequest(OutputStream os, byte[] data, int offset,
                int length) {
            this.os = os;
            this.data = data;
            this.offset = offset;
            this.remaining = length;
        }
    }
}
