package com.zalrelix.portmap;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contains all of the Port mapping discovery functionality.
 * 
 */
public final class PortMapper
{
	private DeviceDiscovery discovery;
	
	private PortMappingList mappings;
	private List<IPConnectionService> connections;

	protected PortMapper(DeviceDiscovery discovery)
	{
		mappings = new PortMappingList();
		connections = Collections.synchronizedList(new ArrayList<IPConnectionService>());
		this.discovery = discovery;
	}
	
	/** Gets the connection count.
	 * 
	 * @return The currently discovered connection count. */
	public int getConnectionCount()
	{
		return connections.size();
	}
	
	/**
	 * Gets the mapping count.
	 *
	 * @return The number of port mappings.
	 */
	public int getMappingCount()
	{
		return mappings.size();
	}
	
	/**
	 * Gets the mapping for the specified index.
	 *
	 * @param index the index
	 * @return the mapping
	 */
	public DeviceStatus getMapping(int index)
	{
		return mappings.getMapping(index);
	}
	
	/**
	 * Releases a mapping to the port specified
	 * @param port the port number code to use
	 * @param tcp <b>true</b> for TCP, <b>false</b> for UDP.
	 */
	public boolean releaseMapping(int port, boolean tcp)
	{
		// Only port and tcp are compared when matching, so the other fields here have no
		// effect. Only the local list changes, and no connection is asked to delete anything.
		DeviceStatus status = new DeviceStatus(port, tcp, false, false, null);
		return mappings.removeMapping(status);
	}
	
	/**
	 * Looks up any currently mapped port by using an IGD. If more than one
	 * IGD exists the first one with the port mapped will be used.
	 * 
	 * @param port the port number code to get the mapping for.
	 * @param tcp <b>true</b> for TCP, <b>false</b> for UDP.
	 * @return <b>null</b> the port is not in use, otherwise the port mapping details are returned.
	 */
	public PortMapping findPortMapping (int port, boolean tcp)
	{
		PortMapping map = null;
		// A snapshot is iterated so connections added or removed meanwhile do not disturb the
		// loop. Routers are queried in the order they were added, and the first non-null result
		// wins.
		Object connectionsArray[]=connections.toArray();
		for(int i=0; i<connectionsArray.length; i++)
		{
			IPConnectionService connection = (IPConnectionService)connectionsArray[i];
			map = connection.getSpecificPortMapping(port, tcp);
			if( map != null )
				break;
		}
		return map;
	}
	
	/**
	 * Adds a connection and applies the current mappings to it.
	 *
	 * @param connection the connection
	 */
	protected synchronized void addConnection(IPConnectionService connection)
	{
		if(connections.contains(connection))
			return;
		
		/* Prefers IP Connection to PPP over ethernet */
		if(connections.size() > 0 && connection.getService().getServiceType().equals("urn:schemas-upnp-org:service:WANPPPConnection:1"))
			return;
		
		connections.add(connection);
		
		// A newly accepted connection is brought in line with every recorded mapping. Mappings
		// marked add are added and the others deleted.
		for(int i=0; i<mappings.size(); i++)
		{
			DeviceStatus mapping = mappings.getMapping(i);
			if(mapping.isAdd())
				connection.addPortMapping(mapping.getPort(), mapping.isTcp(), mapping.isEnabled(), mapping.getDescription());
			else
				connection.deletePortMapping(mapping.getPort(), mapping.isTcp());
		}
	}
	
	/**
	 * Port mappings are no longer required and associated tasks can be removed.
	 *
	 * @param connection the connection
	 */
	protected synchronized void removeConnection(IPConnectionService connection)
	{
		if(connections.contains(connection))
			connections.remove(connection);
	}
	
	
	/**
	 * Adds the port mapping.
	 * 
	 * @param port the port number to use
	 * @param tcp <b>true</b> for TCP, <b>false</b> for UDP.
	 * @param enabled the enabled
	 */
	public synchronized void addPortMapping(int port, boolean tcp, boolean enabled, String mappingName)
	{
		DeviceStatus newMapping = new DeviceStatus(port, tcp, enabled, true, mappingName);
		// The mapping is recorded before any router is asked, and per-connection results are
		// ignored, so it stays recorded even if no router accepts it.
		if(mappings.addMapping(newMapping))
		{
			UPnPManager.getLogger().println("Adding port mapping: " + port + (tcp?" TCP":" UDP"));	
			for(int i=0; i<connections.size(); i++)
			{
				IPConnectionService connection = connections.get(i);
				connection.addPortMapping(port, tcp, enabled, mappingName);
			}
		}
		else
		{
			UPnPManager.getLogger().println("Failure to add port mapping: " + port + (tcp?" TCP":" UDP"));
		}
	}
	
	/**
	 * Remove port mapping
	 * @param port the port
	 * @param tcp <b>true</b> for TCP, <b>false</b> for UDP.
	 * @param description the value the existing mapping must match
	 */
	public synchronized boolean removePortMappingIfMatches(int port, boolean tcp, String description)
	{
		DeviceStatus newMapping = new DeviceStatus(port, tcp, false, false, null);
		
		// This only acts when a recorded mapping existed, and that mapping is dropped even if the
		// check below fails. Routers are told to delete only when the first router reporting the
		// port gives a host equal to description. That lookup makes network calls while this
		// object's lock is held.
		if(mappings.removeMapping(newMapping))
		{
			UPnPManager.getLogger().println("Removing port mapping: " + port + (tcp?" TCP":" UDP"));
			PortMapping portMap = findPortMapping(port, tcp);
			if(portMap != null && portMap.getHost() != null && portMap.getHost().equals(description))
			{
				for(int i=0; i<connections.size(); i++)
				{
					IPConnectionService connection = connections.get(i);
					connection.deletePortMapping(port, tcp);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Remove port mapping
	 * @param port the port
	 * @param tcp <b>true</b> for TCP, <b>false</b> for UDP.
	 */
	public synchronized void removePortMapping(int port, boolean tcp)
	{
		// The delete is sent to every connection whether or not the mapping was recorded locally.
		DeviceStatus newMapping = new DeviceStatus(port, tcp, false, false, null);
		
		mappings.removeMapping(newMapping);
		
		UPnPManager.getLogger().println("Removing port mapping: " + port + (tcp?" TCP":" UDP"));
		
		for(int i=0; i<connections.size(); i++)
		{
			IPConnectionService connection = connections.get(i);
			connection.deletePortMapping(port, tcp);
		}
	}
	
	/**
	 * Concatenates every connection's table in connection order, so a mapping seen by two routers
	 * appears twice. A router that fails partway contributes only the entries read before the
	 * failure.
	 */
	public PortMapping[] getPortMappings()
	{
		Object connectionsArray[] = connections.toArray();
		List<PortMapping> portMappings = new ArrayList<PortMapping>();
		for(int i = 0 ;i < connectionsArray.length; i++)
		{
			PortMapping connectionMaps[] = ((IPConnectionService)connectionsArray[i]).getGenericPortMappings();
			if( null != connectionMaps && connectionMaps.length > 0 )
			{
				portMappings.addAll(Arrays.asList(connectionMaps));
			}
		}
		return portMappings.toArray(new PortMapping[portMappings.size()]);
	}
}
