/*
 * Fetches proxy users from the server and turns each JSON entry into a ProxyDescription, returning
 * them as an array in list order.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ProxyDescription;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class ProxiesRequest extends JsonRequest implements RedirectTask {

	public ProxiesRequest(Redirect redirect, RedirectSession session,
			URL serverUrl, Integer uid, Integer num, Integer sid, Integer pid) {
		super(redirect,session, serverUrl, "/json/red_get_proxies");
		
		// The proxy reply is parsed in lenient mode.
		super.setStrictJson(false);

		if (uid != null)
			addParam("uid", uid.toString());				

		if (num != null)
			addParam("num", num.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());
		
	}
	

	protected ServerResponse onParsed(Map parsed) throws Exception {
		
		List l = (List) parsed.get("proxyUsers");
		
		// A reply without proxyUsers gives error code -2034 and no data, rather than an empty
		// array.
		if (l == null) {
			ServerResponse response = new ServerResponse();
			response.setErrorCode(-2034);
			response.setServerData(null);						
			return response;	
		}
						
		ProxyDescription[] pa = new ProxyDescription[l.size()];

		int i = 0;
		Iterator it = l.iterator();
		while (it.hasNext()) {
			Map pe = (Map)it.next();
			ProxyDescription pd = new ProxyDescription();
			// Bit flags: 1 when the inbound connect level is CONNECT_IN_NONE, 4 when the outbound
			// level is CONNECT_OUT_NONE, and 2 when it is CONNECT_OUT_RESTRICTED. Example: inbound
			// none with outbound restricted gives 3.
			int attrs = 0;
			if (pe.get("connectLevelIn").equals("CONNECT_IN_NONE"))
				attrs |= 1;
			if (pe.get("connectLevelOut").equals("CONNECT_OUT_NONE"))
				attrs |= 4;
			if (pe.get("connectLevelOut").equals("CONNECT_OUT_RESTRICTED"))
				attrs |= 2;
			pd.attributes = attrs;
			// The ip field joins the detected address and the port with a dash; for example, host
			// h on port 4000 becomes h-4000.
			pd.ip = ((String) pe.get("detectedIp")) + "-" + ((Integer) pe.get("port")).toString();
			pd.name = (String) pe.get("userName");
			pd.UID = (Integer) pe.get("userId");
			// A missing proxyType defaults to 0.
			pd.proxyType = pe.get("proxyType")!=null?(Integer)pe.get("proxyType"):0;

			pa[i] = pd;
			i++;
							
			log.info("providing core with proxy: " + pd.toString());
				
		}

		ServerResponse response = new ServerResponse();
		response.setServerData(pa);				
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		return response;
	
	}
}
