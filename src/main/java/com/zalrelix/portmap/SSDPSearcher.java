/*
 * Discovers UPnP root devices over SSDP. start joins the SSDP multicast group on usable IPv4
 * interfaces, opens a unicast socket on each, and starts listener threads plus a search thread
 * that multicasts M-SEARCH requests every 45 seconds. Each received datagram goes to handlePacket,
 * which parses the header lines. For root-device NOTIFY alive or byebye messages, or HTTP 200
 * search replies that carry a LOCATION, it calls addRootDevice or onRootDeviceLost on each
 * registered listener. The interfaces list filled by start is what sendSearch iterates, so
 * searches reach no interface before start has run. search offers an extra, rate-limited search on
 * demand.
 */
package com.zalrelix.portmap;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Sends and receives UPnP SSDP/HTTPU messages.
 */
public class SSDPSearcher {

  private static final String MULTICAST_ADDRESS = "239.255.255.250";
  private static final int SSDP_PORT = 1900;
  /**
   * Local port shared by every per-interface unicast socket and every short-lived search socket,
   * which is why those sockets enable address reuse before binding.
   */
  private static final int LOCAL_PORT = 8008;
  
  private static final String HTTP_VERSION = "1.1";
  private static final int BUFFER_SIZE = 8192;
  protected static final String NEWLINE = "\r\n";
  
  /**
   * Number of read failures that listen tolerates before giving up; the limit applies only while
   * no packet has yet been read on that socket.
   */
  private static final int MAX_FAILURES = 80;
  private static final int SEARCH_REPEAT_MS = 45 * 1000;
  private static final int MULTICAST_TTL = 4;
  /**
   * Minimum gap between searches requested through search; the periodic loop is not held to it.
   */
  private static final int MIN_SEARCH_INTERVAL_MS = 8 * 1000;

  private final List<DeviceDiscoveryListener> listeners = Collections.synchronizedList(new ArrayList());
  /**
   * Only the address part is used: joinGroup takes it as the group, and sendSearch pairs its
   * address with SSDP_PORT.
   */
  private InetSocketAddress ssdpAddress;
  /**
   * Interfaces that finished setup in start, each held at most once; sendSearch reads it under its
   * lock.
   */
  private final List<NetworkInterface> interfaces = Collections.synchronizedList(new ArrayList());
  /**
   * Time of the last search sent through search; it starts at 0, so the first call always passes
   * the interval check.
   */
  private long lastSearchTime = 0;
  
  /**
   * @see UPnPManager
   */
  protected SSDPSearcher() {
    try {
      // The port 0 is never used for sending; a resolution failure is swallowed and leaves
      // ssdpAddress null.
      ssdpAddress = new InetSocketAddress(InetAddress.getByName(MULTICAST_ADDRESS), 0);
    }
    catch (Throwable t) {
    }
  }

  /**
   * Must be called to initialize the SSDP communications.
   */
  protected void start() {
    UPnPManager.getLogger().println("SSDP - Initializing...");
    
    try {
      // Look for all available IPv4 interfaces and join multicast group
      Enumeration niEnum = NetworkInterface.getNetworkInterfaces();
      
      // For each network interface
      while (niEnum.hasMoreElements()) {
        final NetworkInterface ni = (NetworkInterface)niEnum.nextElement();
        Enumeration addressEnum = ni.getInetAddresses();
        
        // For each address
        while (addressEnum.hasMoreElements()) {
          final InetAddress address = (InetAddress)addressEnum.nextElement();
          
          // Skip IPv6 and loopback addresses
          if (address.isLoopbackAddress()) {
            UPnPManager.getLogger().println("SSDP - Loopback ignored\n\tinterface: " + ni.getDisplayName() + "\n\t" + "address: " + address);
            continue;
          }
          if (address instanceof Inet6Address) {
            UPnPManager.getLogger().println("SSDP - IPv6 ignored\n\tinterface: " + ni.getDisplayName() + "\n\t" + "address: " + address);
            continue;
          }
          
          // Join multicast group once per interface
          if (interfaces.contains(ni)) {
            continue;
          }
          
          try {
            UPnPManager.getLogger().println( "SSDP - Joining group\n\tinterface: " + ni.getDisplayName() + "\n\t" + "group address: " + ssdpAddress + "\n\t" + "address: " + address );
            
            // Configure socket for multicasting
            final MulticastSocket multicastSocket = new MulticastSocket(SSDP_PORT);
            multicastSocket.setReuseAddress(true);
            multicastSocket.setTimeToLive(MULTICAST_TTL);
            multicastSocket.setNetworkInterface(ni);
            multicastSocket.setLoopbackMode(true);
            multicastSocket.joinGroup(ssdpAddress, ni);

            // Make sure we leave the multicast group on shutdown
            Toolbox.addFinalTask(new BackgroundTask(UPnPManager.threadGroup, "SSDP Shutdown: " + ni.getDisplayName(), false) {
              public void performTask() {
                  try {
                    multicastSocket.leaveGroup(ssdpAddress, ni);
                }
                catch (Throwable t) {
                }
              }
            });
            
            // Start a thread to listen for multicast messages on this interface
            new BackgroundTask(UPnPManager.threadGroup, "SSDP - Multicast listener", true) {
              public void performTask() {
                listen(address, multicastSocket);
              }
            }.start();
            
            // Create a socket for control and listen for messages from devices to this interface
            DatagramSocket unicastSocket = new DatagramSocket(null);
            unicastSocket.setReuseAddress(true);
            unicastSocket.bind(new InetSocketAddress(address, LOCAL_PORT));
            
            // Start a thread to listen for control messages on this interface
            new BackgroundTask(UPnPManager.threadGroup, "SSDP - Control listener", true) {
              public void performTask() {
                listen(address, unicastSocket);
              }
            }.start();
          }
          catch (Throwable t) {
            // On any setup failure the interface is not recorded, so a later address on the same
            // interface gets another attempt.
            continue;
          }
          // Recorded only after both sockets and both listeners have started; this stops further
          // setup on this interface and makes sendSearch use it.
          interfaces.add(ni);
        }
      }
      
      // Start search thread
      new BackgroundTask(UPnPManager.threadGroup, "SSDP - Search", true) {
        public void performTask() {
          // Listeners are notified with code 3 before the first search is sent.
          UPnPManager.getInstance().notifyListeners(3);
          searchLoop();
        }
      }.start();
    }
    catch (Throwable t) {
    }
  }
  
  private void sendSearch() {
    String ssdpSearchMessage =
      "M-SEARCH * HTTP/" + HTTP_VERSION + NEWLINE +
      "ST: " + "upnp:rootdevice" + NEWLINE +
      "MX: 3" + NEWLINE +
      "MAN: \"ssdp:discover\"" + NEWLINE +
      "HOST: " + MULTICAST_ADDRESS + ":" + SSDP_PORT + NEWLINE +
      NEWLINE;
    byte[] mSearchBytes = ssdpSearchMessage.getBytes();
    
    // Send search message on each multicast interface
    synchronized (interfaces)
    {
      // Each interface gets a fresh socket bound to LOCAL_PORT on the wildcard address and pinned
      // to that interface, so the multicast request leaves through it.
      for (int i=0; i<interfaces.size(); i++) {
        NetworkInterface ni = interfaces.get(i);
        MulticastSocket multicastSocket = null;
        
        try {
          multicastSocket = new MulticastSocket(null);
          multicastSocket.setReuseAddress(true);
          multicastSocket.setTimeToLive(MULTICAST_TTL);
          multicastSocket.bind(new InetSocketAddress(LOCAL_PORT));
          multicastSocket.setNetworkInterface(ni);
          multicastSocket.send(new DatagramPacket(mSearchBytes, mSearchBytes.length, ssdpAddress.getAddress(), SSDP_PORT));
          multicastSocket.close();
          // Code 2 is sent once per interface on which the search went out; a failure on one
          // interface skips the notice and moves on to the next.
          UPnPManager.getInstance().notifyListeners(2);
        }
        catch (Throwable t) {
        }
        finally {
          // Closes the socket when setup or send failed; after a successful send it was already
          // closed above.
          if (multicastSocket != null) {
            multicastSocket.close();
          }
        }
      }
    }
  }
  
  protected void search() {
    long now = System.currentTimeMillis();
    
    // Ignore search requests made too frequently
    if (now - lastSearchTime < MIN_SEARCH_INTERVAL_MS) {
      // E.g. with the last search at 10,000 ms, a call at 15,000 ms (gap 5,000) is ignored, and
      // one at 18,000 ms (gap 8,000) sends.
      return;
    }
    // Updated only when a search is actually sent, so a burst of calls yields at most one search
    // per 8 seconds.
    lastSearchTime = now;
    
    // Send request
    sendSearch();
  }
  
  private void searchLoop() {
    // Send initial search and then every SEARCH_REPEAT_MS milliseconds
    while (true) {
      try {
        // Sends on every pass without touching lastSearchTime; an interrupt during the sleep is
        // swallowed, and the loop goes straight on to the next search.
        sendSearch();
        Thread.sleep(SEARCH_REPEAT_MS);
      }
      catch (Throwable t) {
      }
    }
  }
  
  private void handlePacket(InetAddress listeningAddress, DatagramPacket packet) {
    // Get string version of response
    String response = new String(packet.getData(), 0, packet.getLength());
    
    // Ignore our search request reflected back to us
    if (response.startsWith("M-SEARCH")) {
      return;
    }
    
    // Convert header to a list of lines
    List lines = new ArrayList();
    // StringTokenizer treats CR and LF as separate delimiters, so both CRLF and bare LF split
    // lines, and empty lines are dropped.
    StringTokenizer st = new StringTokenizer(response, NEWLINE);
    while (st.hasMoreTokens()) {
      String nextLine = st.nextToken().trim();
      if (nextLine.length() > 0) {
        lines.add(nextLine);
      }
    }
    // A packet with no non-blank lines is ignored.
    if (lines.size() == 0) {
      return;
    }
    
    // Get response status
    String command = (String)lines.get(0);

    // Capture target attributes
    URL location = null;
    String nt = null;
    String nts = null;
    for (int i=1; i<lines.size(); i++) {
      String nextLine = (String)lines.get(i);
      int pos = nextLine.indexOf(":");
      if (pos == -1) {
        continue;
      }
      String key = nextLine.substring(0, pos).trim();
      String value = nextLine.substring(pos+1).trim();
      // Keys match case-insensitively; an unparsable LOCATION leaves the previous value, and for
      // repeated keys the last usable value wins.
      if (key.equalsIgnoreCase("LOCATION")) {
        try {
          location = new URL(value);
        }
        catch (MalformedURLException e) {
        }
      }
      else if (key.equalsIgnoreCase("NT")) {
        nt = value;
      }
      else if (key.equalsIgnoreCase("NTS")) {
        nts = value;
      }
    }

    // Check for notification
    if (command.startsWith("NOTIFY")) {
      // Ignore if not notification for root device or target location unknown
      if (location == null || nt == null || nts == null || nt.indexOf("upnp:rootdevice") == -1) {
        return;
      }
      // NTS is matched by substring, so ssdp:alive reports the device and ssdp:byebye reports its
      // loss; any other NTS is ignored.
      if (nts.indexOf("alive") != -1) {
        notifyDeviceFound(listeningAddress, location);
      }
      else if (nts.indexOf("byebye") != -1) {
        notifyByeBye(listeningAddress, location);
      }
    }
    
    // Check for device response
    else if (command.startsWith("HTTP") && (command.indexOf("200") != -1)) {
      // Can't do much without device location
      if (location == null) {
        return;
      }
      // A search reply whose status line contains 200 anywhere, e.g. HTTP/1.1 200 OK, counts as a
      // found device.
      notifyDeviceFound(listeningAddress, location);
    }
    
    // Bad format response
    else {
      // Lines that are neither NOTIFY nor an HTTP status with 200, such as HTTP/1.1 404 Not Found,
      // are only logged.
      UPnPManager.getLogger().println("ERROR: SSDP - Unknown header: " + command);
    }
  }
  
  private void listen(InetAddress listeningAddress, DatagramSocket socket) {
    boolean dataRead = false;
    long failures = 0;
    int port = socket.getLocalPort();
    
    // Read data forever
    while (true) {
      try {
        // A datagram longer than BUFFER_SIZE is cut to 8192 bytes by receive, and handlePacket
        // sees only that part.
        byte[] receiveData = new byte[BUFFER_SIZE];
        DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
        socket.receive(packet);
        // Once any packet has been received on this socket, failures no longer end the loop.
        dataRead = true;
        
        // Handle received packet
        handlePacket(listeningAddress, packet);
      }
      catch (Throwable t) {
        UPnPManager.getLogger().println("WARNING: SSDP - Failure reading data on port " + port);
        
        // Give up after repeated failures
        failures++;
        // Failures count exceptions from handlePacket as well as from receive; e.g. with no packet
        // ever read, the 81st failure ends this thread, but after one successful read failures are
        // only logged.
        if (failures > MAX_FAILURES && !dataRead) {
          UPnPManager.getLogger().println("ERROR: SSDP - Repeated failures reading data on port " + port);
          return;
        }
      }
    }
  }
  
  
  private void notifyDeviceFound(InetAddress address, URL location) {
    // Listener callbacks run on the listening thread while the list lock is held, so addListener
    // and removeListener called from other threads wait until notification finishes.
    synchronized (listeners) {
      for (int i=0; i<listeners.size(); i++) {
        listeners.get(i).addRootDevice(address, location);
      }
    }
  }

  private void notifyByeBye(InetAddress address, URL location) {
    synchronized (listeners) {
      for (int i=0; i<listeners.size(); i++) {
        listeners.get(i).onRootDeviceLost(address, location);
      }
    }
  }

  protected void addListener(DeviceDiscoveryListener listener) {
    listeners.add(listener);
  }
  
  protected void removeListener(DeviceDiscoveryListener listener) {
    listeners.remove(listener);
  }
}
