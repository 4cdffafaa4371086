/*
 * Serializes an HttpRequest into a request line, headers, cookies and a closing blank line in one
 * ASCII buffer. It hands that buffer to a BufferWriter and then streams the body through
 * writeContent.
 */
package com.zalrelix.comm.http;

import org.apache.mina.common.ByteBuffer;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;
import java.util.Iterator;

//##############################################################################
//#  Purpose : Creates request packets. 
//#            Does not implement any transport logic 
//#============================================================================

//##############################################################################
public final class RequestWriter extends HttpEncoder {

	//==========================================================================      
	public static final void writeRequest(
			      final HttpRequest request, 
			      final BufferWriter writer) throws IOException {
						
	   //Create header buffer; it expands automatically when needed
	   ByteBuffer header = ByteBuffer.allocate(1024, false);
           // Starts at 1024 bytes; auto-expand lets long URLs or many headers grow the buffer
           // instead of overflowing it.
           header.setAutoExpand(true);
           
	   URL url = request.getUrl();
	   String host = request.getHost();
	   int port = request.getPort();

	   CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
	   String method =  request.getMethod();
	   header.putString(method, asciiEncoder);
	   header.putString(" ", asciiEncoder);

	   // CONNECT puts host:port in the request target, e.g. host h and port 443 give h:443.
	   if (method.equals("CONNECT")) {	
		   // For CONNECT requests use host and port as the request target
	      header.putString(host, asciiEncoder);
	      header.putString(":", asciiEncoder);
	      header.putString(port+"", asciiEncoder);
	   } 
	   else { 
		      //Check if we need to give full url in command line. 
	          if (request.isKeepAlive() && !request.getProtocol()
	        		  						.toLowerCase()
	        		  					    .equals("https")) {
	        	    // Keep-alive requests not using https put the absolute URL in the request
	        	    // line, adding / when the URL has no path. Others send only url.getFile, which
	        	    // defaults to /.
	        	    String urlText = url.toExternalForm();
					String file = url.getFile();
					if (null == file || file.length() == 0) {
						urlText += "/";
					}
				    header.putString(urlText, asciiEncoder);
			  } 
			  else {
					String file = url.getFile();
					if (null == file || file.length() == 0) {
						file = "/";
					}
				    header.putString(file, asciiEncoder);
			  }
	   }
	   header.putString(" HTTP/1.1", asciiEncoder);
	   header.put(crlf);

		// Host carries the port only when it differs from the scheme default; e.g. port 8080 over
		// http gives host:8080, while port 80 gives just host.
		String hostValue = host;
		if ((url.getProtocol().equals("http") && port != 80)
				|| (url.getProtocol().equals("https") && port != 443))
			hostValue += ":" + port;
		request.setHeader("Host", hostValue);

	   // Headers and cookies follow the request line, then the CRLF that ends the head. flip makes
	   // the buffer readable from its start up to the last byte written.
	   writeHeaders(request, header, asciiEncoder);
	   writeCookies(request, header, asciiEncoder);
	   header.put(crlf);
	   header.flip();
	   
	   if(logEnabled) logBuffer("Send head: ", header);
	   //Send header
	   writer.write(header, request);
	   
	   // The body, if any, goes out after the head through the same writer.
	   writeContent(request, writer); 
	}

	//==========================================================================
	
	private static final void writeCookies(
			   final HttpRequest request, 
			   final ByteBuffer header, 
			   final CharsetEncoder asciiEncoder) throws CharacterCodingException {
		
		   String cookieValue = buildCookieHeader(request.getCookies());
		   if (null != cookieValue) {
				header.putString("Cookie: ", asciiEncoder);
				header.putString(cookieValue, asciiEncoder);
				header.put(crlf);
		   }
	}
	//==========================================================================

	public static final String buildCookieHeader(final Collection<Cookie> cookies) {
		// Joins cookies as name=value separated by "; ", so a=1 and b=2 give a=1; b=2. A null or
		// empty collection gives null, so writeCookies adds no Cookie line.
		if(null != cookies && cookies.size() > 0) {
			StringBuilder cookiesHeader = new StringBuilder();
			Iterator<Cookie> iter = cookies.iterator();
			while(iter.hasNext()) {
				Cookie cookie = iter.next();
				cookiesHeader.append(cookie.getName())
				.append('=')
				.append(cookie.getValue());

				if (iter.hasNext()) {
					cookiesHeader.append("; ");
				}
			}            
			return cookiesHeader.toString();
		} else {
			return null;
		}
	}
}
