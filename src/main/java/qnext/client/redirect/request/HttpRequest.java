/*
 * Base for redirect server calls: it collects query parameters and an optional POST body, and
 * execute then validates, builds the URL, posts through a connection borrowed from the
 * RedirectSession and passes the raw reply bytes to handleResponse. Subclasses add parameters in
 * their constructors with addParam, putParam or addParamMap, and override validate and
 * handleResponse; the defaults accept every request and return null. execute turns each failure
 * into a ServerResponse with an error code and message instead of throwing, so callers must check
 * the error code.
 */
package qnext.client.redirect.request;

import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.connection.HttpRequester;
import qnext.client.redirect.connection.MimeType;
import qnext.protocol.ErrorCodes;
import qnext.protocol.ErrorMessages;

/**
 *  Class which is a superclass of all Http request transactions.
 */
public class HttpRequest
{
    protected Logger log = DebugLoggers.getLogger( LogCategory.REDIRECT );
    /**
     * Pool from which execute borrows an HttpRequester for each call and to which it returns it.
     */
    RedirectSession connectionPool;
    protected URL url = null;
    /**
     * A Hashtable rejects null keys and values, so every stored value is non-null; insertion order
     * is not kept.
     */
    protected Hashtable<String, String> params = null;
    /**
     * Sent as the POST payload with MimeType.BINARY; stays null unless setBody or setBodyText is
     * called.
     */
    protected byte[] body = null;
    protected String path;
    protected Redirect redirect;
    /**
     * Checked once in execute, after validation; setting it later does not stop a request already
     * under way.
     */
    boolean cancelled = false;

    /**
     * Ctor.
     * 
     * @param url - base address
     * @param path - relative address
     */
    public HttpRequest( Redirect redirect, RedirectSession connectionPool, URL url, String path )
    {
        this.redirect = redirect;
        this.path = path;
        this.connectionPool = connectionPool;
        try
        {
            // The full address is built by concatenating the base URL's string form with path; a
            // failure is only printed and leaves url null.
            this.url = new URL( url + path );
        }
        catch ( Throwable t )
        {
            t.printStackTrace();
        }
        params = new Hashtable<String, String>();
    }
    
    /**
     * Is Request cancelled?
     * @return true if cancelled
     */
    public boolean isCancelled()
    {
        return cancelled;
    }
    
    /**
     * Flag request as cancelled.
     * 
     * @param cancelled
     */
    public void setCancelled( boolean cancelled )
    {
        this.cancelled = cancelled;
    }
    
    /**
     * Get the HTTP post body.
     * @return the body bytes
     */
    public byte[] getBody()
    {
        return body;
    }

    /**
     * Set the HTTP post body.
     * 
     * @param body
     */
    public void setBody( byte[] body )
    {
        this.body = body;
    }
    
    /**
     * Set the http post body for a given string.
     * 
     * @param text
     * @return 1 on success, -3001 on failure
     */
    public int setBodyText( String text )
    {
        try
        {
            // Encodes the text as UTF-8. A null text or an encoding failure returns CLIENT_GENERAL
            // and leaves the body unchanged.
            setBody( text.getBytes( "utf8" ) );
            return ErrorCodes.OPERATION_COMPLETED;
        }
        catch ( Throwable ignore ) { }
        return ErrorCodes.CLIENT_GENERAL;
    }
    
    /**
     * Add a cached query string parameter.
     * 
     * @param name
     * @param value
     * @param urlEncode - whether to apply URLEncoding.
     */
    protected void putParam(String name, String value, boolean urlEncode)
    {
        try
        {
            // buildQueryString URL-encodes every stored value once more, so a value stored with
            // urlEncode true ends up encoded twice.
            if (urlEncode)
            {
                String encoded = URLEncoder.encode(value, "utf8");
                params.put(name, encoded);                
            }
            else
            {
                params.put(name, value);
            }
            
        }
        catch (Throwable e)
        {
            // A null value makes URLEncoder or the Hashtable throw; the exception is only logged
            // and nothing is stored.
            log.warning("exception url encoding" + e.getMessage());
        }
        
    }

    /**
     * Add a cached query string parameter.
     * 
     * @param key
     * @param value
     */
    protected void addParam(String key, String value)
    {
        // Null values are dropped silently, so optional parameters can be passed straight in.
        if (value == null)
        {
            return;
        }

        putParam(key, value, false);
    }

    /**
     * Get a cached query string parameter.
     * @param key
     * @param decode - whether to apply URL decoding.
     */
    protected String getParam( String key, boolean decode )

    {
        try
        {
            // A missing key returns null when decode is false; when decode is true the decoder
            // fails on null, which is logged and also yields null.
            String s = params.get( key );
            if ( !decode )
            {
                return s;
            }
            return URLDecoder.decode( s, "utf8" );
        }
        catch ( Throwable e )
        {
            log.warning("exception url decoding" + e.getMessage());            
        }
        return null;
    }
    
    /**
     * Get a cached query string parameter, URL decoded.
     * @param key
     */
    protected String getParam( String key)
    {
        return getParam(key,true);
    } 
    
    /**
     * Add a cached query string HashMap parameter.
     * 
     * @param Key
     * @param values
     */
    protected void addParamMap(String Key, HashMap values )
    {
        // Serialises the map as "name,value" pairs joined by ";", with each name and value
        // URL-encoded first. Null values are skipped, and pair order follows HashMap iteration.
        // Example: {a="x y"} gives "a,x+y", which buildQueryString encodes again to "a%2Cx%2By".
        StringBuilder buf = new StringBuilder();
        Object value;
        Object name;
        String name_enc;
        String value_enc;
        boolean first = true;
        
        for (Iterator mapIter = values.keySet().iterator(); mapIter.hasNext(); )
        {
            name = mapIter.next();
            value = values.get(name);
            if (value != null)
            {
                try
                {
                    name_enc = URLEncoder.encode(name.toString(), "utf-8");
                    value_enc = URLEncoder.encode(value.toString(), "utf-8");
                    if (!first)
                    {
                        buf.append(";");
                    }
                    
                    buf.append(name_enc).append(",").append(value_enc);
                    first=false;
                }
                catch(IOException ignore)
                {}
            }
        }
        
        putParam(Key, buf.toString(), false);
    }
    
    /**
     * Build the query string from the cached parameters.
     * 
     * @return the query string
     * @throws IOException
     */
    protected String buildQueryString() throws IOException
    {

        // Writes "?" before the first pair and "&" before each later one, so an empty table yields
        // "" and the URL stays bare. Example: uid=42 and osname="Mac OS X" give
        // "?uid=42&osname=Mac+OS+X", or the same pairs in the other order, since Hashtable
        // enumeration order is not defined.
        StringBuilder sb = new StringBuilder( 100 );
        boolean first = true;

        try
        {
            Enumeration e = params.keys();
            while ( e.hasMoreElements() )
            {

                String k = (String) e.nextElement();
                String encodedKey = URLEncoder.encode( k, "utf-8" );
                String encodedValue = URLEncoder.encode( params.get( k ), "utf-8" );

                if ( !first )
                {
                    sb.append( "&" );
                }
                else
                {
                    sb.append( "?" );
                }

                sb.append( encodedKey );
                sb.append( "=" );
                sb.append( encodedValue );

                first = false;
            }
        }
        catch ( Throwable t )
        {
            // Any failure, including an encoding error, is wrapped in an IOException, which
            // execute maps to PROTOCOL_ERROR.
            throw new IOException( t );
        }

        return sb.toString();
    }
    
    /**
     * Implement to handle response.
     * @param responseBytes
     * @return the server response
     * @throws Exception
     */
    protected ServerResponse handleResponse( byte [] responseBytes ) throws Exception
    {
        // The default returns null, so execute on a plain HttpRequest yields null after a
        // successful call; subclasses override this to parse the bytes.
        return null;
    }
    
    /**
     * Validate before executing.
     */    
    protected int validate()
    {
        // Override to reject a request before any network work; any code other than
        // OPERATION_COMPLETED is returned to the caller together with its looked-up message.
        return ErrorCodes.OPERATION_COMPLETED;
    }
    
    /**
     * Execute the HTTP request.
     * 
     * @return the server response
     */
    public ServerResponse execute()
    {
        ServerResponse serverResponse = new ServerResponse();
        
        // The steps run in a fixed order: validation, cancellation check, query string, network
        // call, status check, then handleResponse.
        int validResult = validate(); 
        
        if ( validResult != ErrorCodes.OPERATION_COMPLETED)
        {
            serverResponse.setErrorCode( validResult );
            serverResponse.setErrorString( ErrorMessages.lookupMessage(validResult));
            return serverResponse;
        }
        
        
        
        // A cancelled request reports OPERATION_COMPLETED without contacting the server and
        // carries no server data.
        if ( cancelled )
        {
            serverResponse.setErrorCode( ErrorCodes.OPERATION_COMPLETED );
            return serverResponse;
        }
        
        String queryString = "";

        try
        {
            queryString = buildQueryString();
        }
        catch ( IOException e )
        {
            log.warning("error building param string: " + e.getMessage());
            e.printStackTrace();
            serverResponse.setErrorCode( ErrorCodes.PROTOCOL_ERROR );
            serverResponse.setErrorString( ErrorMessages.lookupMessage( ErrorCodes.PROTOCOL_ERROR ) );
            return serverResponse;
        }
        
        try
        {

            boolean modGzip = false;
            String urlString = url.toString();
            if (urlString.indexOf("search") >= 0 || urlString.indexOf("user_redirect") >= 0)
                modGzip = true;
            
            URL requestUrl = new URL( url + queryString );
            log.info("http request: " + requestUrl.toString());
              
            // execute the post and get the return values
            
            IHttpResponseClient httpResponseClient = null;
            HttpRequester connection = null;
            // The finally block returns the connection to the pool whether or not post throws.
            try
            {
                connection = (HttpRequester) connectionPool.acquire();
                httpResponseClient = connection.post( requestUrl, body, MimeType.BINARY );
            }
            
            finally
            {
                connectionPool.release( connection );
            }
            
            if ( httpResponseClient == null )
            {
                throw new IOException( "null response from server" );
            }
            
            // Any status other than 200 becomes an IOException and therefore a COMM_GENERAL
            // response.
            if ( httpResponseClient.getStatusCode() != 200 )
            {
                String responseString = httpResponseClient.getStatusMessage();
                int responseCode = httpResponseClient.getStatusCode();
                throw new IOException( "http error " + responseCode + ": " + responseString );
            }
            // get the raw byte content; only simple content is supported
            IHttpContentInSimple content = (IHttpContentInSimple) httpResponseClient.getContentIn();
            byte [] responseBytes = content.getAsBytes();
            if ( responseBytes == null)
            {
                throw new IOException(  "empty response from server" );
            }
            

            DebugLoggers.getLogger( LogCategory.REDIRECT ).log(
                    Level.FINE,
                    "received server response for " + path + ": " + ( responseBytes == null ? "null" : responseBytes.length )
                            + " bytes" );

            // Exceptions from handleResponse land in the catch blocks below: an IOException as
            // COMM_GENERAL, anything else as CLIENT_GENERAL.
            return handleResponse( responseBytes );

        }
        
        catch ( IOException e )
        {
            log.warning("IO exception communicating with server: " + e.getMessage());
            e.printStackTrace();
            serverResponse.setErrorCode( ErrorCodes.COMM_GENERAL );
            // If the message lookup throws, a fixed English string is used instead, so the
            // response still carries an error string.
            try
            {
                serverResponse.setErrorString( ErrorMessages.lookupMessage( ErrorCodes.COMM_GENERAL ));
            }
            catch (Throwable ignore)
            {
                log.warning("missing error string for -1006");
                serverResponse.setErrorString( "communication error" );
            }
            return serverResponse;
        }
            
        catch ( Throwable t )
        {
            log.warning("general exception communicating with server: " + t.getMessage());
            t.printStackTrace();
            serverResponse.setErrorCode( ErrorCodes.CLIENT_GENERAL );

            try
            {
                serverResponse.setErrorString( ErrorMessages.lookupMessage( ErrorCodes.CLIENT_GENERAL ));
            }
            catch (Throwable ignore)
            {
                log.warning("missing error string for -3001");
                serverResponse.setErrorString( "general client exception" );
            }
            
            return serverResponse;
            
        }

    }
}
