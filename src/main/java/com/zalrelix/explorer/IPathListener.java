/*
 * Told by PathRegistry.set the chain ID registered for a path that was found.
 */
package com.zalrelix.explorer;

public interface IPathListener 
{
	public void setChainID(int id);
}
