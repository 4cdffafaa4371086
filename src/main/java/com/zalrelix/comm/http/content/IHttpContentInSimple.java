package com.zalrelix.comm.http.content;

import java.io.IOException;
import java.io.OutputStream;

/**
 * In-memory incoming content; getAsBytes returns null before any stream exists.
 */
public interface IHttpContentInSimple extends IHttpContentIn
{
	/**Get content bytes
	 * @return null if content is not set
	 */
	byte[] getAsBytes ();

	/***
	* Write content bytes
	*@param stream - for write method
	*/
	void writeTo ( OutputStream stream ) throws IOException;
	
}
