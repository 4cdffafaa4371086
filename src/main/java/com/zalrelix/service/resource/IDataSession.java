package com.zalrelix.service.resource;

/**
 * An IDataSession abstracts a stream of bytes to be sent from a resource to a consumer.
 * It is initialized with a particular resource, data request, and data response.  Initialization
 * determines the quantity of data that will be returned to the consumer.  For many resources
 * the data MIME type will provide an indication of the quantity of data to be returned, either
 * specifically or in general terms such as low quality, medium quality, large scale, etc.
 */

public interface IDataSession
{
	/**
	 * Returns the next block of the stream's bytes; maximumChunkSize caps how many the caller will
	 * take at once.
	 */
	public byte[] getNextChunk(int maximumChunkSize) throws ResourceException;
	/**
	 * Ends this session's request; the consumer calls it once it stops reading.
	 */
	public void closeDataRequest();
	
	/**
	 * @return The size of the stream being accessed.  IResource.SIZE_UNKNOWN may be returned
	 * if the size is still being determined.
	 */	
	public long getSize();
	
	/**
	 * Returns a separate session limited to the range start to end of this stream.
	 */
	public IDataSession getDataSessionSegment(long start, long end);
	
	/**
	 * @return The response requested by the client.
	 */	
	public DataResponse getDataResponse();
}
