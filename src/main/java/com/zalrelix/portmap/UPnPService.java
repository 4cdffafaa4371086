package com.zalrelix.portmap;

import com.zalrelix.utility.DocumentWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps one service entry of a device description. It loads the service's actions and state
 * variables from the SCPD document and sends SOAP control requests to the control URL.
 */
public class UPnPService
{
    /**
     * Read timeout of 12 seconds. Only the raw socket in openPostConnection uses it; the
     * HttpURLConnection path keeps its own defaults.
     */
    private static final int timeoutMillis = 12000;
    private DeviceDescriptor device;
    private String serviceType;
    private String scpdUrl;
    private String controlUrl;
    private List<ServiceAction> actions = new ArrayList<ServiceAction>();
    private List<StateVariable> stateVariables = new ArrayList<StateVariable>();
    /**
     * load() sets this to true before fetching, so a failed fetch is never repeated and the
     * accessors then return whatever was parsed, possibly nothing.
     */
    private boolean loaded = false;
    
    /**
     * Constructor for a service 
     * 
     * @param parentDevice
     * @param serviceNode
     */
    protected UPnPService(DocumentWrapper doc, DeviceDescriptor parentDevice, Node serviceNode, StringBuffer sb, String indent)
    {
        // Must be assigned first, because resolveUrl below delegates to the parent device.
        device = parentDevice;
        // Trimmed because createServiceHandler compares the whole string, and surrounding
        // whitespace would make the match fail.
        serviceType = doc.getValue(doc.getChild(serviceNode, "ServiceType")).trim();
        scpdUrl = resolveUrl(doc.getValue(doc.getChild(serviceNode, "SCPDURL")));
        controlUrl = resolveUrl(doc.getValue(doc.getChild(serviceNode, "controlURL")));

        sb.append(indent + "Service Added\n" + indent + "\tType: " + serviceType + "\n" + indent + "\tDescription URL: " + scpdUrl + "\n" + indent + "\tControl URL: " + controlUrl + "\n");
        
        // Loads eagerly so the listing below shows parsed entries. Any failure inside load is
        // swallowed, which leaves both lists empty and only the service header listed.
        load();

        for (int i = 0; i < actions.size(); i++)
            sb.append(indent + "\t\tAction (" + i + ")  - " + actions.get(i).getName() + "\n");
        
        for (int i = 0; i < stateVariables.size(); i++)
            sb.append(indent + "\t\tVariable (" + i + ")  - " + stateVariables.get(i).getName() + "\n");
    }
    
    /**
     * Resolves a url according to the base URL information supplied in the root device descriptor.
     * 
     * @param url
     * @return
     */
    protected String resolveUrl(String url)
    {
        // Relative URLs are resolved using the base URL rules of the parent device.
        return device.resolveUrl(url);
    }

    /*-----------------------------------------------------------------------------------------------*/
    /*                             Accessor Methods                                                  */
    /*-----------------------------------------------------------------------------------------------*/
    
    /**
     * Returns the parent device descriptor.
     * 
     * @return
     */
    protected DeviceDescriptor getDevice()
    {
        return device;
    }
    
    /**
     * Returns the service type for this service.
     * 
     * @return
     */
    protected String getServiceType()
    {
        return serviceType;
    }

    /**
     * Return all actions defined in the service description.
     * 
     * @return
     */
    protected ServiceAction[] getActions()
    {
        if (! loaded)
            load();
        
        // Returns a fresh array, so callers can reorder or overwrite it without touching the
        // internal list.
        ServiceAction[] acts = new ServiceAction[actions.size()];
        
        actions.toArray(acts);
        
        return acts;
    }

    
    
    /**
     * Returns the action information for the specified action.
     * 
     * @param
     * @return
     */
    protected ServiceAction getAction(String name)
    {
        ServiceAction[] acts = getActions();
        
        // Names match case-insensitively and the first match wins. Returns null when there is no
        // match or nothing loaded.
        for (int i = 0; i < acts.length; i++)
            if (acts[i].getName().equalsIgnoreCase(name))
                return acts[i];
        
        // Action not found
        return null;
    }
    
    /**
     * Returns the state variable information for all state variables.
     * 
     * @return
     */
    protected StateVariable[] getStateVariables()
    {
        if (! loaded)
            load();
        
        StateVariable[] vars = new StateVariable[stateVariables.size()];
        
        stateVariables.toArray(vars);
        
        return vars;
    }
    
    /**
     * Returns the state variable information for a specific state variable.
     * 
     * @param name  Name os state variable
     * @return
     */
    protected StateVariable getStateVariable(String name)
    {
        StateVariable[] vars = getStateVariables();
        
        // Same rules as getAction: case-insensitive, first match wins, null if absent.
        for (int i = 0; i < vars.length; i++)
            if (vars[i].getName().equalsIgnoreCase(name))
                return vars[i];

        // State variable not found
        return null;
    }
    
    
    /*-----------------------------------------------------------------------------------------------*/
    /*                             Location information                                               */
    /*-----------------------------------------------------------------------------------------------*/

    /**
     * Obtain the URL used for requesting the service description.
     * @return
     * @throws MalformedURLException
     */
    private URL getScpdUrl() throws MalformedURLException
    {
        return toAbsoluteUrl(scpdUrl);
    }
    
    /**
     * Obtain the URL used for sending action requests.
     * 
     * @return
     * @throws MalformedURLException
     */
    private URL getControlUrl() throws MalformedURLException
    {
        return toAbsoluteUrl(controlUrl);
    }
    
    /**
     * Obtain an absolute URL based on the device absolute URL.
     * 
     * @param url
     * @return
     * @throws MalformedURLException
     */
    private URL toAbsoluteUrl(String url) throws MalformedURLException
    {
        URL reqUrl;
        
        // Anything starting with "http" in any case is treated as absolute, including "https".
        // Otherwise only the protocol, host and port of the root location are kept and its path is
        // dropped. For example, a root on port 5000 with url "ctl/IP" yields host:5000/ctl/IP.
        if (url.toLowerCase().startsWith("http"))
            reqUrl = new URL(url);
        else
        {
            URL base = device.getRoot().getLocation();
         
            // getPort() is -1 when the root URL has no explicit port, so the port is omitted. A
            // slash is inserted only when the relative url lacks one.
            reqUrl = new URL(base.getProtocol() + "://" + base.getHost() + (base.getPort() == -1 ? "" : (":" + base.getPort())) + (url.startsWith("/") ? "" : "/") + url);
        }
        
        return reqUrl;
    }
    
    /*-----------------------------------------------------------------------------------------------*/
    /*                             Info Loading                                                      */
    /*-----------------------------------------------------------------------------------------------*/
    
    /**
     * Obtain the list of actions supported by this service.
     * 
     * @param actionList   Action List Node.
     */
    private void parseActions(DocumentWrapper doc, Node actionList)
    {
        NodeList list = actionList.getChildNodes();

        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);

            // The child list also holds whitespace text nodes between elements, so only element
            // nodes become actions.
            if (doc.isElement(node))
                actions.add(new ServiceAction(doc, this, node));
        }        
    }

    /**
     * Obtain the list of state variables supported by this service.
     * 
     * @param stateVariableList   State Variable List Node.
     */
    private void parseStateVariables(DocumentWrapper doc, Node stateVariableList)
    {
        NodeList list = stateVariableList.getChildNodes();

        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);

            // Only element nodes become state variables; text nodes between them are skipped.
            if (doc.isElement(node))
                stateVariables.add(new StateVariable(doc, this, node));
        }        
    }
    
    
    /**
     * Obtain information about the supported actions and state variables for this service.
     */
    private synchronized void load()
    {
        try
        {
            // Indicate we are loaded (or at least we are trying to be loaded)
            loaded = true;
            
            // Obtain the service description xml.
            DocumentWrapper doc = new DocumentWrapper(getScpdUrl());

            // Actions are parsed before state variables. If the fetch fails or the action list is
            // missing, the exception skips the state table as well.
            parseActions(doc, doc.getChild("ActionList"));
            parseStateVariables(doc, doc.getChild("ServiceStateTable"));
        }
        catch (Throwable t)
        {
        	
        }
    }
    
    /*-----------------------------------------------------------------------------------------------*/
    /*                               Manager Accessor Methods                                        */
    /*-----------------------------------------------------------------------------------------------*/
    
    /**
     * Returns a service action and state change provider for this service.
     * <P>
     * If this device does not support any known services, this method
     * will return <B>null</B>.
     * 
     * @return
     */
    protected ServiceProvider createServiceHandler()
    {
    	// Both WAN connection types share the same handler, and matching ignores case. Any other
    	// type returns null, so callers must check the result.
    	if (getServiceType().equalsIgnoreCase("urn:schemas-upnp-org:service:WANIPConnection:1"))
    		return new IPConnectionService(this);
    	else if (getServiceType().equalsIgnoreCase("urn:schemas-upnp-org:service:WANPPPConnection:1"))
    		return new IPConnectionService(this);

    	// Service is not supported
    	return null;
    }
 
    /**
     * This method will apply a few fixes to UPnP network responses to increase
     * the chances of it being parsable by an XML SAX parser.
     * <OL>
     * <LI>Remove invalid/illegal characters below 32 (except \r, \t)</LI>
     * </OL>
     * 
     * @param line		Input line
     * @param charSet   Set used to track illegal characters we've seen.  Used for debugging and logging.
     * @return			Input line with illegal characters replaced with a space.
     */
    public String stripControlChars(String line, Set<Character> charSet)
    {
    	String workStr = line;
    	StringBuffer sb = new StringBuffer(2048);
    	
    	for (int i = 0; i < workStr.length(); i++)
    	{
    		char ch = workStr.charAt(i);


    		// Every character below 32 except CR and tab becomes a space, line feed included. The
    		// output always has the same length as the input.
    		if (ch < 32 && ch != '\r' && ch != '\t')
    		{
    			// Replace with a space
    			sb.append(' ');
    			
    			if (charSet == null)
    				charSet = new HashSet<Character>();
    			
    			if (! charSet.contains(ch))
    				charSet.add(ch);
    		}
    		else
    			sb.append(ch);
    	}

    	return sb.toString();
    }
 
    /**
     * Sanitizes the input stream and performs fixes to prevent errors
     * 
     * @param in		Stream to sanitize
     * @return			Sanitized stream
     * @throws IOException 
     */
    public InputStream sanitizeStream(InputStream in) throws IOException
    {
    	// The whole reply is buffered in memory first; reading stops when read() reports end of
    	// stream.
    	byte[] data;
    	
    	// Load the entire document into memory.
    	{
    		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        	
        	try
    	    {
	    		byte[] buffer = new byte[8192];
	    		int count;
	    		
	    		// Copy the content from the input stream to the result web document
	        	while ((count = in.read(buffer)) > 0)
	        		out.write(buffer, 0, count);
    	    }
        	finally
    	    {
        		try{ out.close(); }catch(Throwable t){}
    	    }
    		
        	data = out.toByteArray();
    	}
 
    	// Create input stream to return result in
    	InputStream result;
    	
    	{
    		// Read in each line and looking for illegal control characters
        	ByteArrayInputStream in2 = new ByteArrayInputStream(data);
        	
        	try
    	    {
	    		StringBuffer sb = new StringBuffer(1024);
	    		// Decoded as UTF-8. readLine drops the terminators (LF, CR or CRLF), and each line
	    		// is rejoined with LF only, so CRLF pairs do not survive.
	    		LineNumberReader lineReader = new LineNumberReader(new InputStreamReader(in2, "UTF-8"));
	
	    		String line;
	    		Set<Character> charSet = null;
	    		
	    		
	    		// Read each line of the file and detect illegal characters (replace these characters with a blank)
	    		while ((line = lineReader.readLine()) != null)
	    		{ 
	    			sb.append(stripControlChars(line, charSet));
	    			sb.append("\n");
	    		}
	    		
	    		// Get the final result
	    		String res = sb.toString();
	    		
	    		// Logs the entire sanitized document.
	    		UPnPManager.getLogger().println("UPnP:Response:" + res);
	
	    		// Convert the string to a byte array for streaming through further processing
	        	result = new ByteArrayInputStream(res.getBytes("UTF-8"));
    	    }
        	catch (Throwable t)
        	{
        		UPnPManager.getLogger().println(t.toString());
        		
        		// Any decoding failure yields null instead of an exception, so callers receive a
        		// null stream.
        		result = null;
        	}
    	}
 
    	return result;
    }

    
    /**
     * Sends a SOAP request to the control URL for this service using the POST method,
     * retrying with the M-POST method if the reply is a 405 or 500 error.
     * 
     * @param reqUrl    Request URL.
     * @param soapAction SOAP Action Name.
     * @param body		Body of request
     * @return
     * @throws ActionException
     * @throws IOException
     */
    public String sendSoapRequest(URL reqUrl, String soapAction, String body) throws ActionException, IOException
    {
    	HttpURLConnection conn;

    	{
    		conn = (HttpURLConnection)reqUrl.openConnection();

        	// SOAP 1.1 expects the SOAPAction value in double quotes.
        	conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        	conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");

    		conn.setRequestProperty("User-Agent", "Acme (UPnP/1.0)");

    		// Plain POST is tried first; M-POST is used only after a 405 or 500 reply.
    		conn.setRequestMethod("POST");
    		
        	conn.setDoInput(true);
    		conn.setDoOutput(true);
    		
            PrintWriter out;
    		// getOutputStream opens the connection and sends headers implicitly, so the explicit
    		// connect() later has no further effect.
    		OutputStream os = conn.getOutputStream();

    		out = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
    		out.println(body);
    		out.flush();
    		
    		// Send the request and get the reply
    		conn.connect();
    		
			if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_METHOD || conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
			{
				// Received an error.  Retry with HTTP M-POST method.
	    		conn = (HttpURLConnection)reqUrl.openConnection();

	        	conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");

	    		conn.setRequestMethod("M-POST");
	    		
	    		// Add mandatory headers for M-POST
	    		conn.setRequestProperty("MAN", "\"http://schemas.xmlsoap.org/soap/envelope/\"; ns=01");
	    		conn.setRequestProperty("01-SOAPACTION", "\"" + soapAction + "\"");
	    		
	        	conn.setDoInput(true);
	    		conn.setDoOutput(true);
	    		
	    		OutputStream os2 = conn.getOutputStream();

	    		out = new PrintWriter(new OutputStreamWriter(os2, "UTF-8"));
	    		out.println(body);
	    		out.flush();

	    		// Send the request and get the reply
	    		conn.connect();
			}

			// Sanitize the input stream and return the document minus the headers.
			InputStream in = sanitizeStream(conn.getInputStream());
			InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
			
    		
			{
	    		// Get the reply and skip over the headers
	    		String resHeaders = "";
	    		String line = "";
	
	    		// Skip over the headers in the reply.
	    		do
	    		{
	    			char[] ch = new char[1];
	    			
	    			// Reads one character at a time and skips zero characters. The loop stops at end of
	    			// stream or at the first blank CRLF line, and only the text after the last
	    			// CRLF is returned.
	    			if (inReader.read(ch) < 0)
	    				break;
	    			else if (ch[0] == 0)
	    				continue;
	    			
	    			resHeaders += ch[0];
	    			line += ch[0]; 
	    			
	    			if (line.endsWith("\r\n"))
	    				line = "";
	    		}
	    		while (! resHeaders.endsWith("\r\n\r\n"));
	    		
	    		return line;
			}
    	}
    }
    
    /**
     * Sends a SOAP action with the specified body content to the service control URL
     * using the POST method, falling back to the M-POST method if that request fails.
     * <P>
     * This method is used by the ServiceProvider to send SOAP Actions.
     * 
     * @param soapAction SOAP Action Name.
     * @param body	Body of message.
     * @return
     * @throws IOException
     */
    protected DocumentWrapper sendSoapAction(String soapAction, String body) throws IOException
    {
    	// A raw socket POST is tried first. Any failure during it, including the 12 s read
    	// timeout, falls back to sendSoapRequest (POST, then M-POST).
    	StringBuffer replyBuffer = new StringBuffer(2048);
    	int count = 0;
    	boolean reqSuccess = false;

    	{
    		URL reqUrl = getControlUrl();
        	BufferedReader reader = null;
        	HttpReply httpReply = null;

        	// Send the request and get the reply
    		try
    		{
        		httpReply = openPostConnection(reqUrl, soapAction, body);
        		
    			reader = new BufferedReader(new InputStreamReader(httpReply.stream, "UTF-8"));

                // Reads until end of stream or until the byte count equals Content-Length.
                // Without that header contentLength is -1, so only end of stream or the timeout
                // ends the loop.
                do
                {
        			char[] ch = new char[8192];
        		
        			int amt = reader.read(ch);
        			
        			if (amt < 0)
        				break;
        			
                    String part = new String(ch, 0, amt);
                    // Chunks still contain their line feeds, so these become spaces here.
                    replyBuffer.append(stripControlChars(part, null));
                    
                    count += part.getBytes("UTF-8").length;
                }
                while (count != httpReply.contentLength);
                
    			// Set only after the body is fully read, so the status check below applies only to
    			// a completed socket read.
    			reqSuccess = true;
    		}
    		catch (Throwable t)
    		{
    	        replyBuffer.setLength(0);
    	        UPnPManager.getLogger().println("Retry with M-POST method:");
    	        
                try
                {
                    replyBuffer.append(sendSoapRequest(reqUrl, soapAction, body));
                }
                catch (ActionException e)
                {
                    // An ActionException from the fallback becomes an IOException; an IOException
                    // from it propagates unchanged.
                    throw new IOException("M-POST request failed: ");
                }
    		}
    		finally
    		{
    			// Closing the reader closes the socket stream and, with it, the socket opened in
    			// openPostConnection.
    			if (reader != null)
    				reader.close();
    		}
    		
    		// Check the reply success
    		if (reqSuccess && ! httpReply.success)
                throw new IOException("HTTP request failed: " + httpReply.statusLine);
    	}
    	
		return new DocumentWrapper(replyBuffer.toString(), "UTF-8");
    }
    
    /**
     * Result of a raw POST: the socket stream positioned at the start of the body, whether the
     * status line contains "200", the status line, and Content-Length or -1.
     */
    private class HttpReply
    {
    	private InputStream stream;
    	private boolean success;
    	private String statusLine;
    	private int contentLength;
    	
    	public HttpReply(InputStream stream, boolean success, String statusLine, int contentLength)
    	{
    		this.stream = stream;
    		this.success = success;
    		this.statusLine = statusLine;
    		this.contentLength = contentLength;
    	}
    }
    
    /**
     * Opens a POST request to the specified URL.
     * 
     * @param reqUrl
     * @param soapAction
     * @param body
     * @return
     */
    private HttpReply openPostConnection(URL reqUrl, String soapAction, String body) throws IOException
    {
    	// The socket is closed here only on IOException. On success it stays open and belongs to
    	// whoever reads HttpReply.stream.
    	Socket s = new Socket();
    	int contentLength = -1;
    	
        try
        {
            // Create socket and setup the streams
            InetSocketAddress remoteAddress = new InetSocketAddress(reqUrl.getHost(), reqUrl.getPort() == -1 ? reqUrl.getDefaultPort() : reqUrl.getPort());
        	// Set before connect. It limits each read to 12 s; the connect is bounded the same.
        	s.setSoTimeout(timeoutMillis);
            s.connect(remoteAddress, timeoutMillis);
            
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF8"));

            String resource = reqUrl.toString();
            
            try
            {
	            // Keeps only the path after scheme and authority, e.g. "/ctl/IP". If no slash
	            // follows the host, substring throws and the full URL is sent as is.
	            int index = resource.indexOf("/", resource.indexOf("://") + 3);
	            resource = resource.substring(index);
            }
            catch (Throwable t){ t.printStackTrace();}
            
            // Send the request
            out.print("POST " + resource + " HTTP/1.1" + "\r\n");
            out.print("Content-Type: text/xml; charset=\"utf-8\"" + "\r\n");
            out.print("SOAPAction: \"" + soapAction + "\"" + "\r\n");
            out.print("User-Agent: Acme (UPnP/1.0)" + "\r\n");
            out.print("Host: " + reqUrl.getHost() + "\r\n");
            // Counts UTF-8 bytes to match the writer's encoding; the CRLF pair written after the
            // body is not included.
            out.print("Content-Length: " + body.getBytes("UTF8").length + "\r\n");
            out.print("Connection: Keep-Alive" + "\r\n");
            out.print("Pragma: no-cache" + "\r\n\r\n");
            out.print(body+"\r\n" + "\r\n");
            out.flush();
         
            // Get the input stream
            InputStream in = s.getInputStream();
            
            // Get the reply and skip over the headers
            String resHeaders = "";
            String line = "";

            // Skip over the headers in the reply.
            do
            {
                // One byte at a time so no body bytes are consumed before the stream is handed
                // back.
                byte[] ch = new byte[1];
                
                if (in.read(ch) < 0)
                    throw new IOException ("Premature end of input stream");
                else if (ch[0] == 0)
                    continue;
               
                resHeaders += (char)ch[0];
                line += (char)ch[0]; 
                
                if (line.endsWith("\r\n"))
                {
                	// Header names are case-insensitive, so the lowercased line is compared with a
                	// lowercase constant. An unparsable value leaves contentLength at -1.
                	if (line.toLowerCase().startsWith(contentLengthHeader))
                	{
                		String lengthStr = line.substring(contentLengthHeader.length()).trim();
                		
                		try
                		{
                			contentLength = Integer.parseInt(lengthStr);
                		}
                		catch (Throwable t)
                		{
                			// Ignore parse errors
                		}
                	}
                		
                	line = "";
                }
            }
            while (! resHeaders.endsWith("\r\n\r\n"));
            
            // Process the reply headers
            boolean success;
            String statusLine;
            
            // The status line is the first header line, e.g. "HTTP/1.1 200 OK".
            statusLine = resHeaders.substring(0, resHeaders.indexOf("\r\n")).trim();

            // Parse the HTTP reply
            int index = statusLine.indexOf("200");
            // Success means "200" appears anywhere in the status line.
            success = (index >= 0);

            return new HttpReply(in, success, statusLine, contentLength);
        }
        catch (IOException ex)
        {
        	try{ s.close(); }catch (Throwable t){}
        	
        	throw ex;
        }
    }
    /**
     * Lowercase and includes the colon, because it is matched against the lowercased header line.
     */
    private static final String contentLengthHeader = "content-length:";
}
