package com.zalrelix.service.resource;

import java.util.Map;

/**
 * An IResource provides access to various types of resources data resources.
 * <br>
 */
public interface IResource
{
	/**
	 * Sentinel returned by getSize while the size is still unknown. Check for it before doing
	 * arithmetic on a size.
	 */
	public static final int SIZE_UNKNOWN = -1;
	
	public String[] getMimeTypes() throws ResourceException;
	public Map<String,Object> getProperties(String mimeType) throws ResourceException;
	
	/**
	 * @return The size of the stream being accessed.  IResource.SIZE_UNKNOWN
	 * may be returned if the size is still being determined.
	 */
	public long getSize();
}
