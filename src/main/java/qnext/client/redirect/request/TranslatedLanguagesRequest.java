/*
 * Fetches the languages available from "/json/translate/get_translated_languages". It turns them
 * into a String[n][2] array whose rows are {language_code, country_code}.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class TranslatedLanguagesRequest extends JsonRequest implements RedirectTask {

  public TranslatedLanguagesRequest(Redirect redirect, RedirectSession session, URL url) {
    super(redirect, session, url, "/json/translate/get_translated_languages");
  }

  @SuppressWarnings("unchecked")
  @Override
  protected ServerResponse onParsed(Map response) throws Exception {

    // A missing "data" map gives UNHANDLED_EXCEPTION with null data. When present, the value must
    // be a HashMap or the cast throws.
    HashMap data = (HashMap)response.get("data");
    if (data == null) {
      ServerResponse sr = new ServerResponse();
      sr.setErrorCode(ErrorCodes.UNHANDLED_EXCEPTION);
      sr.setServerData(null);      
      return sr;
    }

    List langs = (List) data.get("langs");
    // A missing "langs" list produces a zero-row array, which is still reported as success.
    if (langs == null) {
      langs = new ArrayList();
    }

    // For example, entries {language_code "fr", country_code "CA"} and {language_code "en"} give
    // [["fr","CA"],["en",null]]; a missing key leaves a null cell.
    String[][] languages = new String[langs.size()][2];

    for (int i = 0; i < langs.size(); i++) {
      HashMap map = (HashMap) langs.get(i);

      String language_code = (String) map.get("language_code");
      String country_code = (String) map.get("country_code");

      languages[i][0] = language_code;
      languages[i][1] = country_code;
    }
    
    ServerResponse sr = new ServerResponse();
    sr.setServerData(languages);
    sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
    
    return sr; 
  }
}
