/*
 * Sends a POST with a body and content type, or a plain GET, to a URL and returns the response;
 * HttpConnector implements it, and HttpConnectorFactory.validateObject checks pooled objects
 * against it.
 */
package qnext.client.redirect.connection;

import com.zalrelix.comm.http.IHttpResponseClient;

import java.io.IOException;
import java.net.URL;

//*****************************************************************************
//DESCRIPTION:
/**
 *	HttpRequester Sends POST and GET requests to a URL
 */
//*****************************************************************************
public interface HttpRequester
{
  /**
   * HttpConnector sends a null body as empty content.
   */
  public IHttpResponseClient post(URL url, byte[] body, MimeType mimeType) throws IOException;
  public IHttpResponseClient get(URL url) throws IOException;
  
}
