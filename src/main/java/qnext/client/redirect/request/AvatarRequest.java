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
	 *            uid of the signed-in user
	 * @param sid
	 *            session id
	 * @param targetUid
	 *            uid of the user who's avatar we want
	 */
	public AvatarRequest(Redirect redirect, RedirectSession session,
			URL serverUrl, Integer uid, Integer sid, Integer pid,
			Integer targetUid) {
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

		if (targetUid != null)
			addParam("username", targetUid.toString());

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
