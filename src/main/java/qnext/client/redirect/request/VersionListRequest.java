/*
 * Asks the redirect server's "/json/red_version_list" path for the client jar list, sending the
 * OEM id, the forceLogin flag and the OS name. It returns the jar details as a flat list of
 * strings inside a successful ServerResponse.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * Class which encapsulates a version list request.
 */
public class VersionListRequest extends JsonRequest implements RedirectTask
{
    /**
     * Ctor.
     * 
     * @param url - base address
     * @param oemId
     */
    public VersionListRequest( Redirect redirect, RedirectSession connectionPool, URL url, Integer oemId )
    {
        super( redirect, connectionPool, url, "/json/red_version_list" );
        // Only the exact value "true" for the qnext.server.forceLogin system property adds the
        // forceLogin parameter.
        String forceLogin = System.getProperty( "qnext.server.forceLogin" );
        if ( forceLogin != null && forceLogin.equals( "true" ) )
        {
            addParam( "forceLogin", "true" );
        }
        if ( oemId != null )
        {
            addParam( "oemid", oemId.toString() );
        }
        addParam( "osname", System.getProperty( "os.name" ) );
    }
    
    /**
     * Collect the jar details into the response.
     * 
     * @return the server response
     * @throws Exception
     */
    @Override
    protected ServerResponse onParsed( Map in ) throws Exception
    {
        ArrayList result = new ArrayList();
        List jars = (List) in.get( "jars" );

        // Each jar adds four consecutive strings: its path, its file size, its version, then
        // "true" or "false" for updateOnly. Example: two jars give eight entries, with the second
        // jar's path at index 4.
        for ( Map jar : (List<Map>)jars )
        {
            result.add( (String) jar.get( "jarPath" ) );
            result.add( ( (Long) jar.get( "fileSize" ) ).toString() );
            result.add( (String) jar.get( "jarVersion" ) );
            result.add( (Boolean) jar.get( "updateOnly" ) ? "true" : "false" );
            log.log(Level.INFO, "received JAR version " + (String)jar.get("jarPath") + ": " + (String)jar.get("jarVersion"));
        }
        ServerResponse response = new ServerResponse();
        response.setErrorCode( ErrorCodes.OPERATION_COMPLETED );
        response.setServerData( result );
        return response;
    }
}
