/*
 * Keeps PathItems with at most one per path, with paths compared ignoring case; add replaces an
 * existing item for the same path. set finds a path's item and tells its listener the ID. The list
 * is synchronized, and lookups that take several steps hold its lock.
 */
package com.zalrelix.explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathRegistry 
{
	private final List<PathItem> items = Collections.synchronizedList(new ArrayList<PathItem>());

	/**
	 * Paths are equal only when both are non-null, have the same length and match element by
	 * element ignoring case. Two nulls are not equal, and a null element in a throws.
	 */
	public boolean comparePaths(String [] a, String [] b)
	{
		if ((a != null) && (b != null) && (a.length == b.length)) 
		{
			for (int idx = 0; idx < a.length; idx++) 
			{
				if (a[idx].equalsIgnoreCase(b[idx]) == false) 
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false and tells no one when the path is not registered.
	 */
	public boolean set(String[] path) 
	{
		PathItem handle = get(path);
		if (handle != null) 
		{
			handle.getListener().setChainID(handle.getID());
			return true;
		}
		return false;
	}
	
	private boolean isValidPath(String [] path) 
	{
		return ((path != null) && (path.length > 0)) ? true : false;
	}
	
	public PathItem get(String[] path) 
	{
		synchronized (this.items) 
		{
			for (int idx = 0; idx < this.items.size(); idx++) 
			{
				if (comparePaths(this.items.get(idx).getPath(), path) == true) 
				{
					return items.get(idx);
				}
			}
		}
		return null;
	}
	
	/**
	 * Rejects a null or empty path with false. The lock is reentrant, so get and remove can lock
	 * again inside. Example: adding {"Home","Docs"} replaces an existing {"home","docs"} item.
	 */
	public boolean add(PathItem item)
	{
		if (isValidPath(item.getPath()) == true) 
		{
			synchronized (this.items) 
			{
				PathItem handle = get(item.getPath());
				if (handle != null) 
				{
					remove(handle);
				}
				return this.items.add(item);
			}
		}
		return false;
	}
	
	/**
	 * PathItem does not override equals, so this removes by identity.
	 */
	public boolean remove(PathItem item) 
	{
		return this.items.remove(item);
	}
}
