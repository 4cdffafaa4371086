package qnext.client.redirect.request;

import java.awt.MediaTracker;
import java.net.URL;

import javax.swing.ImageIcon;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * Fetches avatar image bytes rather than JSON, so it overrides handleResponse directly.
 */
public class AvatarRequest extends HttpRequest implements RedirectTask {

	/**
	 * 
	 * @param uid
	 *            uid of the user who's avatar we want
	 * @param sid
	 *            session id
	 */
	public AvatarRequest(Redirect redirect, RedirectSession session,
			URL serverUrl, Integer uid, Integer sid, Integer pid,
			Integer username) {
		super(redirect, session,serverUrl, "/avatar/get");
		// The uid is sent twice, as "uid" and as "login".
		if (uid != null) {
			addParam("uid", uid.toString());
			addParam("login", uid.toString());
		}
		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		if (username != null)
			addParam("username", username.toString());

		// The service parameter is always "qnext".
		addParam("service", "qnext");
	}

	protected ServerResponse handleResponse(byte[] response) throws Exception {

		ServerResponse sr = new ServerResponse();

		// A null body gives -3001. Otherwise the bytes are wrapped in an ImageIcon and returned
		// with code 1, or -3001 if they cannot be loaded as an image.
		if (response == null) {
			sr.setErrorCode(ErrorCodes.CLIENT_GENERAL);
			return sr;
		}

		ImageIcon ii = new ImageIcon(response);
		if (ii.getImageLoadStatus() != MediaTracker.COMPLETE) {
			sr.setErrorCode(ErrorCodes.CLIENT_GENERAL);
			return sr;
		}

		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(ii);
		return sr;
	}

}
