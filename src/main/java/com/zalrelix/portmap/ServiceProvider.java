package com.zalrelix.portmap;

/**
 * The Interface ServiceProvider.
 */
public interface ServiceProvider {
	/**
	 * Gets the service.
	 *
	 * @return the service
	 */
	public UPnPService getService();
}
