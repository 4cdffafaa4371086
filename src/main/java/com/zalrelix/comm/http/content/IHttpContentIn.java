package com.zalrelix.comm.http.content;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A contentLength of -1 means the length is unknown, and implementations must accept it.
 */
public interface IHttpContentIn  extends IHttpContent
{
    /**Create stream, which receives message content. Do not forget dispose it 
	 * @param contentLength message content length to receive. It may be undefined ( -1 ) */
	OutputStream createOutStream ( long contentLength ) throws IOException;
}
