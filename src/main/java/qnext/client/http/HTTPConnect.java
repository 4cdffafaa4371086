package qnext.client.http;

/**
 * This is the central connector between the Qnext HTTP
 * server and clients of the server.  It handles the
 * communication channel for both the request and response.
 * 
 * The request and response of an application are handled using
 * the request and response attributes of this class.
 */
public class HTTPConnect
{
	/**
	 * Reference to Qnext socket session for HTTP protocol 
	 */
	protected HTTPProcess session = null;

	
	/**
	 * This is the object representation of the active
	 * HTTP request.
	 */
	public Request request = new Request(this);
		
	
	/**
	 * This is the object representation of the HTTP
	 * response.
	 */
	public Response response = new Response(this);


	
	/**
	 * Stores the state of the response to the HTTP
	 * request from the user
	 */
	private boolean closed = false;
	

	
	/**
	 * Create a new HTTPConnect object
	 * 
	 * @param session the Qnext HTTP socket session
	 */
	public HTTPConnect(HTTPProcess session)
	{
		// Field initializers run before this body, so request and response already exist and point
		// at this connection, but session stays null until this assignment.
		this.session = session;
	}

	
	/**
	 * 
	 * @return UID
	 */
	public int getSourceUID() 
	{return session.getSessionType(); }
	
	
	/**
	 * 
	 * @return service UID
	 */
	public int getDestinationUID() 
	{ return session.getServiceId(); }
	
	
	/**
	 * 
	 * @return session ID of client HTTP session
	 */
	public int getSessionID() 
	{ return session.getSessionId(); }

	
	/**
	 * 
	 * @return the protocol of the request
	 */
	public String getProtocol() { return session.getProtocol(); }
	

	public boolean getAllowCache()
	{ return response.allowCache(); }
	
	
	/**
	 * 
	 * @return the command content of the HTTP request
	 */
	public String getCommandContent() 
	{ return session.getRequestPath(); }
	
	
	/**
	 * 
	 * @return the HTTP token of the request command,
	 * typically HTTP/1.1 or HTTP/1.0.
	 */
	public String getCommandHTTPToken() 
	{ return session.getProtocolVersion(); }


	public String getResource() 
	{ return session.getAppPath(); }
	
	
	/**
	 * 
	 * @return the parameter string of the URL
	 */
	public String getParamString()
	{ return session.getQueryString(); }
	
	
	/**
	 * Port override for the request (0 when there is none).
	 */
	protected int getPortOverride()
	{ return session.getPortOverride(); }


	/**
	 * Protocol override for the request (null when there is none).
	 */
	protected String getProtocolOverride()
	{ return session.getProtocolOverride(); }
	
	
	/**
	 * Allows servers using multiple services to tell
	 * a socket to register for a stream socket connection.
	 * 
	 * destUID is the UID for the desired service to be bound
	 * to the stream that is requested
	 * 
	 * sourceUID is the UID for the client using the service 
	 */
	public boolean registerIncomingConnection(int destUID, int sourceUID)
	{
		// Without a service or a peer thread nothing is registered and false is returned.
		if (session.getService() == null) return false;
		if (session.getPeerThread() == null) return false;

		// Passes this session itself to the server's childConnectRegistry.
		return session.getPeerThread().getEngine().childConnectRegistry.addChildConnect(session,destUID,sourceUID);
	}

	
	/**
	 * Allows an application to see which ports all of the listeners
	 * are using.
	 */
	public int[] getListenerPorts()
	{
		// Always a single entry, the port from the server's network policy.
		int[] ports = new int[1];
		ports[0] = session.getPeerThread().getEngine().getNetworkPolicy().getTcpPort();
		return ports;
	}
	

	/**
	 * Closes the session between client and server.
	 */
	public void closeSession()
	{ session.removeLocalValidation(); }
	
	
	
	
	/**
	 * Reopen internal flag for the connection.
	 */
	protected void reopen()
	{ this.closed = false; }
	

	/**
	 * Set by closeConnection and cleared only by reopen. Neither touches the session; closeSession
	 * does that.
	 */
	protected boolean isClosed()
	{ return closed; }
	

	/**
	 * Signal that this request is being closed
	 */
	public void closeConnection()
	{ this.closed = true; }
}
