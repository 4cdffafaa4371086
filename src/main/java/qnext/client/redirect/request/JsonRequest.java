/*
 * Base for requests whose reply is JSON. handleResponse decodes the body as UTF-8, maps the
 * literal text null to RESPONSE_NULL, and parses the rest with a strict or lenient JsonParser. It
 * sends any object that carries an errorCode key to handleError, and everything else to the
 * subclass's onParsed. handleError builds the error response and, for an invalid private or
 * session id, asks the Redirect to restart the client.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventShutdown;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.JsonParser;
import qnext.protocol.ErrorCodes;
import qnext.protocol.ErrorMessages;

public class JsonRequest extends HttpRequest {

	/**
	 * Passed to the JsonParser constructor for each response; a subclass clears it to have its
	 * reply parsed leniently.
	 */
	boolean strictJson=true;

	public boolean isStrictJson() {
		return strictJson;
	}

	public void setStrictJson(boolean strictJson) {
		this.strictJson = strictJson;
	}

	/**
	 * While false, invalid private or session id errors dispatch a restart shutdown event through
	 * the Redirect.
	 */
	boolean suppressShutdown = false;
		
	public JsonRequest(Redirect redirect, RedirectSession session,
			URL serverUrl, String serverPath) {
		super(redirect,session, serverUrl, serverPath);
		DebugLoggers.getLogger(LogCategory.REDIRECT).log(Level.INFO, "creating JSON request for "+serverPath);  		
	}

	/**
	 * Subclasses override this; the base returns null as the response.
	 */
	protected ServerResponse onParsed(Map parsed) throws Exception {
		return null;
	}
	
	protected ServerResponse handleError(Map parsed) {
		
		Integer ec = 0;
		String server_en = null;
		
		try {
			// errorCode must be a Long here. Any other type throws and ends in the
			// UNHANDLED_EXCEPTION response below.
			ec = (int) ((Long) parsed.get("errorCode")).longValue();
			server_en = (String) parsed.get("errorString");

			String em = null;
			try {
				// A failed lookup is ignored and falls back to a fixed text. The server's
				// errorString is only logged, never returned.
				em = ErrorMessages.lookupMessage(ec);
			} catch (Throwable e) {
			}

			if (em == null)
				em = "undefined error string";

			DebugLoggers
					.getLogger(LogCategory.REDIRECT)
					.log(
							Level.WARNING,
							"error requesting from " + path + ": " + ec
									+ " (" + em + "), server code " + server_en);

			// access denied or invalid session id
			if (ec == ErrorCodes.INVALID_PRIVATE_ID || ec == ErrorCodes.INVALID_SESSION_ID) {

				if (!suppressShutdown) {

					DebugLoggers
							.getLogger(LogCategory.REDIRECT)
							.log(
									Level.SEVERE,
									"shutting down client due to session_id/access_denied server exception");
					// The shutdown event is sent with id 0 and no data besides the restart
					// request.
					ServerEventShutdown ses = new ServerEventShutdown(ServerEventShutdown.PERFORM_RESTART);
					ServerEvent se = new ServerEvent(0, null, ServerEvent.SERVER_EVENT_SHUTDOWN, ses);
					redirect.dispatchServerEvent(se);
				}
			}

			ServerResponse response = new ServerResponse();
			response.setErrorCode(ec);
			response.setErrorString(em);

			return response;

		}

		catch (Throwable e) {
			ServerResponse response = new ServerResponse();
			response.setErrorCode(ErrorCodes.UNHANDLED_EXCEPTION);
			response.setErrorString(ErrorMessages.lookupMessage(ErrorCodes.UNHANDLED_EXCEPTION));
			return response;
		}
	}

	protected ServerResponse handleResponse(byte[] response) throws Exception {

		String js = new String(response, "utf-8");

		log.info("received json response for " + path + ": " + js);

		if (js == null || js.equals("null")) {
			return new ServerResponse(ErrorCodes.RESPONSE_NULL);
		} else {

			JsonParser parser = new JsonParser(isStrictJson());
			// The top-level JSON value must be an object. Anything else fails the cast, and the
			// exception leaves handleResponse.
			Map parsed = (Map) parser.parse(js);

			// did the server pass up an error?

			Object o = parsed.get("errorCode");
			if (o != null)
				return handleError(parsed);

			// let the derived class deal with its application specific info

			return onParsed(parsed);

		}
	}

	/**
	 * Joins the toString of each element with joinString, URL-encoding each one as UTF-8 when
	 * asked. Example: [a b, c] with a comma and encoding on gives a+b,c. A null list gives null
	 * and an empty one an empty string. An element whose encoding throws is left out, along with
	 * its separator.
	 */
	public String join(List source, String joinString, boolean urlEncode) {
		if (source == null)
			return null;
		StringBuffer buffer = new StringBuffer(128);
		boolean firstElement = true;
		Iterator iterator = source.iterator();
		while (iterator.hasNext()) {
			String nextString = iterator.next().toString();
			try {
				String encoded = urlEncode ? URLEncoder.encode(nextString,
						"utf8") : nextString;
				if (!firstElement) {
					buffer.append(joinString);
				}
				buffer.append(encoded);
				firstElement = false;
			} catch (Exception e) {
			}
		}
		return buffer.toString();
	}

}
