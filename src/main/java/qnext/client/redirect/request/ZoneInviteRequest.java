/*
 * Sends an email invitation to join a zone on behalf of a user. It refuses to send when the name,
 * email or message is missing, and reports success for any non-error reply.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class ZoneInviteRequest extends JsonRequest implements RedirectTask {
	
	/**
	 * 
	 * @param name
	 *            name of user who's sending the invitation
	 * @param email
	 *            email of user to invite
	 * @param zoneUrl
	 *            url of zone to join
	 */
	public ZoneInviteRequest(Redirect redirect, RedirectSession session,
			URL serverUrl, Integer oemId, Integer uid, Integer sid, Integer pid,
			String name, String email, String message, 
			String zoneUrl, String zone, String service) {
		super(redirect, session, serverUrl, "/json/red_send_zone_invite");
		
		if (oemId != null)
			addParam("oemid", oemId.toString());
		
		if (uid != null)
			addParam("uid", uid.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		if (name != null)
			addParam("name", name);

		if (email != null)
			addParam("email", email);

		if (message != null)
			addParam("message", message);
		
		// The zone URL is sent under the parameter name url.
		if (zoneUrl != null)
			addParam("url", zoneUrl);
			
		if (zone != null)
			addParam("zone", zone);
			
		if (service != null)
			addParam("service", service);
		
	}
	
	protected int validate() {

		// Name, email and message are required: if getParam yields null for any of them,
		// INVALID_PARAMETER is returned and the request goes no further. All other parameters are
		// optional.
		if (this.getParam("name") == null
				|| this.getParam("email") == null
				|| this.getParam("message") == null)
			return ErrorCodes.INVALID_PARAMETER;

		return ErrorCodes.OPERATION_COMPLETED;
	}
	
	/**
	 * The reply content is ignored, and a Boolean true is returned.
	 */
	protected ServerResponse onParsed(Map parsed) throws Exception {

		ServerResponse response = new ServerResponse();
		
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(new Boolean(true));
		
		return response;
	}

}
