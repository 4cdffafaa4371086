package com.zalrelix.portmap;

/**
 * The listener interface for receiving rootDeviceStatus events.
 */
public interface RootDeviceStatusListener 
{
	/**
	 * Called when the status (up/down) of a root device has changed.
	 *
	 * @param rootDevice the root device.
	 * @param removed <b>true</b> if removed, <b>false</b> if the root device has been added.
	 */
	public void onStatusChanged(RootDeviceInfo rootDevice, boolean removed) ;
}
