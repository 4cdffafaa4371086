/*
 * Sends webmail login details and the service name, plus any ids given, to
 * "/json/red_get_webmail_contacts". It turns each returned contact into a DataRecord in which only
 * the userName and email positions are filled. A missing or empty contact list is still a success,
 * but with null data.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

public class WebmailContactsRequest extends JsonRequest implements RedirectTask {
	
  @SuppressWarnings("unchecked")
  public WebmailContactsRequest(Redirect redirect, RedirectSession session, URL url,
      Integer oemid, Integer uid, Integer sessionid, Integer pid,
      String login, String password, String service) {

    super(redirect, session, url, "/json/red_get_webmail_contacts");

    // Each null argument is simply left out of the request.
    if (oemid != null) {
      this.addParam("oemid", oemid.toString());
    }
    if (uid != null) {
      this.addParam("uid", uid.toString());
    }

    if (sessionid != null) {
      this.addParam("sid", sessionid.toString());
    }

    if (pid != null) {
      this.addParam("pid", pid.toString());
    }
    if (login != null) {
      this.addParam("login", login);
    }
    if (password != null) {
      this.addParam("password", password);
    }
    if (service != null) {
      this.addParam("service", service);
    }   
    
  }

  @SuppressWarnings("nls")
  @Override
  protected ServerResponse onParsed(Map data) throws Exception {
    ServerResponse sr = new ServerResponse();
    
    // A null response, a missing "contacts" key or an empty list all take the else branch.
    if (data != null && data.get("contacts") != null && ((List)data.get("contacts")).size() != 0) {
      List contacts = (List)data.get("contacts");
      DataRecord[] dr = new DataRecord[contacts.size()];
      int i = 0;
      for (Iterator iterator = contacts.iterator(); iterator.hasNext();) {
        Map contact = (Map) iterator.next();
        // Only the second argument (userName) and the sixth argument (email) come from the
        // contact; every other position is an empty string.
        DataRecord dr1 = new DataRecord(
            "",
            (String) contact.get("userName"),
            "",
            "",
            "",
            (String) contact.get("email"),
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "");
        dr[i++] = dr1;               
      }
      sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
      sr.setServerData(dr);    
    } else {
      sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
      // Null rather than an empty array, so callers must check for null even though the error code
      // reports success.
      sr.setServerData(null);          
    }
    return sr;
  }

}
