package com.zalrelix.portmap;

import com.zalrelix.utility.DocumentWrapper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the XML device descriptor files.
 * Used to find devices hosted on a node, or the internet connection settings.
 */
public class DeviceDescriptor 
{
	private RootDeviceInfo parent;
	private String type;
	private String friendlyName;
	private List<DeviceDescriptor> devices=new ArrayList<DeviceDescriptor>();
	private List<UPnPService> services= new ArrayList<UPnPService>();
	
	/**
	 * Instantiates a new device.
	 *
	 * @param doc the XML descriptor document.
	 * @param parent the parent of this descriptor.
	 * @param node the node of the device descriptor.
	 */
	
	protected DeviceDescriptor(DocumentWrapper doc, RootDeviceInfo parent, Node node, StringBuffer log, String padding) 
	{
		// Builds the tree recursively. Each element under ServiceList becomes a UPnPService and
		// each element under DeviceList a nested DeviceDescriptor sharing the same root. The
		// padding grows by one tab per level so the log shows the nesting.
		this.parent = parent;
		this.type = doc.getValue(doc.getChild(node, "DeviceType")).trim();
		this.friendlyName = doc.getValue(doc.getChild(node, "FriendlyName")).trim();
		log.append(padding + "Device Added\n" + padding + "\tFriendly Name: " + friendlyName + "\n" + padding + "\tType: " + type + "\n");
		
		Node serviceList = doc.getChild(node, "ServiceList");
		if(serviceList != null)
		{
			NodeList serviceNodes = serviceList.getChildNodes();
			for(int i=0; i<serviceNodes.getLength(); ++i)
			{
				Node serviceNode = serviceNodes.item(i);
				// Text and other non-element nodes between entries are skipped.
				if(!doc.isElement(serviceNode))
					continue;
				else
					services.add(new UPnPService(doc, this, serviceNode, log, padding + "\t"));
			}
		}
		
		Node devicesNode = doc.getChild(node, "DeviceList");
		if(devicesNode != null)
		{
			NodeList deviceNodes = devicesNode.getChildNodes();
			for(int i=0; i<deviceNodes.getLength(); ++i)
			{
				Node deviceNode = deviceNodes.item(i);
				if(!doc.isElement(deviceNode))
					continue;
				else
					devices.add(new DeviceDescriptor(doc, parent, deviceNode, log, padding + "\t"));
			}
		}
	}
	
	/**
	 * Gets the relative or absolute URL, depending on the root device setting.
	 *
	 * @param url the url specified for a device or service on the network, which may be relative or absolute to the root devices URLBase element or its location URL.
	 * @return an absolute URL.
	 */
	protected String resolveUrl(String url)
	{
		// Resolution always goes through the root, so every device in the tree uses the root's
		// URLBase and location.
		return parent.resolveUrl(url);
	}
	
	/** Gets the root of the device descriptor. 
	 * 
	 * @return The root. */
	protected RootDeviceInfo getRoot()
	{
		return parent;
	}
	
	/**
	 * Gets the type of Device.
	 *
	 * @return the type of Device.
	 */
	protected String getType()
	{
		return type;
	}
	
	/**
	 * Gets the friendly name.
	 *
	 * @return the friendly name.
	 */
	protected String getFriendlyName()
	{
		return friendlyName;
	}
	
	/**
	 * Gets the sub devices.
	 *
	 * @return the sub devices, an empty array if there are no subdevices described.
	 */
	protected DeviceDescriptor[] getSubDevices()
	{
		// A new array is returned on each call, so callers cannot change the device list through
		// it.
		DeviceDescriptor[] d = new DeviceDescriptor[devices.size()];
		devices.toArray(d);
		return d;
	}
	
	/**
	 * Find a sub device.
	 *
	 * @param type the type
	 * @return the device
	 */
	protected DeviceDescriptor findDevice(String type)
	{
		// Depth-first search: this device first, then each sub device in descriptor order,
		// comparing types without case. Returns null when nothing matches.
		if(getType().equalsIgnoreCase(type))
			return this;
		
		DeviceDescriptor[] sub = getSubDevices();
		for(int j=0; j<sub.length; ++j)
		{
			DeviceDescriptor disovered = sub[j].findDevice(type);
			if(disovered != null)
				return disovered;
		}
		return null;
	}
	
	/**
	 * Gets the service.
	 *
	 * @param type the type
	 * @return the service
	 */
	protected UPnPService getService(String type)
	{	
		// Only this device's own services are searched, not those of sub devices. The first
		// case-insensitive match wins.
		UPnPService[] services = getServices();
		for(int i=0; i<services.length; ++i)
		{
			if(services[i].getServiceType().equalsIgnoreCase(type))
				return services[i];
		}

		return null;
	}
	
	/**
	 * Gets the device services.
	 *
	 * @return the services
	 */
	protected UPnPService[] getServices()
	{
		UPnPService[] svcs = new UPnPService[services.size()];
		services.toArray(svcs);
		return svcs;
	}
}
