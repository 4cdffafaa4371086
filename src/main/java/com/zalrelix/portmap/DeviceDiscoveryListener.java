package com.zalrelix.portmap;

import java.net.InetAddress;
import java.net.URL;

/**
 * The listener interface for receiving deviceDiscovery events.
 */
public interface DeviceDiscoveryListener 
{	/**
	 * Called when a root device has been identified.
	 *
	 * @param local Local IP Address from which the root was identified.
	 * @param location The location of the device descriptor file.
	 */
	public void addRootDevice(InetAddress local, URL location);
	
	/**
	 * Called when the location of a root device has been lost.
	 * @param location The device descriptors location.
	 */
	public void onLocationLost(URL location);
	
	
	/**
	 * Called when a root device has been removed from the network.
	 *
	 * @param localAddress The local address through which the root was seen.
	 * @param location The location of the device descriptor.
	 */
	public void onRootDeviceLost(InetAddress localAddress, URL location);
}
