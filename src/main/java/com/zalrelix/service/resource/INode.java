package com.zalrelix.service.resource;

/**
 * An INode provides access to resources or other INodes.
 * <br>
 */
public interface INode
{
	/**
	 * Every accessor can throw ResourceException, so code walking the tree must handle a failure
	 * at any step.
	 */
	public String getName() throws ResourceException;
	public INode getParent() throws ResourceException;
	public INode[] getChildren() throws ResourceException;
	/**
	 * Index-based access to a single child; getChildCount gives the number of valid indices.
	 */
	public INode getChild(int index) throws ResourceException;
	public int getChildCount() throws ResourceException;
	public IResource getResource() throws ResourceException;
	
	/**
	 * @return	The ISession through which data related services such as data transcoding
	 * are obtained.
	 */
	public IDataSession getDataSession(DataRequest[] dataRequests) throws ResourceException;
	
	/**
	 * @return	Returns a unique indentifier for this node.  This may be a URL or some other
	 * unique way of naming a node that can be used to access the node later.
	 */
	public String getUniqueIdentifier() throws ResourceException;
}
