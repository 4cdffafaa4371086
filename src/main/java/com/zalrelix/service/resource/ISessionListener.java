package com.zalrelix.service.resource;

/**
 * An ISessionListener is used to be notified when a session is closed.
 * <br>
 */

public interface ISessionListener
{
	/**
	 * Called when a session closes; no details about the session are passed.
	 */
	public void sessionClose();
}
