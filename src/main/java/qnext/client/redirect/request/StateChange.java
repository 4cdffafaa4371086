/*
 * Reports a change in the client's state, with an optional status message, to the redirect server.
 * Each identity value and the state are sent only when non-null.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * notify backend of client state change
 *
 */
public class StateChange extends JsonRequest implements RedirectTask {

	public StateChange(Redirect d, RedirectSession s,URL r, Integer oemId, Integer uid, Integer sid, Integer pid, Integer state, String statusMsg) {
		super(d, s, r, "/json/red_state_change");

		if (oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());

		if( sid != null)
			addParam("sid", sid.toString());

		if( pid != null)
			addParam("pid", pid.toString());

		if(state != null)
			addParam("state", state.toString());

		if( statusMsg != null)
			addParam("statusmsg", statusMsg);

	}

	/**
	 * The reply's content is ignored; the result is always OPERATION_COMPLETED with true as data.
	 */
	@Override
	protected ServerResponse onParsed(Map data) throws Exception {

		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(true);

		return sr;
	}

}
