package com.zalrelix.service.resource;

/**
 * An IService provides a root INode through which traversal can begin.  It is also used
 * to create IDataSessions.
 * <br>
 */
public interface IService
{
	/**
	 * Entry point for walking the node tree.
	 */
	public INode getRoot() throws ResourceException;
	/**
	 * Listeners registered here are the ones told through sessionClose when a session closes.
	 */
	public void addSessionListener(ISessionListener listener);
	public void removeSessionListener(ISessionListener listener);
	
	/**
	 * @param	A node identification string previously obtained through a prior
	 * call to an INodes's getUniqueIdentifier method.
	 * @return	An INode that matches the given identification string or null if
	 * the node does not exist.
	 */
	public INode findNode(String uniqueIdentifier);
}
