/*
 * Binds one zone service to a client object and the peer thread that carries it. requestService
 * finds the zone owner's node. If a client exists but ClientServices.isReady reports false, it
 * finishes at once through connectCallback with no request. Otherwise it marks the state as
 * registering and asks the server for a client connection, with this object as the callback.
 * connectCallback names and feeds the thread, initializes the client with a ClientAPI, attaches
 * the panel and marks the state connected. disconnect releases and aborts on the UI thread.
 */
package qnext.client.zone;

import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.util.logging.Level;

import javax.swing.JPanel;

import qnext.client.PeerConstants;
import qnext.client.implement.PeerClient;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ServiceInstance;
import qnext.services.support.ClientServices;
import qnext.services.support.ExtensionMenuLoader;
import qnext.services.api.ClientAPI;

public final class ZoneServiceConnector implements PeerRequest.RequestCallback {
	/*
	 * FIELDS
	 */
	//service state definitions
	protected static final int STATE_IDLE = 0;
	/**
	 * The state moves from idle to registering in requestService and to connected in
	 * connectCallback; disconnect releases the service only in the connected state.
	 */
	protected static final int STATE_REGISTERING = 1;
	protected static final int STATE_CONNECTED = 2;
	
	private JPanel panel = null;
	private PeerClient client = null;
	private PeerZoneCollection host = null;
	private ServiceInstance service = null;
	private PeerThread thread = null;
	/**
	 * Notified through onComplete in connectCallback's finally block.
	 */
	private ZoneLoader.ServiceCallback listener = null;
	
	private int state = STATE_IDLE;
	
	/*
	 * LIFECYCLE 
	 */
	
	public ZoneServiceConnector(PeerZoneCollection host, JPanel panel, ServiceInstance service) {
		this.panel = panel;
		this.service = service;
		this.host = host;
		
		// With the "streaming" debug token, no client is created here. A later connectCallback
		// carrying a request then disconnects the zone as service not found, unless setClient has
		// been called.
		if (!host.getContext().hasDebugToken("streaming")) {
			setClient(getServer().createClient(service.getClientName()));
		} else {
			System.out.println("Client class streaming forced for: " + service.getClientName());
		}
	}
	
	/*
	 * GETTERS 
	 */

	private QnextServerCore getServer() {
		return host.getContext();
	}
	
	public ZoneClientExtension getHost() {
		return host.getZone();
	}

	public int getState() {
		return state;
	}

	public ServiceInstance getService() {
		return service;
	}

	public boolean isClientSet() {
		return (this.client != null);
	}
	
	protected JPanel getPanel() {
		return panel;
	}
	public PeerClient getClient() {
		return client;
	}

	protected PeerThread getThread() {
		return thread;
	}

	/*
	 * SETTERS
	 */
	public synchronized void setClient(PeerClient client) {
		// The field is assigned before the null check, so passing null clears it. With a client,
		// the panel's minimum size follows the client and peers are notified. Failures, Errors
		// included, are only printed, and the client stays set.
		this.client = client;
				
		if (client != null) {
			try {
				panel.setMinimumSize(ClientServices.getMinimumSize(client));
				host.notifyPeers(client, true);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Releases the client service if it is connected and closes the
	 * service's thread. Must be called on the UI thread.
	 */
	public void disconnect() {
		// Nothing happens unless a thread was stored, which only a connectCallback carrying a
		// request does. notifyPeers(false) runs whether or not the release succeeded, undoing the
		// notification from setClient.
		Skin.validateThread();
		
		if (thread != null) {
			if (client != null) {
				try {
					if (getState() == STATE_CONNECTED) {
						synchronized (this) {
							ClientServices.releaseService(client);
						}
					}
				} catch (Throwable x) {
					x.printStackTrace();
				}
				host.notifyPeers(client, false);
			}
			
			thread.abort();
		}
	}

	public void setListener(ZoneLoader.ServiceCallback listener) {
		this.listener = listener;
	}

	/*
	 * OVERRIDDEN METHODS 
	 */

	public void connectCallback(PeerRequest request, boolean connected) {
		// This early return happens before the try block, so the finally block does not run: the
		// state stays unchanged and neither the listener nor serviceInitialized is called. With no
		// incoming thread, the callback carries on normally.
		if (getHost().isShutDown()) {
			PeerThread incoming = request.getThread();
			if (incoming != null) {
				DebugLoggers.getLogger(LogCategory.ZONE).log(
						Level.INFO,
						"Zone is closing. Closing incoming service connection: " + 
						"\t" + DebugStrings.describeZoneInfo(getHost().getZoneInfo()) + 
						" \t" + DebugStrings.describeService(this));
				incoming.abort();
				return;
			}
		}
		try {
			// The request is null when requestService found the client not ready; thread then
			// keeps any earlier value and these checks are skipped.
			if (request != null) {
				// A success case falls through. The returns below still run the finally block, so
				// even a failed connection ends in the connected state with the listener notified.
				if (connected  && request.getThread() != null) {
					 
				} else {
					DebugLoggers.getLogger(LogCategory.ZONE).log(
							Level.WARNING,
							"Service connection failed: \t" + DebugStrings.describeZoneInfo(getHost()
									.getZoneInfo()) +
							" \t" + DebugStrings.describeService(this));
					getHost().disconnect(ZoneClientExtension.ERROR_SERVICE_CONNECTION_FAILED);
					return;
				}
				if (client == null) {
					DebugLoggers.getLogger(LogCategory.ZONE).log(
							Level.WARNING,
							"Service not found. Closing service connection: " + 
							"\t" + DebugStrings.describeZoneInfo(getHost().getZoneInfo()) + 
							" \t" + DebugStrings.describeService(this));
					getHost().disconnect(ZoneClientExtension.ERROR_SERVICE_NOT_FOUND);
					return;
				}
				thread = request.getThread();
			}
			
			//the parser will handle all server commands
			final ZoneServiceParser parser = new ZoneServiceParser(client, this);
			
			if (thread != null) {
				// The string table entry's placeholders are filled in order: %1 with the thread
				// uid, %2 with the zone name and %3 with the client name.
				String name = getServer().skin.findStringTableEntry("status.service.connection");
				name = Toolbox.replaceAll(name, "%1", Integer.toString(thread.getUid()));
				name = Toolbox.replaceAll(name, "%2", getHost().getZoneInfo().getName());
				name = Toolbox.replaceAll(name, "%3", client.getName());
				thread.setName(name);

				DebugLoggers.getLogger(LogCategory.ZONE).log(
						Level.INFO,
						"Service connection acquired \t" +
						DebugStrings.describeZoneInfo(getHost().getZoneInfo()) +
						" \t" + DebugStrings.describeService(this) +
						" \t" + thread);
				
				// The zone id and then the service's local id are sent as decimal strings, before
				// the thread is flagged and given the parser.
				thread.send(new PeerWrapper(PeerConstants.BCI_ZONE_TRANSFER, Integer.toString(getHost().zoneId),
						thread.outbox));
				thread.send(new PeerWrapper(PeerConstants.BCI_SERVICE_TRANSFER, Integer.toString(service.getLocalID()),
						thread.outbox));
				thread.setCService(true);
				
				// The pending count rises only when the zone's shutdown callback is registered.
				if (thread.addShutDownCallback(getHost())) {
					getHost().incrementPending();
				}

				thread.setDataParser(parser);
			}
			ClientAPI clientAPI = new ClientAPI(getHost());
			clientAPI.setParent(getHost().getZoneInfo());
			clientAPI.setServer(getServer());

			//initialize client
			try {
				// Initialization failures are only printed; binding the API and attaching the
				// panel still go ahead.
				ClientServices.initializeService(client, clientAPI);
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Error e2) {
				e2.printStackTrace();
			}

			parser.bindClientApi(clientAPI);
			try {
				// An unsupported client has its panel removed from the zone's service list, but
				// the code still goes on to attach it.
				if (!ClientServices.isSupported(client)) {
					ExtensionMenuLoader.getServiceList(host.getZone()).remove(panel);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} catch (Error e1) {
				e1.printStackTrace();
			}

			try {
				if (thread != null) {
					// The client's class loader is given to the thread before the panel is
					// attached.
					thread.setClassLoader(client.getClass().getClassLoader());
				}  //end if
				// A false result or an Exception disconnects the zone with the panel-not-attached
				// error, while an Error is only printed.
				if (!ClientServices.attachPanel(client, parser.getBroadcastNode(),
						panel, service.toDescriptor())) {
					getHost().disconnect(ZoneClientExtension.ERROR_PANEL_NOT_ATTACHED);
				} else {
					if (getHost().hasSearchCriteria()) {
						// The service is started straight away only when the zone has search
						// criteria.
						ClientServices.startService(this.client, null, false, 0);
					}
					SWOP.go(new SWOP[] { new SWOP(SWOP.OP_REVALIDATE_COMPONENT, panel, null),
							new SWOP(SWOP.OP_REPAINT_COMPONENT, panel, null) }, false);
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				getHost().disconnect(ZoneClientExtension.ERROR_PANEL_NOT_ATTACHED);
			}
			
		} finally {
			// The finally block runs on every path past the shutdown check, including the failure
			// returns and caught throwables. The state therefore becomes connected, and onComplete
			// and serviceInitialized fire once per such call.
			state = STATE_CONNECTED;
			
			if (listener != null) {
				listener.onComplete();
			}
			getHost().serviceInitialized();
		}
	}
	/*
	 * LOCAL METHODS
	 */
	public synchronized void requestService() {
		// The owner's uid selects the node whose thread carries the service.
		int nodeUid = getHost().nodeUid;
		DebugLoggers.getLogger(LogCategory.ZONE).log(Level.INFO,
				"Initialize service " + 
				"\t" + DebugStrings.describeZoneInfo(getHost().getZoneInfo()) +
				" \t" + DebugStrings.describeService(this));
		// If no node matches, or the node is not a peer client, a warning is logged and the method
		// returns with the state unchanged and no callback, so the listener never runs.
		PeerNode node = getServer().getAccountManager().getCurrentEntry()
				.getPeers().findNodeByUid(nodeUid);
		if (node == null) {
			DebugLoggers.getLogger(LogCategory.ZONE).log(Level.WARNING,
					"Initialize service failed " + 
					"\t" + DebugStrings.describeZoneInfo(getHost().getZoneInfo()) +
					" \t" + DebugStrings.describeService(this) +
					" \t" +
					"Reason: No node found");
			return;
		}
		if (!node.isPeerClient()) {
			DebugLoggers.getLogger(LogCategory.ZONE).log(Level.WARNING,
					"Initialize service failed " + 
					"\t" + DebugStrings.describeZoneInfo(getHost().getZoneInfo()) +
					" \t" + DebugStrings.describeService(this) +
					" \t" +
					"Reason: No valid node found");
			return;
		}
		PeerNodeClient pn = (PeerNodeClient) node;
		
		if (client != null) {
			try {
				// If isReady throws, the throwable is printed and a connection request is
				// registered anyway.
				if (!ClientServices.isReady(client)) {
					connectCallback(null, true);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		
		DebugLoggers.getLogger(LogCategory.ZONE).log(
				Level.INFO,
				"Registering request for service connection " + 
				"\t" + DebugStrings.describeZoneInfo(getHost().getZoneInfo()) + 
				" \t" + DebugStrings.describeService(this));
		this.state = STATE_REGISTERING;
		PeerRequest localRequest = getServer().getRequestQueue().createConnector(PeerRequest.TYPE_CLIENT_CONNECTION);
		localRequest.setCallback(this);
		// The server receives the owner's node and localRequest's id; localRequest's registered
		// callback is this connector.
		getServer().requestConnection(pn, 3,
				localRequest.getId(), true);
	}

}
