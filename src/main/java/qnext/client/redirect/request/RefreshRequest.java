/*
 * Sends a refresh for a signed-in user, carrying whichever ids are given plus three flags choosing
 * what the server should send, and reports any non-error reply as success.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class RefreshRequest extends JsonRequest implements RedirectTask {

	

	/**
	 * 
	 * @param oemId
	 *            oem id of refreshing redirect server
	 * @param uid
	 *            uid of refreshing user
	 * @param sid
	 *            session id of refreshing user
	 * 
	 */
	public RefreshRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			Integer oemId, Integer uid, Integer sid, Integer pid, Integer usid,
			boolean sendMessages, boolean sendZones, boolean sendEimContacts) {

		super(redirect, session, serverUrl, "/json/refresh");

		if (oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		if (usid != null)
			addParam("usid", usid.toString());

		// The three flags and simpleResponse are always sent, as the text true or false, while the
		// id parameters are sent only when non-null.
		addParam("send_messages", Boolean.toString(sendMessages));
		addParam("send_zones", Boolean.toString(sendZones));
		addParam("send_eim_contacts", Boolean.toString(sendEimContacts));
		
		addParam("simpleResponse", "true");
	}

	/**
	 * The reply body is not read. A Boolean true with OPERATION_COMPLETED is returned for every
	 * reply that JsonRequest did not route to handleError.
	 */
	protected ServerResponse onParsed(Map parsed) throws Exception {
		
		ServerResponse response = new ServerResponse();
		
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(new Boolean(true));
		
		return response;
	}

}
