/*
 * Downloads one file by trying a list of base URLs in order, appending the same path to each,
 * until one answers HTTP 200. The URLByteListener is told the status before each attempt and the
 * final outcome after the last. The result is a ServerResponse that carries only an error code.
 */
package qnext.client.redirect.request;

import com.zalrelix.comm.http.IHttpResponseClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

import qnext.client.internal.ServerResponse;
import qnext.client.internal.URLByteListener;
import qnext.client.redirect.connection.DownloadConnector;
import qnext.protocol.ErrorCodes;

public class FileDownloader implements RedirectTask {

    DownloadConnector connector;
    String[] urls;
    String path;
    URLByteListener listener;
    int connectTimeout , readTimeout;
    Proxy proxy;
    PasswordAuthentication authentication;
    String proxyHost;
    String proxyDomain;
    
    public FileDownloader(DownloadConnector c, String urls,String path
    		,URLByteListener listener ,int connectTimeout, int readTimeout,Proxy proxy
    		,PasswordAuthentication authentication ,String proxyHost,String proxyDomain)
    {
        this.connector = c;
        this.urls = urls.split(";"); // semicolon-separated base URLs
        this.path = path;
        this.listener = listener;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxy = proxy;
        this.authentication = authentication;
        this.proxyHost = proxyHost;
        this.proxyDomain = proxyDomain;
    }

    public ServerResponse execute() {
    	
		int errorCode;
		int urlIndex=0;
		ServerResponse ret = new ServerResponse();
		boolean success=false;
		// try each base URL in turn until one succeeds
    	do
    	{
	    	try
	    	{
		        listener.setStatus(URLByteListener.STATUS_CONNECTING);
		        // The full URL is base plus path. For bases A;B and path /f, the attempts are A/f,
		        // then B/f.
		        IHttpResponseClient rc = connector.download(new URL(this.urls[urlIndex]+this.path),listener);
		    	if (rc.getStatusCode() != HttpURLConnection.HTTP_OK)
		    	{
		    		// A non-200 status is turned into an exception so it follows the same path as
		    		// a connection failure: the catch moves on to the next base, and the message
		    		// is not kept.
		    		throw new IOException("server error downloading (attempt "+urlIndex+"): "+rc.getStatusCode()+";"+rc.getStatusMessage());
		    	}
		    	success=true;
		    	break;
	    	}
	    	catch (Exception e)
	    	{
	    		// Any exception, including a malformed URL, advances to the next base. Once the
	    		// index reaches the array length, the loop ends with success still false.
	    		urlIndex++;
	    	}
    	}
    	while (!success && urlIndex<this.urls.length);
    	
        if (success)
        {
            listener.setStatus(URLByteListener.STATUS_COMPLETE);
            ret.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
            ret.setServerData(null);
            
        }
        else
        {
            // Only the generic COMM_GENERAL code is reported when every base failed, with no
            // detail of which attempt failed.
            errorCode = ErrorCodes.COMM_GENERAL;
            ret.setErrorCode(errorCode);
            listener.setStatus(URLByteListener.STATUS_ERROR);
            ret.setServerData(null);
            
        }
        return ret;
    }


}
