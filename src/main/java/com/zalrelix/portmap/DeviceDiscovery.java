package com.zalrelix.portmap;


import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class DeviceDiscovery.
 */
public class DeviceDiscovery implements DeviceDiscoveryListener
{
	private Map<String, RootDeviceInfo> devices;
	private List<RootDeviceAddedListener> listeners;
	
	/**
	 * Instantiates a new device discovery.
	 */
	protected DeviceDiscovery()
	{
		devices = Collections.synchronizedMap(new HashMap<String, RootDeviceInfo>());
		listeners = Collections.synchronizedList(new ArrayList<RootDeviceAddedListener>());
		SSDPSearcher ssdp = new SSDPSearcher();
		// The listener is registered before the search starts, so no response is missed.
		ssdp.addListener(this);
		ssdp.start();
	}
	
	/**
	 * Called when a new node has been seen supporting the SSDP schemas.
	 *
	 * @param local The local IP Address
	 * @param location The location of the SSDP descriptor file.
	 */
	public void addRootDevice(InetAddress local, URL location) 
	{
		// Devices are keyed by host only. A new location or local address on a known host replaces
		// the old entry, and its listeners are first told it was removed.
		RootDeviceInfo rootDevice = devices.get(location.getHost());
		if(rootDevice != null) // Check existing location
		{
			if(rootDevice.getLocation().equals(location) && rootDevice.getLocalAddress().equals(local)) // Same location.
				return;
			
			// Device has changed location.
			devices.remove(location.getHost());
			rootDevice.notifyListeners(true);
		}
			
		try
		{
			UPnPManager.getLogger().println("UPnP - Adding Root Device\n" + "\tLocation: " + location + "\n" + "\tLocal = " + local.toString());
			rootDevice = new RootDeviceInfo(this, local, location);
			List nl;
			synchronized(listeners)
			{
				devices.put(location.getHost(), rootDevice);
					
				// Listeners are copied so one added or removed during notification does not disturb
				// the loop.
				nl = new ArrayList(listeners);
			}
			for(int i=0; i<nl.size(); i++)
			{
				try
				{
					((RootDeviceAddedListener) nl.get(i)).onRootDeviceAdded(rootDevice);
				}
				catch(Throwable t)
				{
					UPnPManager.getLogger().println("ERROR: UPnP - Listener failed for root at " + location + ": " + t);
				}
			}
		}
		
		catch(Throwable t)
		{
			UPnPManager.getLogger().println("ERROR: UPnP - Unable to process root at " + location);
		}
	}
		
	/**
	 * Called when a URL has been explicitly lost.
	 *
	 * @param location the location
	 */
	public void onLocationLost(URL location){}
	
	/**
	 * Called when a root device is lost.
	 *
	 * @param localAddress the local address
	 * @param location the location of the root device
	 */
	public void onRootDeviceLost(InetAddress localAddress, URL location) {}

	
	/**
	 * Adds the listener and informs it of the root devices already known.
	 *
	 * @param listener the listener
	 */
	protected void addListener(RootDeviceAddedListener listener)
	{
		// The new listener is told of every root already known, so it sees the same devices as
		// listeners registered earlier.
		List existingRoots;
		synchronized(listeners)
		{
			existingRoots = new ArrayList(devices.values());
			listeners.add(listener);
		}
		for(int i=0; i<existingRoots.size(); ++i)
			listener.onRootDeviceAdded((RootDeviceInfo) existingRoots.get(i));
	}
	
	/**
	 * Removes the listener.
	 *
	 * @param listener the listener
	 */
	protected void removeListener(RootDeviceAddedListener listener)
	{
		listeners.remove(listener);
	}
}
