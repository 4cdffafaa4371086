package com.zalrelix.portmap;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Class PortMappingList.
 */
public class PortMappingList 
{
	private final List<DeviceStatus> ports;
	
	/**
	 * Instantiates a new port mapping list.
	 */
	protected PortMappingList() 
	{
		this.ports = Collections.synchronizedList(new ArrayList<DeviceStatus>());
	}
	
	/**
	 * Gets the number of ports mapped.
	 *
	 * @return the number of ports mapped
	 */
	protected int size()
	{
		return ports.size();
	}
	
	/**
	 * Gets the port at the specified index.
	 *
	 * @param index the index of the port mapping.
	 * @return the port at the specified index.
	 */
	protected DeviceStatus getMapping(int index)
	{
		return(ports.get(index));
	}
	
	/**
	 * Find a mapping.
	 *
	 * @param find the port and protocol to find
	 * @return a mapping if it exists..
	 */
	protected DeviceStatus findMapping(DeviceStatus find)
	{
		// The synchronized list's own lock guards the whole scan. Java monitors are reentrant, so
		// addMapping and removeMapping can call this while already holding it.
		synchronized(ports)
		{
			for(int i=0; i<ports.size(); i++)
			{
				DeviceStatus mapping = ports.get(i);
				// Mappings match on port and TCP flag only. Description, add and enabled
				// flags play no part.
				if(mapping.getPort() == find.getPort() && mapping.isTcp() == find.isTcp())
					return mapping;
			}
		}
		return null;
	}
	
	/**
	 * Adds the mapping.
	 *
	 * @param mapping the details of the port mapping.
	 * @return true, if successful
	 */
	protected boolean addMapping(DeviceStatus mapping) 
	{
		synchronized(ports)
		{
			// An existing mapping with the same port and protocol is replaced, so the list holds
			// at most one entry per pair. The method always returns true.
			DeviceStatus existingMapping = findMapping(mapping);
			if(existingMapping != null)
				removeMapping(existingMapping);
				
			ports.add(mapping);
			return true;
		}
	}
	
	/**
	 * Removes the mapping.
	 *
	 * @param mapping the mapping
	 * @return true, if successful
	 */
	protected boolean removeMapping(DeviceStatus mapping) 
	{
		synchronized(ports)
		{
			DeviceStatus find = findMapping(mapping);
			if(find == null)
				return false;
			
			ports.remove(find);
			
			return true;
		}
	}
}
