/*
 * Asks the server for the user name of one UID and returns that name as the server data.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class UserNamesRequest extends JsonRequest implements RedirectTask {
	
	/**
	 * 
	 * @param uid
	 *            uid of the user whose name is requested
	 */
	public UserNamesRequest(Redirect redirect, RedirectSession session,
			URL serverUrl, Integer uid) {
		super(redirect, session,serverUrl, "/json/red_get_user_names");
		// The single UID is sent as the uidlist parameter.
		if (uid != null)
			addParam("uidlist", uid.toString());
	}

	protected ServerResponse onParsed(Map parsed) throws Exception {
		List l = (List) parsed.get("users");
		// Only the first entry of users is read; any further entries are ignored.
		Map m = (Map) l.get(0);
		String s = (String) m.get("userName");
		
		ServerResponse response = new ServerResponse();	
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(s);
		return response;
	}
}
