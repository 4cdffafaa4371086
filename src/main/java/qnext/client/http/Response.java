package qnext.client.http;

import com.zalrelix.utility.DigestTool;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import qnext.client.server.QnextServerCore;
import qnext.services.api.ResourceAPI;

/**
 * This class represents an HTTP response interface.
 * It collects headers and body content and writes
 * them to the client session.
 */
public final class Response
{
	public static final String CONTENT_ENCODING   = "Content-Encoding";
	public static final String CONTENT_LENGTH     = "Content-Length";
	public static final String CONTENT_TYPE       = "Content-Type";
	public static final String LAST_MODIFIED      = "Last-Modified";
	public static final String CONNECTION		  = "Connection";
	public static final String LOCATION			  = "Location";
	public static final String SERVER		   	  = "Server";

	public static final String IF_MODIFIED_SINCE  = "If-Modified-Since";
	public static final String IF_NONE_MATCH	  = "If-None-Match";
	public static final String EXPIRES		      = "Expires";
	public static final String PRAGMA		      = "Pragma";
	public static final String NO_CACHE			  = "no-cache";
	public static final String TEXT_HTML          = "text/html";
	public static final String KEEP_ALIVE         = "Keep-Alive";
	public static final String CLOSE              = "Close";
	public static final String CACHE_CONTROL      = "Cache-Control";
	public static final String SET_COOKIE		  = "Set-Cookie";
	public static final String ETAG				  = "ETag";

	/**
	 * Status strings hold the code followed by a space and no reason phrase.
	 */
	protected static final String SERVER_NAME         = "Qnext HTTP Application Link";
	protected static final String STATUS_OK           = "HTTP/1.1 200 ";
	protected static final String STATUS_NOT_MODIFIED = "HTTP/1.1 304 ";
	protected static final String STATUS_NOT_FOUND    = "HTTP/1.1 404 ";
	protected static final String STATUS_MOVED       = "HTTP/1.1 301 ";

	protected static final String DATE_ZONE = "GMT";

	protected static final int BUFFER_SIZE = 8192;



	

	//--------------------------------------------------------------
	//                Instance Data Members
	private StringBuffer body = new StringBuffer(BUFFER_SIZE);
	/**
	 * Keys are case-sensitive here, unlike in Request. Every lookup in this class uses the
	 * constants above.
	 */
	private Hashtable<String,String> headers = new Hashtable<String,String>();
	private HTTPConnect connection = null;
	
	
	/**
	 * Create a new instance object
	 */
	public Response(HTTPConnect connection)
	{ this.connection = connection; }	
	
	
	private QnextServerCore getServer()
	{ return connection.session.getPeerThread().getEngine(); }
	
	
	/**
	 * Internal method to prepare for a new response
	 */
	protected void reset()
	{
		// The body is replaced rather than cleared.
		headers.clear();
		body = new StringBuffer(BUFFER_SIZE);
	}
	
	
	/**
	 * Retrieves the current header if it already exists.  This method
	 * should be invoked to check for an existing header.
	 * @param key header key of interest
	 * @returns current header (null if not found)
	 */
	public String getHeader(String key)
	{ return headers.get(key); }
	
	
	/**
	 * Allows an application running within the server to add a generic
	 * HTTP header to the response set.  If there is already a value for
	 * the key, it is replaced.
	 * @param key header key
	 * @param value header value
	 */
	public void addHeader(String key, String value)
	{ headers.put(key,value); }
	
	
	/**
	 * Allows the user to remove a value for a header previously
	 * established for the response header.
	 * @param key header key of header to be removed
	 */
	public void removeHeader(String key)
	{ headers.remove(key); }
	
	
	/**
	 * Adds contextual data headers that are not application-specific
	 * to the response.
	 */
	private void addDefaultHeaders()
	{
		// Server is always overwritten. Connection is set only when the application has not set
		// one.
		addHeader(SERVER,SERVER_NAME);

		if (getHeader(CONNECTION) == null)
		{
			if (connection.session.isKeepAlive())
			{ addHeader(CONNECTION,KEEP_ALIVE); }
			else addHeader(CONNECTION,CLOSE);
		}
	}
	
	
	/**
	 * Writes all currently stored headers to the session with a HTTP
	 * response string at the beginning and a terminating blank line at
	 * the end.
	 */
	protected void writeHeaders(String responseString)
	{
		// Default headers are added first so that they are included in the output. Header lines
		// come out in Hashtable order, not insertion order.
		addDefaultHeaders();
		
		if (getServer().hasDebugToken("http"))
		{ System.out.println("<Writing HTTP Response> " + responseString); }
		
		connection.session.sendText(responseString,true);
		
		Enumeration<String> headerKeys = headers.keys();
		// Pairing relies on keys() and elements() walking the same unchanged table in the same
		// order, so headers must not change during this loop.
		Enumeration<String> headerValues = headers.elements();

		while (headerKeys.hasMoreElements())
		{
			String key = headerKeys.nextElement();
			String value = headerValues.nextElement();
			connection.session.sendText(key+": "+value,true);
			
			if (getServer().hasDebugToken("http"))
			{ System.out.println("<Writing HTTP Header> " + key + ": " + value); }
		}
		// The blank line ends the header block; body bytes follow.
		connection.session.sendText("",true);
		
		if (getServer().hasDebugToken("http"))
		{ System.out.println("<Writing HTTP Header> "); }	
		
	}

	
	/**
	 * Sends the body of the HTTPResponse object to the session as well
	 * as all headers. A caller application might wish to add headers as
	 * well.
	 * 
	 * If the charset is specified, UTF-16 encoding will be applied.
	 * 
	 * This method will automatically set the content length header and the
	 * content type header if not already established in the response.
	 */
	public void commit(String status, boolean charset)
	{
		// This CRLF is counted in Content-Length. Example: body "Hello" is 7 bytes in UTF-8, or 16
		// in UTF-16 (a 2-byte byte order mark plus 7 chars of 2 bytes each).
		body.append("\r\n");
		
		byte[] responseBytes = new byte[0];
		// Both charsets are required on every Java platform. If encoding ever failed, an empty
		// body would go out with Content-Length 0.
		try { responseBytes = body.toString().getBytes(charset ? "utf-16" : "utf-8"); }
		catch (java.io.UnsupportedEncodingException ex)
		{ ex.printStackTrace(); }
		
		// Always overwrites any Content-Length the application set.
		addHeader(CONTENT_LENGTH,""+responseBytes.length);
		
		// A Content-Type set by the application is kept. The default names the same charset used
		// to encode the body.
		if (headers.get(CONTENT_TYPE) == null)
		{ addHeader(CONTENT_TYPE,"text/html; charset=" + (charset ? "utf-16" : "utf-8")); }				
		
		writeHeaders(status);
		connection.session.sendBinary(responseBytes);
	}
	
	
	/**
	 * Sends the body of the HTTPResponse object to the session as well
	 * as all headers, with an OK status.
	 * 
	 * If the charset is specified, UTF-16 encoding will be applied.
	 * 
	 * This method will automatically set the content length header and the
	 * content type header if not already established in the response.
	 */
	public void commit(boolean charset)
	{ commit(STATUS_OK,charset); }	
	
	
	/**
	 * Sends current headers and response body to the client with the
	 * setting that the charset is not to be used.
	 */
	public void commit()
	{ commit(STATUS_OK,false); }

	
	/**
	 * Writes a single line of text to the response body
	 */
	public void outln(String text)
	{ body.append(text+"\r\n"); }
	
	
	/**
	 * Writes raw text to the response body
	 */
	public void out(String text)
	{ body.append(text); }
	
	
	/**
	 * Writes a raw string buffer to the response
	 */
	public void out(StringBuffer text)
	{ body.append(text); }
	
	
	/**
	 * Writes raw bytes with no headers. Used to stream a body after send was called with null
	 * data.
	 */
	public boolean send(byte[] data)
	{
		if (getServer().hasDebugToken("http"))
		{ System.out.println("HTTP content: writing streaming data: " + data.length + " bytes"); }
		
		return connection.session.sendBinary(data);
	}
	
	
	private boolean isImage(String mime)
	{ return (mime == null) ? false :  mime.toLowerCase().startsWith("image"); }
	
	
	/**
	 * Splits on commas and trims each tag. Tags are compared literally, so a quoted tag only
	 * matches a quoted digest.
	 */
	private String[] getIfNoneMatchTags()
	{
		String list = connection.request.getHeader(IF_NONE_MATCH);
		if (list == null) { return null; }

		try { 
			StringTokenizer tk = new StringTokenizer(list,",");
			String[] ret = new String[tk.countTokens()];

			int index = 0;
			while (tk.hasMoreTokens())
			{ ret[index++] = tk.nextToken().trim(); }

			return ret;
		} 
		catch (Throwable t)
		{ 	
			t.printStackTrace(); 
			return null; 
		}
	}
	

	/**
	 * A "*" tag matches any data.
	 */
	private boolean matchesEtag(String[] etags, byte[] data)
	{
		if (etags == null) { return false; }
		String etag = DigestTool.getHashValue("MD5",data);

		for (int i = 0; i < etags.length; i++)
		{
			if (etag.equals(etags[i])) { return true; }
			if (etags[i].equals("*")) { return true; }
		}
		
		return false;
	}

	
	/**
	 * Returns true only when a 304 with headers and no body was sent, and false after a full 200.
	 * With null data no cache check is made and no Content-Length is set, so the caller streams
	 * the body.
	 */
	public boolean send(byte[] data, String contentType, long lastModified, boolean allowCaching)
	{
		if (contentType != null && getHeader(CONTENT_TYPE) == null)
		{ 
			this.addHeader(CONTENT_TYPE,contentType); 

			if (getServer().hasDebugToken("http"))
			{ System.out.println("Adding HTTP content header: Content-Type = " + contentType); }
		}
		
		if (data != null)
		{
			String[] tags = getIfNoneMatchTags();
			boolean isEtag = matchesEtag(tags, data);

			// An ETag match takes precedence. If-Modified-Since is consulted only when the request
			// has no If-None-Match header at all.
			if (allowCache() && isEtag && allowCaching)
			{
				if (getServer().hasDebugToken("http"))
				{ System.out.println("HTTP content: Responding with cached=true (etag match)"); }
				
				this.writeHeaders(STATUS_NOT_MODIFIED);
				return true;
			}
			
			// modifiedSince is true when the client's date equals the file's date to the second,
			// so this branch also answers 304.
			if (allowCache() && modifiedSince(lastModified) && allowCaching && tags == null)
			{
				if (getServer().hasDebugToken("http"))
				{ System.out.println("HTTP content: Responding with cached=true (if-modified-since)"); }
				
				this.writeHeaders(STATUS_NOT_MODIFIED);
				return true;
			}
			
			if (this.getHeader(CONTENT_LENGTH) == null)
			{ this.addHeader(CONTENT_LENGTH,""+data.length); }
		}
		
		// A negative lastModified omits Last-Modified.
		if (lastModified >= 0 && this.getHeader(LAST_MODIFIED) == null)
		{ 
			this.addHeader(LAST_MODIFIED,formatDate(lastModified)); 

			if (getServer().hasDebugToken("http"))
			{ System.out.println("Adding HTTP content header: Last-Modified = " + formatDate(lastModified)); }
		}
		
		if (this.getHeader(ETAG) == null && data != null)
		{
			String tag = DigestTool.getHashValue("MD5",data);
			if (tag != null)
			{ this.addHeader(ETAG,tag); }
		}
		
		// Images expire 24 hours ahead: 24 * 60 * 60 * 1000 = 86,400,000 ms.
		if (isImage(contentType) && this.getHeader(EXPIRES) == null) 
		{ this.addHeader(EXPIRES,formatDate(System.currentTimeMillis() + (24L * 60L * 60L * 1000L))); }
		
		if (getServer().hasDebugToken("http"))
		{ System.out.println("HTTP content: writing headers"); }

		this.writeHeaders(STATUS_OK);

		if (getServer().hasDebugToken("http"))
		{
			if (data != null)
			{ System.out.println("HTTP content: writing data: " + data.length + " bytes"); }
			else System.out.println("HTTP content: binary data = null, streaming data assumed");
		}
		
		if (data != null)
		{ connection.session.sendBinary(data); }

		return false;
	}
	

	public boolean send(Class claz, String resource)
	{
		if (getServer().hasDebugToken("http"))
		{ System.out.println("HTTP request to send: " + resource); }		
		
		// All leading slashes are removed, e.g. "//img/a.png" becomes "img/a.png".
		while (resource.startsWith("/"))
		{ resource = resource.substring(1); }
			
		// Any ".." is rejected with headers only, including names like "a..b.png".
		if (resource.indexOf("..") >= 0)
		{ 
			if (getServer().hasDebugToken("http"))
			{ System.out.println("HTTP resource uses illegal relative path: " + resource); }

			writeHeaders(STATUS_NOT_FOUND);
			return false; 
		}
		
				
		String className = claz.getName().replace('.','/');
			
		// Example: class "com.example.web.App" gives root "com/example/web/wwwroot/". Only a
		// .class resource carrying this full prefix is cut to the part after it.
		String root = className.substring(0, className.lastIndexOf("/")) + "/wwwroot/";
	
		if (resource.toLowerCase().endsWith(".class") && resource.toLowerCase().startsWith(root))
		{ resource = resource.substring(root.length()); }


		byte[] data = ResourceAPI.getServiceResource(claz,resource, "/wwwroot");
		long lastModified = ResourceAPI.getServiceResourceTime(claz, resource, "/wwwroot");
		
		if (getServer().hasDebugToken("http") && data != null)
		{ System.out.println("HTTP resource found: " + data.length + " bytes"); }
		

		// The service may veto the resource; a veto is answered like a missing resource.
		if (data != null && !connection.session.getService().sendingResource(connection,resource))
		{ data = null; }
		

		if (data != null)
		{ 
			// Returns true even when send answered 304.
			send(data,MimeTypes.getMimeType(resource),lastModified,true); 
			return true;
		}
		
		if (getServer().hasDebugToken("http"))
		{ System.out.println("HTTP resource not found: Responding with file not found (404)"); }

		writeHeaders(STATUS_NOT_FOUND);
		return false;
	}
	
	
	/**
	 * US locale and GMT keep day and month names in the HTTP date form, e.g. 0 gives "Thu, 01 Jan
	 * 1970 00:00:00 GMT". A new formatter per call avoids sharing a SimpleDateFormat, which is not
	 * thread-safe.
	 */
	private String formatDate(long millis)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		java.util.Date now = new java.util.Date(millis);
		return formatter.format(now);
	}
	
	
	/**
	 * Drops the weekday and anything after ';', e.g. "Thu, 01 Jan 1970 00:00:00 GMT; length=12"
	 * gives "01 Jan 1970 00:00:00 GMT". Unparseable text, such as an empty string, is returned
	 * unchanged.
	 */
	private String stripDate(String text)
	{
		try
		{
			StringTokenizer tk = new StringTokenizer(text,";");		
			String date = tk.nextToken();
			return date.substring(date.indexOf(",")+1).trim();
		}
		catch (Exception ex)
		{ return text; }
	}
	
	
	public boolean modifiedSince(long fileModified)
	{
		String cachedDate = connection.request.getHeader(IF_MODIFIED_SINCE);

		if (cachedDate != null)
		{
			cachedDate = stripDate(cachedDate);
			String modDate = stripDate(formatDate(fileModified));

			// Only an exact string match counts. A client date later than the file's returns
			// false.
			if (modDate.equalsIgnoreCase(cachedDate))
			{ return true; }
		}

		return false;
	}
	
	
	protected boolean allowCache()
	{
		String pragma = connection.request.getHeader(PRAGMA);
		if (pragma != null)
		{
			if (pragma.equalsIgnoreCase(NO_CACHE))
			{ return false; }
		}
		return true;
	}
}
