package com.zalrelix.portmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class IPConnectionService.
 */
public class IPConnectionService implements ServiceProvider 
{
	private UPnPService service;
	
	/**
	 * Instantiates a new internet connection service.
	 *
	 * @param service the service
	 */
	protected IPConnectionService(UPnPService service)
	{
		this.service = service;
	}
	
	/** {@inheritDoc} */
	public UPnPService getService()
	{
		return service;
	}
	
	/**
	 * Adds the port mapping.
	 *
	 * @param port the port
	 * @param tcp <b>true</b> for TCP, <b>false</b> for UDP.
	 * @param enabled the enabled
	 * @return true, if successful
	 */
	protected boolean addPortMapping(int port, boolean tcp, boolean enabled, String description)
	{
		// Returns false when the service lacks AddPortMapping or any step throws. The external and
		// internal port are always the same, and tcp selects TCP, otherwise UDP.
		try
		{
			ServiceAction addPortMappingAction = service.getAction("AddPortMapping");
			if(addPortMappingAction == null)
				return false;
			
			Action2 action = addPortMappingAction.createAction();
			// An empty remote host applies the mapping to traffic from any remote host.
			action.addArgument(new NameValuePair2("NewRemoteHost", ""));
			action.addArgument(new NameValuePair2("NewExternalPort", "" + port));
			action.addArgument(new NameValuePair2("NewProtocol", tcp ? "TCP" : "UDP"));
			action.addArgument(new NameValuePair2("NewInternalPort", "" + port));
			// The internal client is the local address through which the root device was
			// discovered.
			action.addArgument(new NameValuePair2("NewInternalClient", service.getDevice().getRoot().getLocalAddress().getHostAddress()));
			action.addArgument(new NameValuePair2("NewEnabled", enabled ? "1" : "0"));
			action.addArgument(new NameValuePair2("NewPortMappingDescription", description));
			// A lease duration of 0 requests a mapping with no expiry.
			action.addArgument(new NameValuePair2("NewLeaseDuration", "0"));
			action.invoke();
			return true;
		}
		
		catch(Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * Delete port mapping.
	 *
	 * @param port the port
	 * @param tcp <b>true</b> for TCP, <b>false</b> for UDP.
	 * @return true, if successful
	 */
	protected boolean deletePortMapping(int port, boolean tcp)
	{
		// Returns false when the action is absent or the invocation throws. True only means the
		// call completed.
		try
		{
			ServiceAction deletePortMappingAction = service.getAction("DeletePortMapping");
			if(deletePortMappingAction == null)
				return false;
			
			Action2 action = deletePortMappingAction.createAction();
			action.addArgument(new NameValuePair2("NewRemoteHost", ""));
			action.addArgument(new NameValuePair2("NewExternalPort", "" + port));
			action.addArgument(new NameValuePair2("NewProtocol", tcp ? "TCP" : "UDP"));
			action.invoke();
			return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * Gets the specific port mapping.
	 *
	 * @param port the port
	 * @param tcp <b>true</b> for TCP, <b>false</b> for UDP.
	 * @return the specific port mapping
	 */
	protected PortMapping getSpecificPortMapping (int port, boolean tcp)
	{
		// Returns null both when the action is absent and when any step throws, so callers cannot
		// tell a missing entry from a failure.
		try			
		{
			ServiceAction getSpecificPortMappingEntryAction = service.getAction("GetSpecificPortMappingEntry");
			if(getSpecificPortMappingEntryAction == null)
				return null;
			
			Action2 action = getSpecificPortMappingEntryAction.createAction();
			action.addArgument(new NameValuePair2("NewRemoteHost", ""));
			action.addArgument(new NameValuePair2("NewExternalPort", "" + port));
			action.addArgument(new NameValuePair2("NewProtocol", tcp ? "TCP" : "UDP"));
			
			NameValuePair2 nvps[] = action.invoke();
			String localHostIP=null;
			String portMappingName="";
			// These defaults apply when the reply omits a field: no internal client, an empty
			// description, and enabled.
			int enabled = 1;
			// Reply names are matched ignoring case. A non-numeric NewEnabled throws and yields
			// null, and only the value 1 counts as enabled.
			for(int i=0; i<nvps.length; i++)
			{
				NameValuePair2 nvp = nvps[i];
				String name = nvp.getName();
				if(name == null)
					continue;
				else if(name.equalsIgnoreCase("NewInternalClient"))
					localHostIP = nvp.getValue();
				else if(name.equalsIgnoreCase("NewPortMappingDescription"))
					portMappingName = nvp.getValue();
				else if(name.equalsIgnoreCase("NewEnabled"))
					enabled = Integer.parseInt(nvp.getValue());
			}
			return new PortMapping(port, tcp, localHostIP, portMappingName, enabled==1);
		}
		
		catch(Throwable t)
		{			
			return null;
		}
	}
	
	/**
	 * Gets the generic port mappings.
	 *
	 * @return the generic port mappings
	 */
	protected PortMapping[] getGenericPortMappings ()
	{
		// Entries are read by index from 0 until a call throws, an entry repeats the previous port
		// and protocol, or 512 entries have been read.
		ServiceAction getGenericPortMappingEntryAction = service.getAction("GetGenericPortMappingEntry");
		if(getGenericPortMappingEntryAction == null)
			return new PortMapping[0];
		
		List<PortMapping> mappings = new ArrayList<PortMapping>();
		PortMapping lastMapping = null;
		int index=0;
		for(index=0; index < 512; ++index)
		{
			try
			{
				Action2 action = getGenericPortMappingEntryAction.createAction();
				action.addArgument(new NameValuePair2("NewPortMappingIndex", "" + index));
				NameValuePair2 nvps[] = action.invoke();
				int externalPort=0;
				boolean tcp=false;
				String localHost=null;
				String name="";
				int enabled = 1;
				for(int i=0; i<nvps.length; i++)
				{
					NameValuePair2 nvp = nvps[i];
					String n = nvp.getName();
					if(n == null)
						continue;
					else if(n.equalsIgnoreCase("NewExternalPort"))
						externalPort = Integer.parseInt(nvp.getValue());
					else if(n.equalsIgnoreCase("NewProtocol"))
						tcp = nvp.getValue().equalsIgnoreCase("TCP");
					else if(n.equalsIgnoreCase("NewInternalClient"))
						localHost = nvp.getValue();
					else if(n.equalsIgnoreCase("NewPortMappingDescription"))
						name = nvp.getValue();
					else if(n.equalsIgnoreCase("NewEnabled"))
						enabled = Integer.parseInt(nvp.getValue());
				}
				// Some devices return the same entry again at higher indexes, so a repeat of the
				// previous port and protocol ends the table.
				if(lastMapping != null && lastMapping.getPort() == externalPort && lastMapping.isTcp() == tcp)
					break;
				else
				{
					lastMapping = new PortMapping(externalPort, tcp, localHost, name, enabled==1);
					mappings.add(lastMapping);
				}
			}
			
			catch(Throwable t)
			{
				// No further entries; keep the mappings read so far.
				break;
			}
		}
		
		PortMapping[] map = new PortMapping[mappings.size()];
		mappings.toArray(map);
		return map;
	}
}
