/*
 * Asks the server to validate a user's UID and session id, optionally along with the IP the client
 * reports, and answers with a Boolean.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class UserValidateRequest extends JsonRequest implements RedirectTask {
	
	/**
	 *
	 * @param uid
	 * @param sid
	 * @param serverUrl
	 */
	public UserValidateRequest(Redirect redirect, RedirectSession session, URL serverUrl, Integer uid, Integer sid, String reportedIp) {
		super(redirect, session, serverUrl, "/json/red_user_validate");
		if (uid != null)
			addParam("uid", uid.toString());
		if (sid != null)
			addParam("sid", sid.toString());
		if (reportedIp != null)
			addParam("reportedip", reportedIp);
	}

	/**
	 * Reports whether the server returned exactly one validated user with a
	 * non-zero session id.
	 */
	protected ServerResponse onParsed(Map parsed) throws Exception {
		ServerResponse response = new ServerResponse();
		List validatedUsers = (List) parsed.get("validatedUsers");

		// Both negative outcomes still carry OPERATION_COMPLETED, so callers must read the
		// Boolean, not the error code, to learn the result.
		if ((validatedUsers == null) || (validatedUsers.size() != 1)) {
			response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
			response.setServerData(new Boolean(false));
			return response;
		}

		// sessionId must be present as a Long; a missing value or any other type throws out of
		// onParsed.
		Long sessionId = (Long) (((Map)validatedUsers.get(0)).get("sessionId"));
		if (sessionId.longValue() == 0) {
			response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
			response.setServerData(new Boolean(false));
			return response;
		}

		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(new Boolean(true));
		return response;
	}
}
