package com.zalrelix.portmap;

import com.zalrelix.utility.DocumentWrapper;

import org.w3c.dom.Node;

/**
 * The Class ServiceAction.
 */
public class ServiceAction 
{
	private UPnPService service;
	private String name;
	
	/**
	 * Instantiates a new service action.
	 *
	 * @param doc the XML descriptor document
	 * @param service the service
	 * @param action the action
	 */
	protected ServiceAction(DocumentWrapper doc, UPnPService service, Node action)
	{
		this.service = service;
		// The name is trimmed so that surrounding whitespace in the descriptor does not break
		// lookups by action name.
		name = doc.getValue(doc.getChild(action, "name")).trim();
	}
		
	/**
	 * Gets the name of the service action.
	 *
	 * @return the name of the service action.
	 */
	protected String getName()
	{
		return name;
	}
	
	/**
	 * Gets the service.
	 *
	 * @return the service
	 */
	protected UPnPService getService()
	{
		return service;
	}
	
	/**
	 * Creates the action.
	 *
	 * @return the action
	 */
	protected Action2 createAction()
	{
		// A new Action2 is made on each call, so arguments added for one invocation are never
		// shared with another.
		return new Action2(this);
	}
}
