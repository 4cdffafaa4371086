package qnext.client.portmapping;

import com.zalrelix.portmap.PortMapper;
import com.zalrelix.portmap.PortMapping;
import com.zalrelix.portmap.StatusListener;
import com.zalrelix.portmap.UPnPManager;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Logger;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.Toolbox;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import qnext.client.Qnext;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;

public final class UpnpManager
implements Logger.LoggerListener, StatusListener {
	
	public static final String MAPPING_DESCRIPTION = "NetPeer";
	private static final int RELEASE_TIMEOUT_MS = 10000;
	private static final int MAX_QUERY_ATTEMPTS = 16;
	
	public static final int STATE_NONE = 0;
	public static final int STATE_ROOT_SEARCH = 1;
	public static final int STATE_DEVICE_FOUND = 2;
	public static final int STATE_PORT_ACQUIRED = 3;
	public static final int STATE_PORTS_SELECTED = 4;
	public static final int STATE_RELEASED = 5;
	
	private static final int ROOT_TIMEOUT_MS = 9000;
	
	public static final int PORT_RANGE_START = 5235;
	public static final int PORT_RANGE_END = 5265;
	
	/**
	 * 5265 - 5235 + 1 = 31, so UDP ports follow the TCP range directly: 5235 maps to 5266, 5265 to
	 * 5296.
	 */
	protected static final int UDP_PORT_OFFSET = PORT_RANGE_END - PORT_RANGE_START + 1;
	private long startTimeMillis = 0;

	public static final int STATE_SSDP_SENT = 1;
	public static final int STATE_ROOT_FOUND = 2;
	public static final int STATE_PORT_MAPPED = 3;

	private final List<OwnedPort> ownedPorts = Collections.synchronizedList(new ArrayList<OwnedPort>());
	private PortMapper portMapper;
	private QnextServerCore app;

	private String localAddress = "127.0.0.1";

	private int state = UpnpManager.STATE_NONE;
	private int tcpPort = PORT_RANGE_START;
	private int udpPort = PORT_RANGE_START+2;
	private UpnpMapMonitor monitor = null;
	private boolean portQueryFailed = false;

	private boolean releaseComplete = false;
	private boolean usingUpnp = false;

	private volatile ProxyRequirementTester portAcquirer = null;

	private Logger logger;
	
	private int completedStages = 0;
	public UpnpManager(QnextServerCore app) {
		this.app = app;
		UPnPManager.getInstance();
		logger=UPnPManager.getLogger();
		UPnPManager.getLogger().setListener(this);
		try {
			// If the lookup fails, the loopback default stays in place.
			localAddress = QnextServerCore.networkHosts.localHost().getHostAddress();
		} catch (Throwable t) {
		}
		startDiscovery();
	}

	public void startDiscovery() {
		app.qnextApp.setSplashConnect(Qnext.getString("splash.connect.reading"));
		ProxySettings.getInstance().loadSettings(app);
		if (ProxySettings.getInstance().isConfigured())
			return;
			
		// Discovery runs once; startTimeMillis is also the base for the root timeout in
		// awaitState.
		if (startTimeMillis != 0) {
			return;
		}
		startTimeMillis = System.currentTimeMillis();

		tcpPort = ProxySettings.getInstance().getTcp();
		udpPort = ProxySettings.getInstance().getUdp();
		
		// Utilize the monitor setting to automatically select port 443
		// if it is available
		// port 80 must also be available
		if (ProxySettings.getInstance().getUpnp() == 0) {
			// 443 is chosen only when both 443 and 80 can be bound.
			if (ProxySettings.getInstance().isMonitor() && canBindPort(443) && canBindPort(80)) {
				tcpPort = 443;
			}

			setState(UpnpManager.STATE_PORTS_SELECTED);
		} else {
			usingUpnp = true;

			app.qnextApp.setSplashConnect(Qnext.getString("splash.connect.querying"));

			// start upnp
			UPnPManager.getInstance().addStatusListener(this); //registers a listener
			UPnPManager.getInstance().start();
			portMapper = UPnPManager.getInstance().getPortMapper();
		}
	}

	protected void log(String s) {
		if (logger!=null)
			logger.println(s);
	}

	/**
	 * Restart the port acquirer, waiting for the previous one to finish first.
	 */
	public synchronized void restartAcquirer() {
		// Does nothing if startAcquirer has never run.
		if (portAcquirer != null) {
			// Wait for the previous one to terminate
			portAcquirer.awaitResult();

			portAcquirer = new ProxyRequirementTester(app, tcpPort, false);
			portAcquirer.start();
		}
	}

	/**
	 * Start the port acquirer if it has not been started yet.
	 */
	public synchronized void startAcquirer() {
		if (portAcquirer == null) {
			portAcquirer = new ProxyRequirementTester(app, tcpPort, false);
			portAcquirer.start();
		}
	}

	public void completeStage(int stage) {
		completedStages |= stage;
		// Runs only when the mask is exactly 0x01 | 0x02; portAcquirer must already exist by then.
		if (completedStages==0x03) {
			portAcquirer.awaitResult();
			app.verifyStartup();
		}
	}
	
	public int getMaxPortMappings() {
		return ProxySettings.getInstance().getOutgoing();
	}
	public boolean waitForAcquirer() {
		// Polls every 100 ms with no limit until startAcquirer has run.
		while (portAcquirer == null) {
			try {
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ex) {
				// Just wait
			}
		} 

		return portAcquirer.awaitResult();
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	// Get the key for the managed ports - used for
	// port key lookup.
	public String getLoopbackKey() {
		return "127.0.0.1-" + getTcpPort();
	}

	public static String getDefaultLoopbackKey() {
		return "127.0.0.1-" + PORT_RANGE_START;
	}

	
	/**
	 * State only moves forward; lower values are ignored.
	 */
	private void setState(int t) {
		if (t > state) {
			state = t;
			
		}
	}

	public int getState() {
		return state;
	}

	public void onStopped() {
	}

	/**
	 * Forwards the UPnP log output, stripping a trailing line feed.
	 */
	public void logUpdated() {
		String s = UPnPManager.getLogger().getData();
		if (s.endsWith("\n"))
			s = s.substring(0, s.length() - 1);
		DebugLoggers.getLogger(LogCategory.UPNP).log(Level.INFO, s);
	}

	private OwnedPort findOwnedPort(int port, boolean tcp) {
		synchronized (ownedPorts) {
			for (int i = 0; i < ownedPorts.size(); ++i) {

				// Only addOwnedPort adds entries, and it adds OwnedPort instances.
				OwnedPort owned = ownedPorts.get(i);

				if (owned.getPort() == port && owned.isTcp() == tcp) {
					return owned;
				}
			}
		}

		return null;
	}

	private void addOwnedPort(OwnedPort port) {
		// Port and protocol together form the key; a duplicate is dropped.
		if (findOwnedPort(port.getPort(), port.isTcp()) == null) {
			ownedPorts.add(port);

			log("UPnP added owned port: " + port);
		}
	}

	private void removeOwnedPort(int portVal, boolean tcp) {
		OwnedPort owned = findOwnedPort(portVal, tcp);

		// owned is null for an unknown port, and then nothing is removed.
		if (ownedPorts.contains(owned)) {
			ownedPorts.remove(owned);
			portMapper.removePortMapping(owned.getPort(), owned.isTcp());

			log("UPnP removed owned port: " + owned);
		}
	}

	private void releaseAllPorts() {
		BackgroundTask t = new BackgroundTask("UPnP - Port Release",
				true) {
			public void performTask() {

				synchronized (ownedPorts) {
					// Each call removes entry 0, so the loop ends once the list is empty.
					while (ownedPorts.size() > 0) {
						OwnedPort owned = ownedPorts.get(0);

						removeOwnedPort(owned.getPort(), owned.isTcp());
					}
				}
				releaseComplete = true;
			}
		};

		t.start();
	}

	public synchronized void shutdown() {
		// Waiters are still woken when there is nothing to release.
		if (state == STATE_RELEASED || !usingUpnp) {
			notifyAll();
			return;
		}

		if (monitor != null) {
			monitor.requestStop();
			monitor = null;
		}

		releaseAllPorts();

		// Wait with a timeout for the release and time how long it takes
		long t = System.currentTimeMillis();
		// wait releases this lock while the background task works; after RELEASE_TIMEOUT_MS (10 s)
		// it gives up and marks the state released anyway.
		while (!releaseComplete) {
			try {
				wait(100);
			} catch (InterruptedException ex) {
			}
			if ((System.currentTimeMillis() - t) > RELEASE_TIMEOUT_MS)
				break;
		}

		log("UPnP port release: " + (System.currentTimeMillis() - t)
				+ " ms - complete: " + releaseComplete);

		setState(STATE_RELEASED);
		notifyAll();
	}

	/**
	 * Poll the current state, blocking until the desired state has
	 * been reached or until it has been determined that the desired
	 * state never will be
	 */
	public void awaitState(int desiredState) {
		try {
			while (getState() < desiredState && usingUpnp) {
				// The timeout applies only before a root is found: 9000 ms after startDiscovery,
				// PORTS_SELECTED is forced so callers stop waiting, on the configured ports.
				if (getState() < UpnpManager.STATE_ROOT_FOUND) {
					if (System.currentTimeMillis() - startTimeMillis > ROOT_TIMEOUT_MS) {
						// Give up on the process
						log("UPnP root not found within "+ROOT_TIMEOUT_MS+"ms");
						setState(UpnpManager.STATE_PORTS_SELECTED);

						break;
					}
				}

				try {
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ex) {
					// Just re-iterate
				}
			}
		} catch (Throwable t) {
			// just stop waiting
		}
		
		// The UDP port is handed over even when the wait gave up.
		if (desiredState == UpnpManager.STATE_PORTS_SELECTED) {
			app.udpSocketManager.setPort(udpPort);

			log("TCP Port Selected: " + tcpPort);
			log("UDP Port Selected: " + udpPort);
		}
	}

	/**
	 * Start the monitor, which removes mappings with this program's
	 * description that no longer respond.
	 */
	private void startMonitor() {
		monitor = new UpnpMapMonitor(this, app.utilityThreads);
		monitor.start();
	}

	public boolean canBindPort(int port) {
		try {
			// Ports up to 1024 need raised privileges; finally restores them even if the bind
			// fails.
			if (port <= 1024) {
				app.nativeLink.increasePrivs();
			}

			// Binding and closing at once only checks whether the port is free.
			new ServerSocket(port).close();
		} catch (Throwable t) {
			return false;
		} finally {
			if (port <= 1024) {
				app.nativeLink.restorePrivs();
			}
		}

		return true;
	}

	/**
	 * Acquire the desired port. The mapping is added if it does not exist.
	 * If mapMonitor is set and the mapping belongs to another host that does
	 * not answer, that mapping is removed and the port is acquired again.
	 * 
	 * @param port
	 *            the port
	 * @param tcp
	 *            tcp (or udp if false)
	 * @param mapMonitor
	 *            whether a mapping held by another host may be replaced
	 * 
	 * @return true if port was acquired
	 */
	private boolean acquirePort(int port, boolean tcp, boolean mapMonitor) {
		// Check if we've been here before
		if (portQueryFailed)
			return false;

		int portQueryFailCount = 0;
		boolean mustAddFirst = true;
		PortMapping portMap;
		OwnedPort owned = new OwnedPort(port, tcp);

		// The mapping is added at most once per pass; after removing a
		// mapping held by another host it is added again.
		while (true) {
			log("Attempting to query port: " + owned);

			portMap = portMapper.findPortMapping(port, tcp);
			log("Port query returned: " + portMap);

			String temp = Toolbox.replaceAll(Qnext.getString("splash.connect.acquire"),
					"%1", Integer.toString(port));

			temp = Toolbox.replaceAll(temp, "%2",
					Qnext.getString(tcp ? "splash.connect.tcp"
							: "splash.connect.udp"));

			app.qnextApp.setSplashConnect(temp);

			if (portMap == null) {
				if (mustAddFirst) {
					log("Adding mapping for port: " + port);
					portMapper
					.addPortMapping(port, tcp, true, MAPPING_DESCRIPTION);
					mustAddFirst = false;
				}

				portMap = portMapper.findPortMapping(port, tcp);
			}

			if (portMap != null) {
				// If it is owned by a different remote address, check if
				// that address responds
				if (!portMap.getHost().equals(localAddress)) {
					// Without mapMonitor, a mapping held by another host is never replaced.
					if (!mapMonitor) {
						return false;
					}

					// If the other host answers, leave its mapping alone;
					// otherwise delete it and acquire again
					if (tcp) {
						try {
							InetSocketAddress addr = new InetSocketAddress(
									portMap.getHost(), port);
							Socket s2 = new Socket();
							s2.setSoTimeout(4000);
							s2.connect(addr, 4000);
							s2.close();

							return false;
						} catch (Exception e) {
							// no answer
						}
					}

					log("UPnP Port - removing unresponsive mapping, host="
							+ portMap.getHost());
					portMapper.removePortMapping(port, true);
					mustAddFirst = true;
					// Cleared so a second pass cannot remove again; a foreign mapping seen again
					// returns false, which bounds the loop.
					mapMonitor = false;

					continue;
				} else {
					// Now, if it's TCP, make sure the local port can be bound
					if (tcp && !canBindPort(port)) {
						// The local port is busy, so the mapping is dropped.
						portMapper.removePortMapping(port, true);

						return false;
					}
				}

				log("UPnP port acquired: " + owned);
				setState(STATE_PORT_MAPPED);
				addOwnedPort(owned);

				return true;
			} else {
				// 16 empty lookups with 15 waits of 250 ms give up after about 3.75 s.
				if (++portQueryFailCount == MAX_QUERY_ATTEMPTS) {
					portQueryFailed = true;
					Toolbox.reportException("UPnP failure in getReportedPortMapping() during acquirePort: TCP port= "
							+ port);
					setState(UpnpManager.STATE_PORTS_SELECTED);

					return false;
				} else {
					// Try again
					log("UPnP failure in getReportedPortMapping() during acquirePort: "
							+ portQueryFailCount + " of " + MAX_QUERY_ATTEMPTS);

					try {
						// wait needs this monitor held, which managePorts provides by being
						// synchronized.
						wait(250);
					} catch (InterruptedException ex) { // Just try again
					}
				}
			}
		}
	}

	/**
	 * Acquires the first port in the acceptable range.
	 */
	private boolean acquirePortInRange(boolean tcp) {
		// Now, try and acquire any port within the desired range
		for (int j = PORT_RANGE_START; j <= PORT_RANGE_END && !portQueryFailed; ++j)
			if (acquirePort(tcp ? j : j + UDP_PORT_OFFSET, tcp, false)) {
				if (tcp)
					tcpPort = j;
				else
					udpPort = j + UDP_PORT_OFFSET;
				return true;
			}

		return false;
	}

	/**
	 * Acquire or confirm we own the desired ports.
	 *
	 */
	private synchronized void managePorts() {
		boolean tcpAcquired = false;

		// With the monitor setting on, try 443 first
		if (ProxySettings.getInstance().isMonitor()) {
			tcpAcquired = acquirePort(443, true, true);

			if (tcpAcquired) {
				// 443 is only kept if 80 can be acquired as well
				tcpAcquired = acquirePort(80, true, true);

				if (!tcpAcquired) {
					// 443 is kept only together with 80.
					removeOwnedPort(443, true);
				} else {
					tcpPort = 443;
				}
			}
		}

		if (ProxySettings.getInstance().getUpnp() == 1
				|| ProxySettings.getInstance().getUpnp() == 2) {
			if (!tcpAcquired) {
				// Acquire the configured port without checking who owns it;
				// the monitor is not started in this case
				if (ProxySettings.getInstance().getUpnp() == 2) {
					// Derive the port from the last byte of the local address
					try {
						String s = QnextServerCore.networkHosts.localHost().getHostAddress();
						int[] ints = NetworkHosts.ipStringToInts(s);
						// A local address ending in .20 gives TCP 5255 and UDP 5511; the result
						// can lie beyond PORT_RANGE_END.
						tcpPort = PORT_RANGE_START + ints[3];
						udpPort = tcpPort + 256;
					} catch (Exception x) {
						//just assume the default port
					}
				}
				// A mapping held by another host makes this fail.
				acquirePort(getTcpPort(), true, false);
			}

			acquirePort(getUdpPort(), false, false);
		} else {
			// Now, only acquire TCP if 443 was not acquired.
			if (!tcpAcquired) {
				acquirePortInRange(true);
			}

			acquirePortInRange(false);

			// Start the monitor AFTER both ports have been acquired (or an error state has been entered)
			startMonitor();

		}
		
		setState(UpnpManager.STATE_PORTS_SELECTED);

		// After failed queries, the ports acquired so far are released.
		if (portQueryFailed)
			shutdown();
	}

	private void onRootFound() {
		// Only the first root report starts managePorts; the state has advanced before later ones
		// arrive.
		if (state <= UpnpManager.STATE_ROOT_SEARCH) {
			setState(UpnpManager.STATE_DEVICE_FOUND);
			app.qnextApp.setSplashConnect(Qnext.getString("splash.connect.found"));
			log("UPnP initialization latched in "
					+ (System.currentTimeMillis() - startTimeMillis) + " ms");

			// Runs in the background so that the status callback returns at once.
			BackgroundTask t = new BackgroundTask("UPnP - Manage Ports", true) {
				public void performTask() {
					managePorts();
				}
			};

			t.start();
		}
	}

	public void onStatusChanged(int newStatus) {
		switch (newStatus) {
		case StatusListener.STATUS_ROOT_ADDED:
			onRootFound();

			break;
		// Records the SSDP search only if no later state has been reached.
		case 2:
			if (getState() < UpnpManager.STATE_ROOT_SEARCH) {
				log("UPnP SSDP broadcast in "
						+ (System.currentTimeMillis() - startTimeMillis) + " ms");
				setState(UpnpManager.STATE_ROOT_SEARCH);
			}
			break;
		default:
			// Ignored
		}
	}

}
