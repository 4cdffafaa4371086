/*
 * Sends the client's proxy list to the redirect server along with its identity parameters. Any
 * parsed reply is treated as success.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class ProxySet extends JsonRequest implements RedirectTask {

	public ProxySet(Redirect d, RedirectSession s,URL redirectUrl, Integer oemId, Integer uid, Integer sid, Integer pid, List<?> proxylist) {

		super(d, s, redirectUrl, "/json/red_proxy_set");
		
		if(oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());
		
		
		if( sid != null)
			addParam("sid", sid.toString());

		if( pid != null)
			addParam("pid", pid.toString());
		
		if( proxylist != null)
		{
			// All entries go into one proxylist parameter joined with semicolons, and each entry
			// is then logged. A null list sends no proxylist parameter.
			putParam("proxylist", join(proxylist,";", false), false); 
			for (Object item : proxylist){
				log.info("adding proxy item to proxy list: "+item);
			}
		}
		
		
	}
	
	
	/**
	 * The parsed map is ignored; the result is always OPERATION_COMPLETED with true.
	 */
	@Override
	protected ServerResponse onParsed(Map data) throws Exception {

		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(true);

        return sr;
		
	}

}
