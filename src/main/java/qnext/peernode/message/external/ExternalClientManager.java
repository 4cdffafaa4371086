package qnext.peernode.message.external;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SWOP;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.pending.NodeEventPersist;
import qnext.client.pending.PeerNodeEventPersist;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodePersistListener;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Manager for IM Accounts
 *
 */
public class ExternalClientManager implements PeerNodePersistListener {
	/**
	 * Account for drag operations
	 */
	protected static final String PROP_USERNAME = "Username";
	/**
	 * Protocol for drag operations
	 */
	protected static final String PROP_PROTOCOL = "ProtocolValue";
	/**
	 * Global list of Clients
	 */
	private final List<ExternalClient> clients = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Event handler for internal events
	 */
	protected ToolEventHandler eventHandler = new ToolEventHandler(this);
	/**
	 * Shared by every manager; reconnector threads are created in this group.
	 */
	private static ThreadGroup threadGroup = new ThreadGroup("Qnext External Protocols");
	/**
	 * Callback reference
	 */
	private PeerMenuAPI api = null;

	/**
	 * IM options
	 */
	protected LocalOptionList localOptionList = null;

	/**
	 * Pending events list
	 */
	private List<NodeEventPersist> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Protocol Container
	 */
	private AccountContainer container = null;

	/**
	 * Constructor
	 */
	public ExternalClientManager(PeerMenuAPI api) {
		this.api = api;
		// The events list is a field initializer, so it already exists if a restored event arrives
		// during registration.
		PeerNodeEventPersist.addListener(this);
		initializeLists();
	}

	/**
	 * Get the l2r API
	 */
	protected PeerMenuAPI getAPI() {
		return api;
	}

	/**
	 * Get the tool event handler
	 */
	public ToolEventHandler getEventHandler() {
		return eventHandler;
	}

	/**
	 * Convert the service name to a protocol value, or -1 if unknown
	 */
	public static int nameToProtocol(String name) {
		// Matching ignores case, and a null name throws. The returned values must equal what each
		// client's getProtocol returns; ExternalClientMyspace returns 70, matching "myspace".
		if (name.equalsIgnoreCase("icq")) {
			return ExternalClientStatics.ICQ;
		} else if (name.equalsIgnoreCase("facebook")) {
			return ExternalClientStatics.FACEBOOK;
		} else if (name.equalsIgnoreCase("myspace")) {
			return ExternalClientStatics.MYSPACE;
		} else if (name.equalsIgnoreCase("msn")) {
			return ExternalClientStatics.MSN;
		} else if (name.equalsIgnoreCase("aim")) {
			return ExternalClientStatics.AIM;
		} else if (name.equalsIgnoreCase("jabber")) {
			return ExternalClientStatics.JABBER;
		} else if (name.equalsIgnoreCase("google")) {
			return ExternalClientStatics.GTALK;
		} else if (name.equalsIgnoreCase("ichat")) {
			return ExternalClientStatics.ICHAT;
		} else if (name.equalsIgnoreCase("yahoo")) {
			return ExternalClientStatics.YAHOO;
		} else
			return -1;
	}

	/**
	 * Convert the name to a sub protocol type
	 */
	public static int nameToSubtype(String name) {
		// Always 0, whatever the name.
		return 0;
	}

	/**
	 * Get the thread group for IM server events
	 */
	public static ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	/**
	 * Generate the text for the balloon callout
	 */
	private String getServerString(ExternalClient client) {
		// Append the name
		String str = ExternalClientStatics.getProtocolName(client.getProtocol(), client.getSubProtocol());
		str = str + " - " + client.getServerStateString();
		str = str + " - " + client.getDisplayName();

		// Return the result
		return str;
	}

	/**
	 * Update the callout tip for the specified user node to reflect the current
	 * state
	 */
	private void updateToolButton(ExternalClient client) {
		InstanceToolIcon icon = client.getToolButton();

		if (icon != null) {
			icon.setIcon(client.getServerStateIcon());
			icon.setToolTipText(getServerString(client));
		}
	}

	/**
	 * Get the tool button container
	 */
	protected JComponent getProtocolIconContainer() {
		return container;
	}

	/**
	 * Specify the panel container for protocol buttons
	 */
	public void setProtocolIconContainer(InstancePanel holder) {
		// Create the container
		container = new AccountContainer();

		// Create the layout
		container.setLayout(new AccountLayout(container, api.skin.getSkin()));
		container.setTransferHandler(new AccountTransferHandler());
		container.setDropTarget(new AccountDropTarget(this));
		holder.setLayout(new BorderLayout());
		holder.add(container, BorderLayout.CENTER);
	}

	/**
	 * Swap the icons at the specified positions
	 */
	public void swap(int from, int to) {
		ExternalClient fclient;
		ExternalClient tclient;
		InstanceToolIcon ficon;
		InstanceToolIcon ticon;

		// Clean up
		if (from == to)
			return;

		// Make from less than to
		if (to < from) {
			// Order the indices so from < to. Both clients are removed before either is inserted,
			// so the lower slot must be filled first. Example: [A,B,C,D] with from=1, to=3 gives
			// [A,C], then [A,D,C], then [A,D,C,B]. Inserting at 3 first would fail on a list of
			// two.
			int swap = to;
			to = from;
			from = swap;
		}

		// Cache the from client
		fclient = get(from);
		ficon = fclient.getToolButton();

		// Cache the to client
		tclient = get(to);
		ticon = tclient.getToolButton();

		// Remove from
		clients.remove(fclient);
		container.remove(ficon);

		// Remove to
		clients.remove(tclient);
		container.remove(ticon);

		// Insert to
		clients.add(from, tclient);
		// Here the container holds each icon two positions after its list index.
		container.add(ticon, from + 2);

		// Insert from
		clients.add(to, fclient);
		container.add(ficon, to + 2);

		// Revalidate & repaint
		container.revalidate();
		container.repaint();

		// Write the configuration
		api.writeConfiguration();
	}

	/**
	 * Initialize clients after l2r is concurrent
	 */
	public void activate() {
		// The synchronized list uses itself as its lock, so holding it keeps size() and get(i)
		// consistent during the loop.
		synchronized (clients) {
			for (int i = 0; i < size(); i++)
				get(i).initialize();
		}
	}

	/**
	 * Connect all the accounts marked as auto-connect
	 */
	public void autoConnect() {
		synchronized (clients) {
			for (int i = 0; i < size(); i++)
				get(i).autoConnect();
		}
	}

	/**
	 * Create the icon and add it to the container
	 */
	private void createToolButton(final ExternalClient client) {
		Runnable onSwing = new Runnable() {
			public void run() {
				// The container stays null until setProtocolIconContainer runs. The client then
				// has no tool button, and updateToolButton skips it.
				if (container != null) {
					InstanceToolIcon icon = api.skin.getUtility().createTemplateToolIcon("Protocol.ToolIcon");

					// Add the icon
					container.add(icon);
					client.setToolButton(icon);

					// Add client properties
					icon.putClientProperty("ProtocolValue", client.getProtocol());
					icon.putClientProperty("Username", client.getUsername());

					// Add the listener
					icon.addMouseListener(eventHandler);

					// Add the motion listener
					icon.addMouseMotionListener(eventHandler);
				}
			}
		};
		// Blocks until the button exists, so the client is only listed, and its GUI updated, once
		// it has a button.
		Toolbox.invokeAndWait(onSwing);
	}

	/**
	 * Remove the client's icon from the container
	 */
	private void removeToolButton(ExternalClient client) {
		if (container != null) {
			SWOP[] ops = new SWOP[3];

			ops[0] = new SWOP(SWOP.OP_REMOVE_COMPONENT, container, client.getToolButton());
			ops[1] = new SWOP(SWOP.OP_REVALIDATE_COMPONENT, container, null);
			ops[2] = new SWOP(SWOP.OP_REPAINT_COMPONENT, container, null);
			SWOP.go(ops, true);
		}
	}

	/**
	 * Ensure that the client is visible in the panel
	 */
	public void ensureVisible(ExternalClient client) {
		// A client not in the list (-1) does nothing.
		int index = clients.indexOf(client);

		if (index >= 0) {
			AccountLayout layout = (AccountLayout) container.getLayout();

			layout.ensureVisible(index);
		}
	}

	/**
	 * Add a local client from the description
	 */
	public ExternalClient add(ProtocolDescription description, boolean encoded) {
		// Returns null if the description is incomplete, a duplicate, or cannot be instantiated.
		ExternalClient client = null;

		// Validate the client
		if (!description.isComplete())
			return null;

		// Block on the sync list
		synchronized (clients) {
			// Ensure not a duplicate
			if (find(description.protocol, description.username) != null)
				return null;

			// Instantiate the local client
			try {
				// Any failure, including errors, is caught so one bad account cannot abort the
				// caller; client stays null and nothing is added.
				client = ExternalClientStatics.createClient(this, description, encoded);
			} catch (Throwable e) {
				e.printStackTrace();
				System.err.println("Unable to instantiate IM account: " + description.username);
			}
		}

		if (client == null)
			return null;

		// Create the tool button without holding the list lock, since it waits on the GUI thread
		createToolButton(client);

		synchronized (clients) {
			// Add to collection, initilize, & connect if necessary, unless added meanwhile
			if (find(description.protocol, description.username) == null) {
				// Add to the list
				clients.add(client);

				// Create the node & listener
				PeerNodeWrapper wrapper = api.createNode(client);

				// Add protocol
				api.addProtocolNode(wrapper);

				// Store in the client
				client.setNode(wrapper);

				// Add the node listener
				api.addClientSubscriber(client);

				// Update GUI
				setClientConnection(client);

				return client;
			}
		}

		// Discard the duplicate's button; it is not closed, as closing would save its empty lists
		// over the stored data of the account already listed
		if (client.getToolButton() != null)
			removeToolButton(client);

		return null;
	}

	/**
	 * Remove the instant message client from the system
	 */
	public void remove(int protocol, String username) {
		// An unknown protocol/username pair is ignored.
		ExternalClient client = find(protocol, username);

		if (client != null) {
			synchronized (clients) {
				// Remove from the subscriber list
				api.removeClientSubscriber(client);

				// Remove from the UI
				removeToolButton(client);

				// Remove from the list
				clients.remove(client);

				// Remove node
				client.node.remove();

				// Remove from saved options
				localOptionList.remove(protocol, username);

				// Close the client
				client.close();

				// Remove configuration data
				getAPI().removeInstanceData(client.getAuthRecTag());
				// Stored data is dropped only after the client is closed.
				getAPI().removeInstanceData(client.getAuthSentTag());
				getAPI().removeInstanceData(client.getServerEventTag());

				// Write the configuration
				getAPI().writeConfiguration();
			}
		}
	}

	/**
	 * Find the specified UID in the client list
	 */
	public ExternalClient find(int UID) {
		// Every listed client must have a node; add sets it right after listing the client.
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ExternalClient client = clients.get(i);

				// Return the client if the UID matches
				if (client.getNode().getUID() == UID)
					return client;
			}

			return null;
		}
	}

	/**
	 * Return the client array
	 */
	public ClientSubscriber[] toArray() {
		ClientSubscriber[] data;

		synchronized (clients) {
			data = new ClientSubscriber[clients.size()];
			// Copied under the lock, so the array is a snapshot that later changes do not affect.
			clients.toArray(data);
		}

		return data;
	}

	/**
	 * Find the username in the client list
	 */
	public ExternalClient find(int protocol, String username) {
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ExternalClient client = clients.get(i);

				// Return the client if the username matches
				if (client.getProtocol() == protocol && username.equalsIgnoreCase(client.getUsername()))
					return client;
			}

			return null;
		}
	}

	/**
	 * Set the client connection state
	 */
	protected void setClientConnection(final ExternalClient client) {
		Runnable updateGUI = new Runnable() {
			public void run() {
				updateToolButton(client);
			}
		};
		// Runs later on the GUI thread, so this returns before the button changes.
		Toolbox.invokeLater(updateGUI);
	}

	/**
	 * Get the number of IM clients
	 */
	public int size() {
		return clients.size();
	}

	/**
	 * Convert the specified client to the position
	 */
	protected int toIndex(ExternalClient client) {
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				// Compares by identity, not equals.
				if (get(i) == client)
					return i;
			}

			return -1;
		}
	}

	/**
	 * Get the client at the specified position
	 */
	private ExternalClient get(int index) {
		// An out-of-range index returns null instead of throwing.
		try {
			return clients.get(index);
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Write the client configuration to the buffer
	 */
	public void writeConfiguration(StringBuffer buffer) {
		synchronized (clients) {
			// Client entries are wrapped in one element; with no clients this writes an empty
			// <external></external>.
			buffer.append("<external>");

			// Write each client
			for (int i = 0; i < clients.size(); i++) {
				ExternalClient client = clients.get(i);

				client.writeConfiguration(buffer);
			}

			buffer.append("</external>");
		}
	}

	/**
	 * Get the local option tag
	 */
	private String getLocalOptionTag() {
		return "External:Protocol:Local:Option";
	}

	/**
	 * Shut down clients
	 */
	public void shutDown() {
		// The option list is stored before the clients close.
		api.setInstanceData(getLocalOptionTag(), localOptionList, false);

		// Close each IMclient
		synchronized (clients) {
			for (int i = 0; i < size(); i++)
				get(i).close();
		}
	}

	/**
	 * Initialize the lists
	 */
	private void initializeLists() {
		// Create the local option list
		localOptionList = new LocalOptionList();
		// The cast to Object selects the add overload taking an Object. The same list object is
		// then stored back under the tag.
		localOptionList.add(api.getInstanceData(getLocalOptionTag()));

		// Store the configuration
		api.setInstanceData(getLocalOptionTag(), localOptionList, false);
	}

	/**
	 * Restore the event to the friend client
	 */
	protected void restoreFriendEvents(ExternalFriend friend) {
		for (int i = 0; i < events.size(); i++) {
			NodeEventPersist persist = events.get(i);

			// Compare the unique paths
			if (persist.uniquePath.equals(friend.getUniqueIdentifier())) {
				PeerNodeMenu menu = api.getPeerNodeMenu(persist.handler);

				// Process the event
				if (menu != null) {
					menu.readNodeEvent(friend.getNode().getUID(), persist.data);

					// Remove the event
					events.remove(persist);
					// Step back so the element that moved into this slot is not skipped. Events
					// whose handler menu is not found stay pending.
					i--;
				}
			}
		}
	}

	/**
	 * Restore the specified event to the list
	 */
	@Override
	public void restoreEvent(NodeEventPersist event) {
		// Add to the list
		events.add(event);
	}

	/**
	 * Generate the list of nodes to persist
	 */
	public NodeEventPersist[] setEvents() {
		// Combines live events from external nodes, kept only when their handler writes non-null
		// data, with restored events not yet delivered.
		ArrayList<NodeEventPersist> active = new ArrayList<>();
		NodeEventPersist[] persist;

		// Gather all non-null events
		ArrayList nodes = api.getUsers(false, true, false, false, true);
		for (int i = 0; i < nodes.size(); i++) {
			PeerNodeWrapper client = (PeerNodeWrapper) nodes.get(i);

			// Process external users
			if (client.isExternalNode()) {
				Object[] obj = client.getEvents();

				// Process each query
				for (int j = 0; j < obj.length; j++) {
					NodeEvent event = (NodeEvent) obj[j];
					Object data = event.getHandler().writeNodeEvent(client.getUID(), event);
					if (data != null) {
						String path = client.getPeerNodeSubscriber().getUniqueIdentifier();

						active.add(new NodeEventPersist(path, event.getHandler().getName(), data));
					}
				}
			}
		}

		// Add the previously read items
		active.addAll(events);

		// Transfer to array
		persist = new NodeEventPersist[active.size()];
		for (int i = 0; i < active.size(); i++)
			persist[i] = active.get(i);

		// Return the result
		return persist;
	}

	/**
	 * Get the identifier
	 */
	@Override
	public String getID() {
		// Must stay stable, because it identifies this listener to the persist mechanism.
		return "Protocol.PendingEvents.Manager";
	}
}
