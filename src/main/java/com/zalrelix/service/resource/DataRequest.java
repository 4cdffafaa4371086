package com.zalrelix.service.resource;

import java.util.Collections;
import java.util.Map;

public class DataRequest
{
	private String preferredType;
	private Map<String,Object> properties;
	
	public DataRequest(String preferredType,Map<String,Object> properties)
	{
		this.preferredType = preferredType;
		// The wrapper is read-only but is not a copy, so later changes the caller makes to the
		// passed map still show. A null map throws NullPointerException here.
		this.properties = Collections.unmodifiableMap(properties);
	}
	
	/**
	 * @return	The MIME type of the preferred data that the client wishes to receive.
	 * A value of null indicates that the the client has no preference.
	 */
	public String getPreferredType()
	{
		return preferredType;
	}
	
	/**
	 * @return	The properties to be applied to the requested resource.
	 */
	public Map<String,Object> getProperties()
	{
		return properties;
	}
}
