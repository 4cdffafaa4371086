package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * Ends the session on the redirect server. The server answers the session's pending poll with
 * CLOSE_CB, which lets the callback thread stop.
 */
public class AccountLogoutRequest extends JsonRequest implements RedirectTask {

	public AccountLogoutRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			Integer uid, Integer sid, Integer pid) {
		super(redirect, session, serverUrl, "/json/red_account_logout");

		if (uid != null)
			addParam("uid", uid.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());
	}

	@Override
	protected ServerResponse onParsed(Map parsed) throws Exception {
		ServerResponse response = new ServerResponse();
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(Boolean.TRUE);
		return response;
	}
}
