/*
 * All the message fields are fixed in the constructor. onParsed() reports success without looking
 * at the reply.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * Sends an instant message (kind 1), typing on (3), typing off (4) or a nudge (5) to a user through
 * the server.
 */
public class SendMessageRequest extends JsonRequest implements RedirectTask {

	public SendMessageRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			Integer oemId, Integer uid, Integer sid, Integer pid, int toUid, int kind, String message) {
		super(redirect, session, serverUrl, "/json/red_send_message");

		// The oemid, uid, sid and pid parameters are each sent only when they are non-null.
		if (oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		// The recipient, the kind and the text are always sent, and the kind is not checked
		// against the four values listed here.
		addParam("to", Integer.toString(toUid));
		addParam("kind", Integer.toString(kind));
		addParam("msg", message);
	}

	@Override
	protected ServerResponse onParsed(Map parsed) throws Exception {
		// Any reply that parses counts as completed, with TRUE as the data.
		ServerResponse response = new ServerResponse();
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(Boolean.TRUE);
		return response;
	}
}
