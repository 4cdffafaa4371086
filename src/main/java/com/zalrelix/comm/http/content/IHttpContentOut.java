package com.zalrelix.comm.http.content;

import java.io.IOException;
import java.io.InputStream;

/**
 * Outgoing content, read by the sender through the stream from createInStream.
 */
public interface IHttpContentOut extends IHttpContent
{
	/**Create stream, which send message content. Do not forget dispose it
	 */
	InputStream createInStream () throws IOException;

	/** Get content length
	 * @return content length
	 */
	long getContentLength ();
}
