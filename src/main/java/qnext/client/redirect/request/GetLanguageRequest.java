/*
 * The constructor sends the language and country as parameters. onParsed() copies the returned
 * list into a String array in the same order.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * Fetches the translation files of a language and country. The reply is {languages:[text, ...]},
 * handed on as a String[].
 */
public class GetLanguageRequest extends JsonRequest implements RedirectTask {

	public GetLanguageRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			String language, String country) {
		super(redirect, session, serverUrl, "/json/translate/get_language");

		addParam("lang", language);
		addParam("country", country);
	}

	@Override
	protected ServerResponse onParsed(Map parsed) throws Exception {
		ServerResponse response = new ServerResponse();
		List languages = (List) parsed.get("languages");
		// A missing or empty list is reported as UNHANDLED_EXCEPTION, so a language with no files
		// counts as a failure, not as an empty result.
		if (languages == null || languages.isEmpty()) {
			response.setErrorCode(ErrorCodes.UNHANDLED_EXCEPTION);
			return response;
		}
		String[] data = new String[languages.size()];
		for (int i = 0; i < data.length; i++) {
			// Each element is cast to String. An element of any other type throws
			// ClassCastException out of onParsed().
			data[i] = (String) languages.get(i);
		}
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(data);
		return response;
	}
}
