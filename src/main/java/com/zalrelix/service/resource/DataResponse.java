package com.zalrelix.service.resource;

import java.util.Collections;
import java.util.Map;

public class DataResponse
{
	private String mimeType;
	private Map<String,Object> properties;
	
	public DataResponse(String mimeType,Map<String,Object> properties)
	{
		this.mimeType = mimeType;
		// Read-only view over the caller's map, not a copy. Passing a null map throws
		// NullPointerException here.
		this.properties = Collections.unmodifiableMap(properties);
	}
	
	/**
	 * @return	The MIME type of the resource data to be returned or null
	 * if the resource has no data.
	 */
	public String getMimeType()
	{
		return mimeType;
	}
	
	/**
	 * @return	The properties of the data to be received.
	 */
	public Map<String,Object> getProperties()
	{
		return properties;
	}
}
