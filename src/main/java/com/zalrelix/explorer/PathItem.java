/*
 * Pairs a path with a chain ID and the listener that PathRegistry.set tells that ID to; the path
 * array is kept as given.
 */
package com.zalrelix.explorer;

public class PathItem 
{
	private String[] path;
	private int id;
	private IPathListener listener;

	public PathItem(IPathListener listener, int id, String[] path) 
	{
		this.listener = listener;
		this.id = id;
		this.path = path;
	}
	
	public String[] getPath() {
		return path;	
	}
	
	public int getID() 
	{
		return id;
	}
	
	public IPathListener getListener() 
	{
		return listener;	
	}	
}
