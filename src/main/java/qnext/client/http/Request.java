package qnext.client.http;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;

/**
 * This class represents an HTTP request interface.
 * It provides easy access to query string parameters
 * and headers.
 * 
 * All parameter keys are converted to lower case.
 */
public final class Request
{
	/**
	 * Header key for cookies.
	 */
	public static final String COOKIE = "cookie";
	
	/**
	 * Header key for the host that the request was addressed to.
	 */
	public static final String HOST = "host";

	
	/**
	 * Contains information from parsed headers
	 */
	private Hashtable<String,String> headers = new Hashtable<String,String>();
	
	
	/**
	 * Contains string information parsed from GET/POST
	 * parameters
	 */
	private Hashtable<String,String> params = new Hashtable<String,String>();
	
	
	/**
	 * Input data values (strings or parts)
	 */
	private Hashtable<String,Object> queries = new Hashtable<String,Object>();

	
	/**
	 * Buffer containing binary data from POST
	 */
	private byte[] binaryQuery = null;
	
		
	/*
	 * Owning connection
	 */
	private HTTPConnect connection = null;
	
	
	/**
	 * Create a new instance object
	 */
	public Request(HTTPConnect connection)
	{ this.connection = connection; }

	
	/**
	 * Clears the internal tables in case they are used again
	 */
	protected void clear()
	{
		// The owning connection is kept; only per-request data is dropped.
		headers.clear();
		params.clear();
		queries.clear();
		binaryQuery = null;
	}
	

	/**
	 * Returns the input unchanged when decoding fails, e.g. for a malformed escape such as "%zz".
	 * A '+' decodes to a space.
	 */
	protected static String urlDecode(String str)
	{
		try {
			return URLDecoder.decode(str,"utf-8");
		} 
		catch (Exception ex)
		{ return str; }
	}
	
	
	/**
	 * @return the posted data encoding format 
	 */
	public String getEncoding()
	{ return connection.request.getHeader("Content-Encoding"); }
	
	
	/**
	 * @return the posted data type
	 */
	public String getContentType()
	{ return connection.request.getHeader("Content-Type"); }
	
	
	/**
	 * @return the posted data length (might be binary or text)
	 */
	public int getContentLength()
	{ 
		// -1 when the header is absent or not a valid int, e.g. "12a" or a value above
		// Integer.MAX_VALUE.
		String value = connection.request.getHeader("Content-Length");
		if (value == null) { return -1; }
		
		try { return Integer.parseInt(value); } 
		catch (Exception ex)
		{ return -1; }
	}

	
	/**
	 * 
	 * @return the number of header key-value
	 *         pairs in this instance.
	 */
	public int countHeaders()
	{ return headers.size(); }

	
	/**
	 * @param index integer from zero until countHeaders - 1
	 * @return a header key string from the numeric index;
	 */
	public String getHeaderKey(int index)
	{
		if (index < 0 || index >= headers.size())
		{ return null; }
		
		// Hashtable enumeration order is unspecified, so an index is stable only while the table
		// is unchanged. Each call walks from the start, which makes reading every key quadratic.
		Enumeration<String> e = headers.keys();
		while (index > 0)
		{ 
			index--; 
			e.nextElement(); 
		}
		
		return e.nextElement().toString();
	}
	
		
	/**
	 * 
	 * @return the host parameter value to this request
	 *         (This is an important part of the URL).
	 */
	public String getHost()
	{ return getHeader(HOST); }


	/**
	 * 
	 * @return a string which indicates which URL protocol
	 *         is being used (http or https).
	 */
	public String getURLProtocol()
	{
		// A non-null override wins over the socket type.
		String override = connection.getProtocolOverride();
		if (override != null) { return override; }
		
		return (connection.session.getPeerThread().getConnection().getSocket() instanceof SSLSocket)
		? "https"
		: "http";
	}
	
	
	/**
	 * 
	 * @return the port that was used for the connection to
	 *         occur, which is embedded in the URL;
	 */
	public int getPort()
	{
		// CHECKS PORT OVERRIDE
		
		int port = connection.getPortOverride();
		// 0 means no override.
		if (port != 0) { return port; }
		
		// DEFAULT PORT FOR THE SOCKET TYPE
		
		port = (connection.session.getPeerThread().getConnection().getSocket() instanceof SSLSocket)
		? 443
		: 80;
		
		// The port comes from the Host header, e.g. "example.com:8080" gives 8080. Without a port
		// the default is kept: 443 on an SSL socket, 80 otherwise.
		String parts = getHost();		
		if (parts == null) { return port; }
		
		int p = parts.lastIndexOf(":");
		// p <= 0 covers both a missing colon and a colon in the first position. A non-numeric
		// tail, e.g. "[::1]" giving "1]", also falls back to the default.
		if (p <= 0) { return port; /* WAS NOT FOUND */ }
		parts = parts.substring(p+1);
		
		try { return Integer.parseInt(parts); }
		catch (Exception ex)
		{ return port; }
	}
	
	
	/**
	 * @param key header key
	 * @return the header value for the key (null if none)
	 */
	public String getHeader(String key)
	{ return headers.get(key.toLowerCase()); }
	
	
	/**
	 * Associate a new header into this request
	 * @param key header key
	 * @param value new header value
	 */
	public void putHeader(String key, String value)
	{ headers.put(key.toLowerCase(),value); }
	
	
	
	/**
	 * 
	 * @return the number of parameter key-value
	 *         pairs in this instance.
	 */
	public int countParams()
	{ return params.size(); }
	
	
	/**
	 * @param index integer from zero until countParams - 1
	 * @return a parameter key string from the numeric index
	 */
	public String getParamKey(int index)
	{
		if (index < 0 || index >= params.size())
		{ return null; }
		
		Enumeration<String> e = params.keys();
		while (index > 0)
		{ 
			index--; 
			e.nextElement(); 
		}
		
		return e.nextElement().toString();
	}
	
	
	/**
	 * @param key parameter key corresponding to a specific
	 *        GET/POST parameter
	 * @return the value associated with that parameter
	 */
	public String getParam(String key)
	{ return params.get(key.toLowerCase()); }

	
	/**
	 * Associates a new string parameter into this request
	 * @param key parameter key
	 * @param value new parameter value
	 */
	protected void putParam(String key, String value)
	{ params.put(key.toLowerCase(),value); }
	
	
	
	/**
	 * 
	 * @return the number of input data key-value
	 *         pairs in this instance.
	 */
	public int countQuery()
	{ return queries.size(); }
	
	
	/**
	 * @param index integer from zero until countQuery - 1
	 * @return a query key string from the numeric index
	 */
	public String getQueryKey(int index)
	{
		if (index < 0 || index >= queries.size())
		{ return null; }
		
		Enumeration<String> e = queries.keys();
		while (index > 0)
		{ 
			index--; 
			e.nextElement(); 
		}
		
		return e.nextElement().toString();
	}
	
	
	/**
	 * @param key parameter key corresponding to a specific
	 *        POST data value
	 * @return the value associated with that parameter
	 */
	public Object getQuery(String key)
	{ return queries.get(key.toLowerCase()); }

	
	/**
	 * Associates a new string query value into this request
	 * @param key parameter key
	 * @param value new parameter value
	 */
	protected void putQuery(String key, String value)
	{ queries.put(key.toLowerCase(),value); }
	
	
	/**
	 * Associates a part query value into this request
	 * @param key
	 * @param part
	 */
	protected void putPart(String key, Part part)
	{ queries.put(key.toLowerCase(),part); }
	
	
	/**
	 * The prefix test ignores case, so parameters after the type, such as a charset, do not
	 * matter.
	 */
	public boolean isBinaryQuery()
	{ 
		boolean isBinary = false;
		String type = getContentType();
		if (type != null)
		{ isBinary = type.toLowerCase().startsWith("application/octet-stream"); }
		
		return isBinary;
	}

	
	public boolean isMultipart()
	{ 
		boolean isMultipart = false;
		String type = getContentType();
		if (type != null)
		{ isMultipart = type.toLowerCase().startsWith("multipart/form-data"); }
		
		return isMultipart;
	}

	
	public byte[] getBinaryQuery()
	{ return binaryQuery; }

	
	protected void setBinaryQuery(byte[] binary)
	{ this.binaryQuery = binary; }

	
	
	public String getStringParameter(String name)
	throws ParameterException
	{
		Object value = getQuery(name);
		
		// An absent key yields null, which also fails this test, so a missing parameter throws
		// here too.
		if (!(value instanceof String))
		{ throw(new ParameterException(name+" parameter is part data")); }
		
		String ret = (String)value;
		
		if (getEncoding() != null)
		{ 
			// Reinterprets the value's UTF-8 bytes in the charset named by Content-Encoding. An
			// unknown charset name leaves the value as it was.
			try { ret = new String(ret.getBytes("utf-8"),getEncoding()); }
			catch (Exception ex) { /* IGNORE, NO CONVERSION */ }
		}
		
		return ret;
	}
	
	
	/**
	 * Any failure, including a missing or part-valued parameter, returns defValue.
	 */
	public String getStringParameter(String name, String defValue)
	{
		
		try { return getStringParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
	

	/**
	 * Surrounding spaces are not trimmed, so " 5" throws NumberFormatException.
	 */
	public int getIntegerParameter(String name)
	throws ParameterException, java.lang.NumberFormatException
	{ 
		String temp = getStringParameter(name);
		return Integer.parseInt(temp);
	}
	
	
	public int getIntegerParameter(String name, int defValue)
	{ 
		try { return getIntegerParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
	

	public short getShortParameter(String name)
	throws ParameterException, java.lang.NumberFormatException
	{ 
		String temp = getStringParameter(name);
		return Short.parseShort(temp);
	}
	
	
	public short getShortParameter(String name, short defValue)
	{ 
		try { return getShortParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
	
	
	public long getLongParameter(String name)
	throws ParameterException, java.lang.NumberFormatException
	{ 
		String temp = getStringParameter(name);
		return Long.parseLong(temp);
	}
	
	
	public long getLongParameter(String name, long defValue)
	{ 
		try { return getLongParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
	
	
	public float getFloatParameter(String name)
	throws ParameterException, java.lang.NumberFormatException
	{ 
		String temp = getStringParameter(name);
		return Float.parseFloat(temp);
	}
	
	
	public float getFloatParameter(String name, float defValue)
	{ 
		try { return getFloatParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
	
	
	public double getDoubleParameter(String name)
	throws ParameterException, java.lang.NumberFormatException
	{ 
		String temp = getStringParameter(name);
		return Double.parseDouble(temp);
	}
	
	
	public double getDoubleParameter(String name, double defValue)
	{ 
		try { return getDoubleParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
	

	public char getCharacterParameter(String name)
	throws ParameterException
	{
		String temp = getStringParameter(name);
		// Only the first character is returned; an empty value throws.
		if (temp.length() == 0)
		{ throw(new ParameterException(name+" is empty")); }
		
		return temp.charAt(0);
	}
	
	
	public char getCharacterParameter(String name, char defValue)
	{ 
		try { return getCharacterParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
	

	/**
	 * Values outside -128..127, e.g. "200", throw NumberFormatException.
	 */
	public byte getByteParameter(String name)
	throws ParameterException, java.lang.NumberFormatException
	{ 
		String temp = getStringParameter(name);
		return Byte.parseByte(temp);
	}
	
	
	public byte getByteParameter(String name, byte defValue)
	{ 
		try { return getByteParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
	

	public boolean getBooleanParameter(String name)
	throws ParameterException, java.lang.NumberFormatException
	{ 
		String temp = getStringParameter(name);
		
		// Only true/on/yes and false/off/no are accepted, ignoring case. Anything else, including
		// an empty value, throws NumberFormatException.
		if (temp.equalsIgnoreCase("true") ||
		    temp.equalsIgnoreCase("on"  ) ||
		    temp.equalsIgnoreCase("yes"))
		{ return true; }
		
		
		if (temp.equalsIgnoreCase("false") ||
			temp.equalsIgnoreCase("off"  ) ||
			temp.equalsIgnoreCase("no"))
		{ return false; }
		
		
		throw(new NumberFormatException("Parameter "+name+" value '"+temp+"' is not boolean"));
	}
	
	
	public boolean getBooleanParameter(String name, boolean defValue)
	{ 
		try { return getBooleanParameter(name); }
		catch (Exception ex)
		{ return defValue; }
	}
}
