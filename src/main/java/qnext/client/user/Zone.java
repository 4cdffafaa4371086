package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerService;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;

/**
 * A zone of the local account: its name, uid and hash, its services, its advertisement and its
 * invitations. Peer threads that view the zone are attached here; the registered listener is
 * told how many there are whenever that count changes.
 */
public class Zone implements PeerThread.ShutDown
{
	private static ZoneListener broadcaster = null;

	private final QnextServerCore server;
	private int uid = 0;
	private String name = "";
	private String hash = "";
	private boolean webshare = false;
	private boolean wizard = false;
	private boolean locked = false;
	private boolean deleted = false;
	private boolean hidden = false;
	private boolean changed = false;
	private boolean removed = false;
	private Zone sourceZone = null;
	private final Advertisement info = new Advertisement();
	private final InviteManager invitations = new InviteManager();
	private final List<ServiceInstance> services = Collections.synchronizedList(new ArrayList<ServiceInstance>());
	private final List<PeerThread> threads = Collections.synchronizedList(new ArrayList<PeerThread>());
	private final DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);

	public Zone(QnextServerCore server)
	{
		this.server = server;
	}

	/**
	 * The listener that is told the session count of a zone when it changes.
	 */
	public static void registerBroadcaster(ZoneListener listener)
	{
		broadcaster = listener;
	}

	public int getUid()
	{
		return uid;
	}
	public void setUid(int uid)
	{
		this.uid = uid;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getHash()
	{
		return hash;
	}
	public void setHash(String hash)
	{
		this.hash = hash;
	}
	/**
	 * A new random hash, so that URLs handed out before no longer reach the zone.
	 */
	public void refreshHash()
	{
		setHash(Long.toHexString(new SecureRandom().nextLong()));
	}
	public boolean isWebshare()
	{
		return webshare;
	}
	public void setWebshare(boolean webshare)
	{
		this.webshare = webshare;
	}
	/**
	 * A zone is reachable over HTTP when it is web shared and its main service is an HTTP service.
	 */
	public boolean supportsHttp()
	{
		ServiceInstance main = getMainService(server, false);
		return webshare && main != null && main.getPeerService() instanceof qnext.client.implement.HTTPService;
	}
	public boolean isWizard()
	{
		return wizard;
	}
	public void setWizard(boolean wizard)
	{
		this.wizard = wizard;
	}
	public boolean isLocked()
	{
		return locked;
	}
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	public boolean isDeleted()
	{
		return deleted;
	}
	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}
	public boolean isHidden()
	{
		return hidden;
	}
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	public boolean isChanged()
	{
		return changed;
	}
	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}
	public boolean isRemoved()
	{
		return removed;
	}
	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}
	public Zone getSourceZone()
	{
		return sourceZone;
	}
	public void setSourceZone(Zone sourceZone)
	{
		this.sourceZone = sourceZone;
	}
	public Advertisement getInfo()
	{
		return info;
	}
	public InviteManager getInvitations()
	{
		return invitations;
	}
	public DefaultMutableTreeNode getTreeNode()
	{
		return treeNode;
	}

	public void addService(ServiceInstance service)
	{
		services.add(service);
	}
	public int getServiceCount()
	{
		return services.size();
	}
	public ServiceInstance getServiceAt(int index)
	{
		return services.get(index);
	}
	public ServiceInstance[] getServices()
	{
		synchronized (services)
		{
			return services.toArray(new ServiceInstance[services.size()]);
		}
	}
	/**
	 * The first service that has its peer service. With create set, a service without one first
	 * gets it from the server core by its name.
	 */
	public ServiceInstance getMainService(QnextServerCore core, boolean create)
	{
		synchronized (services)
		{
			for (int i = 0; i < services.size(); i++)
			{
				ServiceInstance service = services.get(i);
				if (service.getPeerService() == null && create && core != null)
				{
					PeerService peerService = core.createService(service.getName());
					service.setPeerService(peerService);
				}
				if (service.getPeerService() != null)
					return service;
			}
			return null;
		}
	}
	/**
	 * Connects every service again, as after a change of the zone's settings.
	 */
	public void refreshServices()
	{
		ServiceInstance[] list = getServices();
		for (int i = 0; i < list.length; i++)
		{
			list[i].disconnect(false);
			list[i].connect();
		}
	}
	/**
	 * Connects the services; with remove set, they are disconnected and removed instead.
	 */
	public void updateServices(boolean remove)
	{
		ServiceInstance[] list = getServices();
		for (int i = 0; i < list.length; i++)
		{
			if (remove)
				list[i].disconnect(true);
			else
				list[i].connect();
		}
	}

	/**
	 * A peer thread that views this zone. It is dropped again when it shuts down.
	 */
	public void addThread(PeerThread thread)
	{
		if (!threads.contains(thread))
		{
			threads.add(thread);
			thread.addShutDownCallback(this);
			broadcast();
		}
	}
	public void threadShutDownCallback(PeerThread thread)
	{
		if (threads.remove(thread))
			broadcast();
	}
	/**
	 * Closes the threads of one peer that view this zone.
	 */
	public void stopThread(int peerUid)
	{
		PeerThread[] list;
		synchronized (threads)
		{
			list = threads.toArray(new PeerThread[threads.size()]);
		}
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].getUid() == peerUid)
			{
				threads.remove(list[i]);
				list[i].closeWithFlush(true);
			}
		}
		broadcast();
	}
	public int getThreadCount()
	{
		return threads.size();
	}
	/**
	 * Hands a peer thread to the service whose local id is given. False when no such service
	 * takes it.
	 */
	public boolean handleRequest(PeerThread thread, int serviceId)
	{
		ServiceInstance[] list = getServices();
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].getLocalID() == serviceId)
				return list[i].attachThread(thread);
		}
		return false;
	}
	/**
	 * The contacts whose threads view this zone.
	 */
	public PeerNodeClient[] getClients()
	{
		ArrayList<PeerNodeClient> list = new ArrayList<PeerNodeClient>();
		PeerThread[] viewers;
		synchronized (threads)
		{
			viewers = threads.toArray(new PeerThread[threads.size()]);
		}
		for (int i = 0; i < viewers.length; i++)
		{
			PeerNode node = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(viewers[i].getUid());
			if (node instanceof PeerNodeClient && !list.contains(node))
				list.add((PeerNodeClient) node);
		}
		return list.toArray(new PeerNodeClient[list.size()]);
	}
	private void broadcast()
	{
		if (broadcaster != null)
			broadcaster.broadcast(this, getThreadCount());
	}

	/**
	 * Writes the zone as config.xml reads it back: name, uid, hash, flags, advertisement,
	 * services and invitations.
	 */
	public void writeXml(QnextServerCore server, OutputStreamWriter os, int indentLevel) throws IOException
	{
		server.writeIndented(os, indentLevel++, "<zone>");
		server.writeIndented(os, indentLevel, "<name>" + Utility.xmlEncode(getName()) + "</name>");
		server.writeIndented(os, indentLevel, "<uid>" + getUid() + "</uid>");
		server.writeIndented(os, indentLevel, "<hash>" + Utility.xmlEncode(getHash()) + "</hash>");
		server.writeIndented(os, indentLevel, "<webshare>" + isWebshare() + "</webshare>");
		server.writeIndented(os, indentLevel, "<wizard>" + isWizard() + "</wizard>");
		info.writeXml(server, os, indentLevel);
		server.writeIndented(os, indentLevel++, "<services>");
		ServiceInstance[] list = getServices();
		for (int i = 0; i < list.length; i++)
			list[i].writeXml(server, os, indentLevel, getUid());
		server.writeIndented(os, --indentLevel, "</services>");
		invitations.writeInvites(server, os, indentLevel);
		server.writeIndented(os, --indentLevel, "</zone>");
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
