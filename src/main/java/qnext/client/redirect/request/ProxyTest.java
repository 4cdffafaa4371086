/*
 * Asks the redirect server whether this client needs a proxy, sending an optional port and
 * message. It returns the server's proxyRequired answer as the response data.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class ProxyTest extends JsonRequest implements RedirectTask {

	public ProxyTest(Redirect d, RedirectSession s,URL redirectUrl, Integer port, String msg) {
		super(d, s, redirectUrl, "/json/red_proxy_test");

		if( port != null)
			addParam("port", port.toString());
		
		
		if( msg != null)
			addParam("msg", msg);
		
	}	


	@Override
	protected ServerResponse onParsed(Map data) throws Exception {
	    // A missing proxyRequired key gives null, which is passed on as the server data. A
	    // non-Boolean value would throw ClassCastException here.
	    Boolean proxyRequired = (Boolean)data.get("proxyRequired");
	  
	    log.info("proxy required: "+proxyRequired);
	    
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(proxyRequired);

		return sr;		
	}

}
