/*
 * Receives events pushed by the server, drops those whose sender is on the current account's ban
 * list, and queues the rest. Once the client has started, it drains the queue in arrival order
 * inside a Runnable passed to Toolbox.invokeLater. Each event goes by type to a state change,
 * instant message, shutdown/restart or avatar handler that updates the current account's peer tree
 * or UI. In the other direction, sendRefresh and sendZoneChange build ClientEvents and hand them
 * to the client's event pump for delivery to the server.
 */
package qnext.client.server;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

import javax.swing.ImageIcon;

import qnext.client.dialog.RestartDialog;
import qnext.client.events.PeerDescriptionEvent;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventZone;
import qnext.client.internal.ClientEventZoneChange;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventAvatarChange;
import qnext.client.internal.ServerEventInstantMessage;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerEventShutdown;
import qnext.client.internal.ServerEventStateChange;
import qnext.client.internal.ServerResponse;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.protocol.ErrorCodes;

/**
 * Handles events pushed by the server: state changes, instant messages,
 * shutdown requests and avatar changes.
 */
public class ServerEventDispatcher implements ServerEventListener
{
	private QnextServerCore client;
	/**
	 * Holds events from arrival until a drain runs. Adds and removes lock on the list itself,
	 * since arrivals and draining run on different threads.
	 */
	private final ArrayList<ServerEvent> pendingEvents = new ArrayList<ServerEvent>();

	/**
	 * @param parent
	 */
	protected ServerEventDispatcher(QnextServerCore parent)
	{
		this.client = parent;
	}

	/**
	 * Invoke any events that could not be dispatched earlier.
	 */
	public void dispatchPending()
	{
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				// One drain empties the whole queue, including events added while it runs, so
				// several scheduled drains may find nothing left.
				while (!pendingEvents.isEmpty())
				{
					ServerEvent event;

					synchronized(pendingEvents)
					{
						event = pendingEvents.get(0);
						pendingEvents.remove(0);
					}
					
					// Decide what to do with the event
					switch (event.getType())
					{
					case ServerEvent.SERVER_EVENT_STATE_CHANGE:
						handleStateChange(event);
						break;

					case ServerEvent.SERVER_EVENT_INSTANT_MESSAGE:
						handleInstantMessage(event);
						break;

					case ServerEvent.SERVER_EVENT_SHUTDOWN:
					{
						ServerEventShutdown shutdown = (ServerEventShutdown) event.getData();
						// Only shutdown and restart are acted on. Any other action value is
						// ignored.
						switch (shutdown.getPerformAction())
						{
						case ServerEventShutdown.PERFORM_SHUTDOWN:
							client.serverBridge.applicationClose();
							break;
						case ServerEventShutdown.PERFORM_RESTART:
							RestartDialog restartDialog = new RestartDialog(client, false);
							restartDialog.showPrompt(client.skin.findStringTableEntry("restart.IPRestart"));
							break;
						default:
							break;
						}
						break;
					}

					// Event types without a case are removed from the queue and dropped.
					case ServerEvent.SERVER_EVENT_AVATAR_CHANGE:
						handleAvatarChange(event);
						break;
					}
				}
			}
		});
	}

	/**
	 * Queue an event from the server and dispatch it once the client has started.
	 */
	public void processEvent(ServerEvent event)
	{
		// The ban check happens at arrival, so a banned sender's events are never queued, even if
		// the ban is lifted before dispatch.
		if (isBannedSender(event))
			return;

		synchronized(pendingEvents)
		{
			pendingEvents.add(event);
		}
		
		// Not started yet; events stay queued
		if (!client.isStarted())
			return;

		// Every event arriving after start schedules its own drain. Events queued before start
		// wait until dispatchPending is called.
		dispatchPending();
	}

	/**
	 * True if the sender is on the banned list
	 * @param event
	 * @return
	 */
	private boolean isBannedSender(ServerEvent event)
	{
		// Looks the sender up by event UID in the current account's ban list.
		return client.getAccountManager().getCurrentEntry().getBanned().findBan(event.getUID()) != null;
	}

	/**
	 * Posts an instant message from the server to the Instant Message node API.
	 * 
	 * @param event
	 */
	private void handleInstantMessage(ServerEvent event)
	{
		ServerEventInstantMessage data = (ServerEventInstantMessage) event.getData();
		// Messages are handed to the node API registered under the name "Instant Message" through
		// perform calls with an action name and arguments.
		PeerNodeAPI node = PeerNodeAPI.accessPeerNodeAPI(client, "Instant Message");

		// Unknown sender: add to the anonymous node.
        if (client.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(event.getUID()) == null)
        {
        	// An unknown sender gets a client node, marked as not a known peer, under the
        	// anonymous node, so later lookups by UID find it.
        	NodeTreeManager peers = client.getAccountManager().getCurrentEntry().getPeers(); 
        	PeerNode newNode = new PeerNodeClient(peers, event.getName(), event.getUID(), 22);
        	newNode.setKnownPeer(false);
        	peers.addChild(peers.getAnonymousNode(), newNode);
        }
        
		// Incoming messages carry text, time and carbon details. Any other type posts only the
		// type and time for that sender.
		if (data.getType() == ServerEventInstantMessage.TYPE_INCOMING)
			node.perform(new Object[] { "postMessage", event.getUID(), data.getMsg(), data.getTime(),
					data.isCarbon(), data.getCarbonUID() });
		else
			node.perform(new Object[] { "postMessageType", event.getUID(), data.getType(),
					data.getTime() });
	}

	/**
	 * @param event
	 */
	private void handleAvatarChange(ServerEvent event)
	{
		ServerEventAvatarChange data = (ServerEventAvatarChange) event.getData();

		Integer uid = data.getUid();

        // The avatar is fetched from the server synchronously. On any error code nothing is
        // updated.
        ServerResponse response = client.serverLayer.getAvatar(uid);
		if (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) {
			ImageIcon avatarIcon = (ImageIcon) response.getServerData();
			// Kept in the sizes a picture set from a file has, then the contact is refreshed as a
			// picture from the peer link refreshes it.
			PeerDescriptionLookup.setImage(uid.toString(), ImageTools.createThumbnail(avatarIcon, 30, 24),
					ImageTools.createThumbnail(avatarIcon, 60, 48), ImageTools.createThumbnail(avatarIcon, 120, 96),
					null, data.getAvatarHash());
			// After the images are stored, the tree node is refreshed if the UID is in the tree,
			// and a description event tells other listeners about the new picture.
			NodeTreeManager peers = client.getAccountManager().getCurrentEntry().getPeers();
			PeerNode node = peers.findNodeByUid(uid);
			if (node != null)
				peers.getTreeModel().nodeChanged(node.getNode());
			client.peerEventHandler.postEvent(new PeerDescriptionEvent(uid, 0));
		}
	}


	/** 
	 * @param event
	 */
	private void handleStateChange(ServerEvent event)
	{
		ServerEventStateChange data = (ServerEventStateChange) event.getData();
		String message = data.getMsg() != null ? data.getMsg() : "";

		// Each state takes its own branch. State 99 asks the tree to remove the client if offline.
		// State 0 adds or updates only mobile and web users, logs undefined locations and ignores
		// others. Any other state just updates the node state and message.
		if (data.getState() == 99)
		{
			// Disconnect
			client.getAccountManager().getCurrentEntry().getPeers().removeClientIfOffline(event.getUID());
		}
		else if (data.getState() == 0)
		{
			if (data.getLocation() == ServerEventStateChange.LOCATION_MOBILE ||
				data.getLocation() == ServerEventStateChange.LOCATION_WEB)
			{
				client.getAccountManager().getCurrentEntry().getPeers().addOrUpdateClient(event.getUID(), event.getName(), 1);
				client.getAccountManager().getCurrentEntry().getPeers().setNodesState(event.getUID(), data.getState(), message);
				// A newly reported mobile or web user is sent the zones shared with it.
				sendZoneChange(event.getUID());
			}
			else if (data.getLocation() == ServerEventStateChange.LOCATION_NOT_DEFINED)
				System.err.println("WARNING - redirect reporting DESKTOP user online: " + event);
		}
		else
		{
			client.getAccountManager().getCurrentEntry().getPeers().setNodesState(event.getUID(), data.getState(), message);
		}
	}

	/**
	 * Queue a refresh notification event for the server
	 */
	public void sendRefresh()
	{
		// Target 0 and no data. The event asks the server to synchronize clients for the active
		// UID.
		ClientEvent forClient = new ClientEvent(client.getActiveUid(), 0, ClientEvent.CLIENT_EVENT_SYNCHRONIZE_CLIENTS, null);
		client.getEventPump().enqueue(forClient);
	}

	/**
	 * @param target
	 */
	public void sendZoneChange(int target)
	{
		ArrayList list = client.getAccountManager().getCurrentEntry().collectZones(target);
		// One slot per collected zone. A null zone leaves its slot null in the array sent.
		ClientEventZone toSend[] = new ClientEventZone[list.size()];

		for (int i = 0; i < list.size(); i++)
		{
			Zone z = (Zone) list.get(i);

			ImageIcon icon = null;
			if (z != null)
			{
				try
				{
					// Any exception while getting the icon leaves it null. It then falls back to
					// the skin image and finally to an empty ImageIcon, so a zone is never sent
					// without an icon.
					icon = (ImageIcon) z.getMainService(client, true).getPeerService().getContactIcon();
				}
				catch (Exception ex)
				{
					// icon uninitialized
				}

				if (icon == null)
				{
					// fallback icon
					icon = Skin.findImage("Image.Friends.Node.External");
					if (icon == null)
						icon = new ImageIcon();
				}

				String zoneName = z.getInfo().getDescription();

				// An empty description is sent as a single space.
				if (zoneName.length() == 0) // use a blank name instead of an empty one
					zoneName = " ";

				String identification = null;
				ServiceInstance service = z.getMainService(client, false);
				// With no main service, identification stays null and the zone is still sent.
				if (service != null)
					identification = service.getPeerService().getIdentification();

				toSend[i] = new ClientEventZone(identification, z.getName(), zoneName, z.getUid(), icon);
			}
		}

		ClientEventZoneChange data = new ClientEventZoneChange(toSend, target);
		// Sent from the active UID to the target peer with the built zone list.
		ClientEvent forClient = new ClientEvent(client.getActiveUid(), target, ClientEvent.CLIENT_EVENT_SHARE_CHANGE, data);
		client.getEventPump().enqueue(forClient);
	}
}
