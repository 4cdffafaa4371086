/*
 * Builds the parameters for account creation in the constructor. onParsed() turns the parsed reply
 * map into a ServerResponse that carries the new user's id or an error code.
 */
package qnext.client.redirect.request;

import com.zalrelix.commonutil.security.CryptUtil;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * Registers a new account. The password is sent hashed as at login. The reply is {userId}, handed
 * on as an Integer.
 */
public class CreateAccountRequest extends JsonRequest implements RedirectTask {

	public CreateAccountRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			Integer oemId, String userName, String password, String reportedIp) {
		super(redirect, session, serverUrl, "/json/red_create_account");

		// The oemid and password parameters are sent only when they are non-null. The username and
		// reportedip parameters are always added as given.
		if (oemId != null)
			addParam("oemid", oemId.toString());

		addParam("username", userName);

		if (password != null)
			addParam("password", CryptUtil.encryptMD5Base16(password));

		addParam("reportedip", reportedIp);
	}

	@Override
	protected ServerResponse onParsed(Map parsed) throws Exception {
		ServerResponse response = new ServerResponse();
		// The cast expects the parsed number to be a Long. A missing userId gives
		// UNHANDLED_EXCEPTION with no data.
		Long userId = (Long) parsed.get("userId");
		if (userId == null) {
			response.setErrorCode(ErrorCodes.UNHANDLED_EXCEPTION);
			return response;
		}
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		// intValue() keeps only the low 32 bits, so an id of 4294967297 would become 1.
		response.setServerData(Integer.valueOf(userId.intValue()));
		return response;
	}
}
