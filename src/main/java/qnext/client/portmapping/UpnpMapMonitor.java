package qnext.client.portmapping;

import com.zalrelix.portmap.PortMapper;
import com.zalrelix.portmap.PortMapping;
import com.zalrelix.portmap.UPnPManager;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A Thread that removes UPnP port mappings carrying this program's
 * mapping description once they have stopped responding.
 */
public class UpnpMapMonitor extends Thread {
    /**
     * A pass waits this long after each port, so the 31 ports from 5235 to 5265 take at least 31 ×
     * 120 s, about 62 minutes, before the thread ends.
     */
    private static final int scanIntervalMs = 120000;
    private static final int settleDelayMs = 30000;
    private PortMapper portMapper = UPnPManager.getInstance().getPortMapper();
    private UpnpManager manager;
    private boolean stopRequested = false;

    /**
     * Creates a new instance of the monitor.
     * @param manager parent interface to the PortMapper manager
     * @param tg thread group in which to create the thread
     */
    public UpnpMapMonitor(UpnpManager manager, ThreadGroup tg) {
        super(tg, "UPnP Map Monitor");

        // Daemon, so an unfinished scan never keeps the JVM alive.
        this.setDaemon(true);
        this.manager = manager;
    }

    /**
     * Requests the monitor to stop, waking it if it is waiting.
     */
    public void requestStop() {
        synchronized (this) {
            stopRequested = true;
            // exit immediately if sleeping
            // or inside a retry timeout
            notifyAll();
        }
    }

    /**
     * Removes the TCP and UDP mappings for the given port if they belong to
     * this program and the mapped host does not answer.
     *
     * @param port the TCP port to check
     */
    private void checkPort(int port) {

        try {
            // Check if it exists
            PortMapping firstMapping = portMapper.findPortMapping(port, true);

            if (firstMapping == null)
                return;

            // Only mappings whose description contains this program's description are touched; any
            // other mapping is left alone.
            if (firstMapping.getDescription().indexOf(UpnpManager.MAPPING_DESCRIPTION) < 0)
                return;
            // Sleep
            synchronized (this) {
                try {
                    // Waiting on this monitor lets requestStop's notifyAll cut the delay short.
                    wait(settleDelayMs);
                } catch (InterruptedException e) {
                }
            }

            if (stopRequested)
                return;

            // Check again
            PortMapping mapping = portMapper.findPortMapping(port, true);

            // Skip if the mapping is gone or now points to another host
            if (mapping == null || !mapping.getHost().equals(firstMapping.getHost()))
                return;

            // Now, check for a valid response, if there is one, return
            try {
                InetSocketAddress addr = new InetSocketAddress(firstMapping.getHost(), port);
                Socket s2 = new Socket();
                // Any completed connect counts as a response and keeps both mappings.
                s2.connect(addr, settleDelayMs);
                s2.close();
                return;
            } catch (Exception e) {
            }

            manager.log("UPnP Monitor - removing unresponsive mapping: TCP port= " + port + ", host=" + firstMapping.getHost());
            portMapper.removePortMapping(port, true);
            manager.log("UPnP Monitor - removing unresponsive mapping: UDP port= " + port + ", host=" + firstMapping.getHost());
            // The UDP mapping sits at the TCP port plus the offset, e.g. 5235 + 31 = 5266.
            portMapper.removePortMapping(port + UpnpManager.UDP_PORT_OFFSET, false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void run() {
        manager.log("UPnP Monitor starting");
        int port = UpnpManager.PORT_RANGE_START;

        // Check all ports for failure
        while (port <= UpnpManager.PORT_RANGE_END && !stopRequested) {
            checkPort(port);

            // Interruptible sleep between port checks
            synchronized (this) {
                try {
                    wait(scanIntervalMs);
                } catch (InterruptedException e) {
                }
                port++;
            }

        }

        manager.log("UPnP Monitor closed");
    }
}
