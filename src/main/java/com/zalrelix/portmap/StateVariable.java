package com.zalrelix.portmap;

import com.zalrelix.utility.DocumentWrapper;

import org.w3c.dom.Node;

/**
 * The Class StateVariable, one state variable of a UPnP service.
 */
public class StateVariable 
{
	private UPnPService service;
	private String name;
	
	/**
	 * Instantiates a new state variable.
	 *
	 * @param doc the XML descriptor document
	 * @param service the service
	 * @param variable the stateVariable node
	 */
	protected StateVariable(DocumentWrapper doc, UPnPService service, Node variable)
	{
		this.service = service;
		name = doc.getValue(doc.getChild(variable, "name")).trim();
	}
		
	/**
	 * Gets the name of the state variable.
	 *
	 * @return the name of the state variable.
	 */
	protected String getName()
	{
		return name;
	}
}
