/*
 * Fetches the URL table from "/json/red_url_list" and flattens it into "CODE=destination" strings.
 * Any URLUP entry from the server is replaced by one final URLUP entry, built by joining the
 * updateServers list with ';'.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class UrlListRequest extends JsonRequest implements RedirectTask {
	
    public UrlListRequest(Redirect redirect, 
        RedirectSession session, 
        URL url,
        Integer oemId) {
        super(redirect, session, url, "/json/red_url_list");
  
        if (oemId != null) {
            this.addParam("oemid", oemId.toString()); 
        }
    }
    
  @SuppressWarnings("unchecked")
  @Override
  protected ServerResponse onParsed(Map response) throws Exception {
    // A missing "urlList" or "updateServers" key throws NullPointerException out of onParsed.
    List list = (List) response.get("urlList");
    ArrayList al = new ArrayList();
    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
      Map url = (Map) iterator.next();
      String urlCode = (String) url.get("urlCode");
      String urlDestination = (String) url.get("urlDestination");
      // The server's own URLUP entry is dropped, matched case-insensitively, so that exactly one
      // URLUP entry ends the list.
      if(!urlCode.equalsIgnoreCase("URLUP")) {
        String formatted = urlCode + "=" + urlDestination;
        al.add(formatted);
      }
    }
    
    String updateString = "";
    
    list = (List) response.get("updateServers");
    // For example, ["a", "b"] gives "URLUP=a;b", and an empty list gives "URLUP=".
    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
      String item = (String) iterator.next();
      if(updateString.length() > 0) {
        updateString += ";";
      }
      updateString += item;
    }
    String formatted = "URLUP=" + updateString;
    al.add(formatted);
  
    ServerResponse sr = new ServerResponse();
    sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
    sr.setServerData(al);
    return sr; 
  }
}
