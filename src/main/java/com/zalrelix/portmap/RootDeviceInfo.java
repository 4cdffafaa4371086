/*
 * Reads a root device's descriptor document from location into this record, keeping the local
 * address it was seen through. The constructor first reads an optional URLBase and then builds the
 * DeviceDescriptor tree for the Device element, whose devices and services call back into
 * resolveUrl and getLocalAddress. It throws IOException, which DeviceDiscovery catches and logs.
 * Status listeners are told through notifyListeners; DeviceDiscovery passes true when a known host
 * reports a new location or local address.
 */
package com.zalrelix.portmap;

import com.zalrelix.utility.DocumentWrapper;
import com.zalrelix.utility.URLReader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The Class RootDeviceInfo.
 */
public class RootDeviceInfo {	
	private DeviceDiscovery discovery;
	private InetAddress localAddress;
	private URL location;
	private URL urlBase;
	private DeviceDescriptor rootDevice;
	
	protected final List<RootDeviceStatusListener> listeners = Collections.synchronizedList(new ArrayList<RootDeviceStatusListener>());
	
	protected RootDeviceInfo(DeviceDiscovery discovery, InetAddress localAddress, URL location) throws IOException 
	{
		this.discovery = discovery;
		this.localAddress = localAddress;
		this.location = location;
		DocumentWrapper doc = new DocumentWrapper(location);
		Node urlBaseNode = doc.getChild("URLBase");
		if(urlBaseNode != null)
		{
			String url = doc.getValue(urlBaseNode).trim();
			// A blank URLBase leaves urlBase null, so resolveUrl passes null as the base.
			if(url.length() > 0)
				this.urlBase = new URL(url);
		}
		// One buffer gathers the log lines from the whole device tree, one tab deeper per nested
		// device or service, and they are printed as a single message.
		StringBuffer sb=new StringBuffer();
		sb.append("\tRelative URL for root - " + (urlBase == null ? "Not specified" : urlBase.toString()) + "\n");
		
		this.rootDevice = new DeviceDescriptor(doc, this, doc.getChild("Device"), sb, "\t");
		UPnPManager.getLogger().println(sb.toString());
	}
	
	protected String resolveUrl(String url)
	{
		String base = null;
		if(urlBase != null)
			base = urlBase.toString();
		return URLReader.getAbsoluteURL(location.toString(), base, url);
	}
	
	protected DeviceDiscovery getDiscovery()
	{
		return discovery;
	}
	
	protected InetAddress getLocalAddress()
	{
		return localAddress;
	}
	
	protected URL getLocation()
	{
		return location;
	}
		
	protected void notifyListeners(boolean removed)
	{
		// Holding the list's lock for the whole loop makes addListener and removeListener on other
		// threads wait until every listener has been called.
		synchronized(listeners)
		{
			for(int i=0; i<listeners.size(); i++)
				listeners.get(i).onStatusChanged(this, removed);
		}
	}
	
	protected DeviceDescriptor getRootDevice()
	{
		return this.rootDevice;
	}
	
	protected void addListener(RootDeviceStatusListener listener)
	{
		listeners.add(listener);
	}
	
	protected void removeListener(RootDeviceStatusListener listener)
	{
		listeners.remove(listener);
	}
}
