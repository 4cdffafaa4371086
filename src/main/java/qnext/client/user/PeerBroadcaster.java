/*
 * Sends zone population updates to peers, where each message holds a zone's uid and a session
 * count and goes over the peer's active thread. sendAllServices sends each of the hub's zones to
 * one client, using the zone's thread count. broadcast sends one zone's count to the filtered
 * peers, as the listener for zone changes.
 */
package qnext.client.user;

import java.util.ArrayList;

import qnext.client.PeerConstants;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.parser.PeerData;

public class PeerBroadcaster implements ZoneListener 
{
	private Account hub = null;

	public PeerBroadcaster(Account hub)
	{
		this.hub = hub;			
	}
	public void sendAllServices(PeerNodeClient client) 
	{
		Zone[] zones = hub.getZones().getZones();
		for (int i = 0; i < zones.length; i++)
		{
			sendService(client, zones[i], zones[i].getThreadCount());
		}
	}
	/**
	 * Nothing is sent when the client is offline or has no active thread. The payload is the zone
	 * uid and count joined by PeerData.joinParams.
	 */
	private void sendService(PeerNodeClient client, Zone zone, int sessionCount)
	{
		if (client.isOnline())
		{
			PeerThread thread = client.threads.getActiveThread();
			if (thread != null)
			{								
				String data = PeerData.joinParams(new Object[]{zone.getUid(),sessionCount});    
				thread.send(new PeerWrapper(PeerConstants.BCI_ZONE_POPULATION, data, thread.outbox));
			}
		}
			
	}
	public void broadcast(Zone zone, int sessionCount) 
	{
		// The comparison is by identity, so a zone whose uid now maps to another instance, or to
		// nothing, is not broadcast.
		if (hub.getZones().findById(zone.getUid()) == zone) //check to see if instance is still in list
		{
			// Each element of the filtered list is cast to PeerNodeClient.
			ArrayList list = hub.getPeers().getFilteredNodes(true, true, false,false,false,false,false);
			for (int i = 0; i < list.size(); i++)
			{
				PeerNodeClient client = (PeerNodeClient)list.get(i);
				sendService(client, zone, sessionCount);
			}
		}			
	}
}
