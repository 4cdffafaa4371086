/*
 * The constructor sends the session ids and the web key. onParsed() reduces the reply to a single
 * Boolean.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * Asks whether a web session key belongs to a valid session. The reply is {valid:bool}, handed on
 * as a Boolean.
 */
public class SessionValidateRequest extends JsonRequest implements RedirectTask {

	public SessionValidateRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			Integer uid, Integer sid, Integer pid, Integer userSessionId, String webKey) {
		super(redirect, session, serverUrl, "/json/red_session_validate");

		if (uid != null)
			addParam("uid", uid.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		// As with uid, sid and pid, the usid parameter is left out when it is null, while webkey
		// is always added.
		if (userSessionId != null)
			addParam("usid", userSessionId.toString());

		addParam("webkey", webKey);
	}

	@Override
	protected ServerResponse onParsed(Map parsed) throws Exception {
		ServerResponse response = new ServerResponse();
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		// Only a parsed Boolean true counts as valid. A missing key, or the string "true", gives
		// FALSE, still with OPERATION_COMPLETED.
		response.setServerData(Boolean.valueOf(Boolean.TRUE.equals(parsed.get("valid"))));
		return response;
	}
}
