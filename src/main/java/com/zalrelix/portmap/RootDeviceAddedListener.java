package com.zalrelix.portmap;

/**
 * The listener interface for receiving rootDeviceAdded events.
 */
public interface RootDeviceAddedListener 
{	/**
	 * Called when a Root Device has been added.
	 *
	 * @param rootDevice the Root Device that was added.
	 */
	public void onRootDeviceAdded(RootDeviceInfo rootDevice);
}
