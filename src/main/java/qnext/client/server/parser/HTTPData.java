package qnext.client.server.parser;

import java.net.Socket;
import java.util.StringTokenizer;

import qnext.client.http.HTTPProcess;
import qnext.client.server.DataParser;

/**
 * Gives the superclass first claim on each item, then claims strings that hold an HTTP version
 * marker or begin with appIdentifier.
 */
public class HTTPData extends DataParser
{
	// Static constants
	
	public static final byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0 };
	
	//--------------------------------------------------
    //
    // Constants
    //
    //--------------------------------------------------
	
	private static final String appIdentifier = "QNHTTPAPPL";

    private HTTPProcess httpHandler = null;

    //
    // Target connection config
    //
    
    private int targetPort = 0;
    /**
     * Used by every HTTPProcess this parser creates; port 0 and a null host until setTarget is
     * called.
     */
    private String targetHost = null;
    
    public void setTarget(int port, String host)
    {
    	this.targetPort = port;
    	this.targetHost = host;
    }

    @Override
    public String getName()
    {
        return "PeerLink HTTP Parser";
    }

    //--------------------------------------------------
    //
    // Cleanup
    //
    //--------------------------------------------------

    // Routine to send a ping to the remote host

	@Override
	public void sendPing()
	{

		peerThread.getMonitor().setPingPending(false);

	} // sendPing

	// Cleanup
	
    @Override
    public void close()
    {
        // Need to be sure we cleanup our HTTP session
    	
        if(this.httpHandler != null)
	    {
            // The handler exists only once a plain HTTP line has been parsed, so it may still be
            // null here.
            this.httpHandler.close();
	    }
    }

    //--------------------------------------------------
    //
    // Overriden implementations
    //
    //--------------------------------------------------

    @Override
    public boolean allowPrefixedData()
    {
        return false;
    }

    //--------------------------------------------------
    //
    // Main block of data parsing
    //
    //--------------------------------------------------

    @Override
    public boolean isParseable(Object data)
	{
        // Pass this up to always process Q-Next messages as usual
    	
		if(super.isParseable(data))
		{
			// Super handled it, so claim parsing
			return true;
		}
		
		// Only strings are claimed; the marker may appear anywhere in the line, so both request
		// and status lines match.
		if(data instanceof String)
		{
		    String str = (String) data;

		    // If this is an HTTP method, just jump in and process
		    
		    if(str.indexOf("HTTP/1.")>= 0)
		    {
		        return true;
		    }

		    // If this is an HTTP application link, claim it
		    
		    if(str.startsWith(appIdentifier))
		    {
		        return true;
		    }
		}
		
		return false;
	}
    
    //
    //  See if this is a child connect attempt
    //
    
    private boolean handleChildConnect(String data)
    {
        // Format: QNHTTPAPPL:<target-uid>:<server-name>:<port>
                
        StringTokenizer tokens = new StringTokenizer(data, ":");
        
        // Exactly four fields are required. StringTokenizer skips empty fields, so "A::B:C" gives
        // three tokens and is rejected.
        if (tokens.countTokens() != 4)
        {
            System.out.println("HTTP child connect: Invalid format");
            
            return false;
        }

        // Any exception in this block, including a port or UID that is not a number, is caught
        // below and gives false.
        try
        {
            String type = tokens.nextToken().trim();
            String target = tokens.nextToken().trim();
            String serverName = tokens.nextToken().trim();
            String port = tokens.nextToken().trim();
	        
            if(peerThread.getEngine().hasDebugToken("http"))
            {
    	        System.out.println("HTTP child connect tokens: " + type + " " + target + " " + 
    	            serverName + " " + port);
            }
            
            // Type must match
            
            if (!type.equalsIgnoreCase(appIdentifier))
        	{
        	    if(peerThread.getEngine().hasDebugToken("http"))
        	        System.out.println("HTTP child connect: Invalid type ID");

        		return false;
        	}

        	// Try to resolve the target if possible
        	
            int targetPort = Integer.parseInt(port);
            int targetUID = Integer.parseInt(target);
            
        	// A UID that is neither 0 nor this account's own goes through a new proxy process
        	// built from the setTarget values. Otherwise a process registered locally under the
        	// server name and port is looked up.
        	if(peerThread.getEngine().getAccountManager().getCurrentId() != targetUID && targetUID != 0)
        	{
        	    if(peerThread.getEngine().hasDebugToken("http"))
        	        System.out.println("Spawning proxy for private http connect: " + targetUID);
        	    
        	    // Create a process for the configured target
        	    
        	    HTTPProcess proc = new HTTPProcess(this.peerThread, this.targetPort, this.targetHost);
        	    
        	    // Proxy the connect through it
        	    
        	 	return proc.handleProxy(targetUID, data);
        	}
        	else
        	{
        	    HTTPProcess process = peerThread.getEngine().childConnectRegistry.resolveChildConnect(
        	        serverName, targetPort
        	    );
            
        	    if(process == null)
        	    {
        	        if(peerThread.getEngine().hasDebugToken("http"))
        	            System.out.println("HTTP child connect: No registered connect found");
            
        	        return false;
        	    }
        	    
        	    // Get the target socket
            
        	    if(peerThread.getEngine().hasDebugToken("http"))
                System.out.println("HTTP child connect: Process found");
        	    
        	    // The socket is fetched before the monitor is switched off and the thread is
        	    // closed, then passed to the registered process.
        	    Socket targetSocket = peerThread.getConnection().getSocket();
            
        	    peerThread.getMonitor().setActive(false);
        	    peerThread.closeWithFlush(true);
            
        	    // Hand the socket to the registered process as a child connection
            
        	    process.getService().processChildConnection(
        	        process.getConnection(), 
        	        targetPort, 
        	        targetSocket
        	    );

        	    // False is returned even after a successful hand-off.
        	    return false;
        	}
        } 
        catch (Exception e)
        {
            if(peerThread.getEngine().hasDebugToken("http"))
                System.out.println("HTTP child connect: " + e.getMessage());
        }

        return false;
    }
    
    /**
     * Once the superclass declines, data must be a String, or the cast below throws
     * ClassCastException.
     */
    @Override
    public boolean parseData(Object data)
    {	
        // Pass normal Q-Next data up the processing chain
        
        if(super.parseData(data))
            return true;
        
        // Handle strings as HTTP
        
    	String line = (String) data;

    	if (line.startsWith(appIdentifier))
    	{
    	    return handleChildConnect(line);
    	}

    	// If no handler exists, create one for the target address and port settings

    	try
    	{
    		// One handler is created and reused for every later line. If creating it throws, false
    		// is returned and it is tried again on the next line.
    		if(this.httpHandler == null)
    		    httpHandler = new HTTPProcess(this.peerThread, targetPort, targetHost);
	    }
	    catch(Exception ex)
	    {
	        // Dump the error to the console
	    	
    		ex.printStackTrace();
    		
    		return false;
    	}
	    
	    return this.httpHandler.processLine(line);
	}
}
