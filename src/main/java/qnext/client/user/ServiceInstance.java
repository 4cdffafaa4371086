/*
 * One service placed in a zone, holding layout geometry, an anchor rectangle, client and server
 * data strings, client identity, the PeerService implementation and the peer threads attached to
 * it. connect registers the service with the HTTP state and binds it to this instance's
 * ServiceAPI, and disconnect reverses those steps. attachThread gives a thread a ZoneServiceParser
 * and registers this object as its shutdown callback, so threadShutDownCallback later detaches it
 * from the service and the list. toDescriptor and writeXml export the stored values.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.implement.HTTPService;
import qnext.client.implement.PeerService;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.ZoneServiceParser;
import qnext.services.support.ServiceFormatter;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

public class ServiceInstance implements PeerThread.ShutDown 
{
	/**
	 * Side of the square used by the default anchor and by clampToBounds.
	 */
	public static final int DEFAULT_SIZE = 100;
	private String name = "";
	private int width = 0;
	private int height = 0;
	private int top = 0;
	private int left = 0;
	/**
	 * Defaults to the full 100 by 100 square.
	 */
	private Rectangle anchor = new Rectangle(0,0,DEFAULT_SIZE,DEFAULT_SIZE);
	private String data = "";
	private String serverData = "";
	private String clientName = "";
	private String clientVersion = "";
	private PeerService peerService = null;	
	private String clientKey = "";
	private String clientType = "";
	private int localID = 0;
	/**
	 * Synchronized list; findThread holds its lock for the whole scan.
	 */
	private final List<PeerThread> threads = Collections.synchronizedList(new ArrayList<PeerThread>());
	/**
	 * Built during field initialization, before the constructor stores parent and server, so the
	 * constructor passes both to it afterwards.
	 */
	private ServiceAPI serviceApi = new ServiceAPI(this);
	private Zone parent = null;
	private String jarVersion = "0.0.0.0";
	/**
	 * Stays null until setHash or connect assigns it.
	 */
	private String hash = null;
	private QnextServerCore server = null;
	
	public ServiceInstance(QnextServerCore server, Zone parent)
	{
		this.parent = parent;
		this.server = server;		
		serviceApi.setParent(parent);
		serviceApi.setServer(server);
		serviceApi.setSkin();
	}
	public String getName() 
	{
		return name;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public String getClientName() 
	{
		return clientName;
	}
	public void setClientName(String clientName) 
	{
		this.clientName = clientName;
	}
	public String getHash() 
	{
		return hash;
	}
	public void setHash(String hash) 
	{
		// The text "null" in any case, for example "NULL", becomes a null reference.
		if (hash != null && hash.equalsIgnoreCase("null"))
			hash = null;
		this.hash = hash;
	}
	public String getClientVersion() 
	{
		return clientVersion;
	}
	public void setClientVersion(String clientVersion) 
	{
		this.clientVersion = clientVersion;
	}
	public String getJarVersion() 
	{
		return jarVersion;
	}
	public void setJarVersion(String jarVersion) 
	{
		this.jarVersion = jarVersion;
	}
	public String getClientKey() 
	{
		return clientKey;
	}
	public void setClientKey(String clientKey) 
	{
		this.clientKey = clientKey;
	}
	public String getClientType() 
	{
		return clientType;
	}
	public void setClientType(String clientType) 
	{
		this.clientType = clientType;
	}
	public Rectangle getAnchor() 
	{
		return anchor;
	}
	public void setAnchor(Rectangle anchor) 
	{
		this.anchor = anchor;
	}
	public String getData() 
	{
		return data;
	}
	public void setData(String data) 
	{
		this.data = data;
	}
	public String getServerData() 
	{
		return serverData;
	}
	public void setServerData(String serverData) 
	{
		this.serverData = serverData;
	}
	public int getWidth() 
	{
		return width;
	}
	public void setWidth(int width) 
	{
		this.width = width;
	}
	public int getHeight() 
	{
		return height;
	}
	public void setHeight(int height) 
	{
		this.height = height;
	}
	public int getTop() 
	{
		return top;
	}
	public void setTop(int top) 
	{
		this.top = top;
	}
	public int getLeft() 
	{
		return left;
	}
	public void setLeft(int left) 
	{
		this.left = left;
	}
	public int getLocalID() 
	{
		return localID;
	}
	public void setLocalID(int localID) 
	{
		this.localID = localID;
	}
	/**
	 * Copies geometry, anchor, names, versions and data into a new descriptor. Hash, client key,
	 * client type, peer service and threads are not included.
	 */
	public PeerServiceDescriptor toDescriptor()
	{
		PeerServiceDescriptor descriptor = new PeerServiceDescriptor();
		descriptor.setAnchor(anchor);
		descriptor.setClientName(clientName);
		descriptor.setClientVersion(clientVersion);
		descriptor.setJarVersion(jarVersion);
		descriptor.setData(data);
		descriptor.setServerData(serverData);
		descriptor.setHeight(this.height);
		descriptor.setLocalID(localID);
		descriptor.setName(name);
		descriptor.setWidth(width);
		descriptor.setTop(top);
		descriptor.setLeft(left);
		return descriptor;
	}
	public PeerService getPeerService() 
	{
		return peerService;
	}
	public void setPeerService(PeerService peerService) 
	{
		this.peerService = peerService;
	}
	/**
	 * Does nothing without a peer service. The current hash is passed to register, and the value
	 * it returns replaces the stored hash. The cast to HTTPService sits outside the try block, so
	 * a PeerService that is not an HTTPService throws ClassCastException to the caller.
	 */
	public void connect()
	{
		if (peerService != null)
		{
			hash = server.getHttpState().register(getHash(), (HTTPService) peerService);
			try
			{
				ServiceFormatter.bindService(peerService, serviceApi);
				// Any Exception or Error from binding or applying data is printed and swallowed,
				// so the service stays registered even when these steps fail.
				ServiceFormatter.applyServiceData(peerService, data, serverData);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (java.lang.Error e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Unregisters by the current hash, unbinds, and removes the service when remove is set. A
	 * failure at any step skips the steps after it and is printed rather than thrown.
	 */
	public void disconnect(boolean remove)
	{
		try
		{
			if (peerService != null)
			{
				server.getHttpState().unregister(getHash());
				ServiceFormatter.unbindService(peerService);
				if (remove)
					ServiceFormatter.removeService(peerService);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (java.lang.Error e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Ignores threads that were not attached here. The broadcast node is read only from a
	 * ZoneServiceParser and is otherwise passed as null. The thread is dropped from the list even
	 * when removal from the service fails.
	 */
	public void threadShutDownCallback(PeerThread thread) 
	{
		if (threads.contains(thread))
		{
			BroadcastNode broadcastNode = null;
			if (thread.getDataParser() instanceof ZoneServiceParser)
				broadcastNode = ((ZoneServiceParser)thread.getDataParser()).getBroadcastNode();
			try
			{
				ServiceFormatter.removeThreadService(peerService, broadcastNode, thread.getUid());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (java.lang.Error e)
			{
				e.printStackTrace();
			}
			threads.remove(thread);			
		}
	}
	/**
	 * Returns false without touching the thread when there is no peer service. The thread name
	 * comes from the skin string table entry, with %1 replaced by the thread uid, %2 by the zone
	 * name and %3 by the service name.
	 */
	public boolean attachThread(PeerThread thread) 
	{		
		if (peerService == null)
		{
			return false;
		}
		else
		{
			thread.setName(Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(server.skin.findStringTableEntry("status.serverLayer.connection"), "%1", Integer.toString(thread.getUid())), "%2", parent.getName()), "%3", peerService.getName()));
			ZoneServiceParser dataParser = new ZoneServiceParser(peerService);
			dataParser.setParent(thread);
			dataParser.bindServiceApi(serviceApi);
			thread.markShuttingDown();
			thread.setClassLoader(peerService.getClass().getClassLoader());
			thread.setDataParser(dataParser);
			// The callback is registered and the thread is listed before addThreadService runs, so
			// a failure there still leaves the thread attached and the method returns true.
			thread.addShutDownCallback(this);
			threads.add(thread);
			try
			{
				ServiceFormatter.addThreadService(peerService, dataParser.getBroadcastNode(), thread.getUid());			
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (java.lang.Error e)
			{
				e.printStackTrace();
			}
			return true;
		}
	}
	public int getThreadCount() 
	{
		return threads.size();
	}
	public PeerThread findThread(int uid) 
	{
		synchronized(threads)
		{
			for (int i = 0; i < threads.size(); i++)
			{
				PeerThread thread = threads.get(i);
				if (thread.getUid() == uid)
					return thread;
			}
			return null;
		}
	}
	public PeerThread getThread(int index) 
	{
		return threads.get(index);
	}
	/**
	 * Clamps x and y into 0..99, then shrinks width and height so the rectangle ends by 100.
	 * Example: x 90 with width 30 keeps x and cuts width to 10; x 150 becomes 99 and cuts width to
	 * 1.
	 */
	public static void clampToBounds(Rectangle r)
	{
		r.x = Math.max(r.x, 0);
		r.x = Math.min(r.x,ServiceInstance.DEFAULT_SIZE-1);
		r.y = Math.max(r.y, 0);
		r.y = Math.min(r.y,ServiceInstance.DEFAULT_SIZE-1);
		if (r.x + r.width > ServiceInstance.DEFAULT_SIZE)
			r.width = ServiceInstance.DEFAULT_SIZE - r.x;
		if (r.y + r.height > ServiceInstance.DEFAULT_SIZE)
			r.height = ServiceInstance.DEFAULT_SIZE - r.y;
	}
	/**
	 * The uid element holds the parentID argument, not localID. The hash is written without
	 * encoding, so a null hash appears as the text null. Data and sdata are left out when empty,
	 * and unlike Advertisement no blank line follows.
	 */
	public void writeXml(QnextServerCore server, OutputStreamWriter os, int indentLevel, int parentID) throws IOException 
	{		
		server.writeIndented(os, indentLevel++, "<service>");
		// The anchor block nests one level deeper, and the pre-decrement brings later fields back
		// to the service's child level.
		server.writeIndented(os, indentLevel++, "<anchor>");
			server.writeIndented(os, indentLevel, "<x>" + getAnchor().x + "</x>");
			server.writeIndented(os, indentLevel, "<y>" + getAnchor().y + "</y>");
			server.writeIndented(os, indentLevel, "<w>" + getAnchor().width + "</w>");
			server.writeIndented(os, indentLevel, "<h>" + getAnchor().height + "</h>");
		server.writeIndented(os, --indentLevel, "</anchor>");
		server.writeIndented(os, indentLevel, "<left>" + getLeft() + "</left>");
		server.writeIndented(os, indentLevel, "<top>" + getTop() + "</top>");
		server.writeIndented(os, indentLevel, "<width>" + getWidth() + "</width>");
		server.writeIndented(os, indentLevel, "<height>" + getHeight() + "</height>");
		server.writeIndented(os, indentLevel, "<name>" + Utility.xmlEncode(getName()) + "</name>");	
		server.writeIndented(os, indentLevel, "<uid>" + parentID + "</uid>");	
		server.writeIndented(os, indentLevel, "<hash>" + getHash() + "</hash>");
		if (getData().length() > 0)
			server.writeIndented(os, indentLevel, "<data>" + Utility.xmlEncode(getData()) + "</data>");	
		if (getServerData().length() > 0)
			server.writeIndented(os, indentLevel, "<sdata>" + Utility.xmlEncode(getServerData()) + "</sdata>");	
		server.writeIndented(os, --indentLevel, "</service>");		
	}
}
