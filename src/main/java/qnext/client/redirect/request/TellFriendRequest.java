/*
 * Builds a request to the "/json/red_tell_friend" endpoint. Each non-null constructor argument
 * becomes one named parameter, and null arguments are simply left out. validate then requires the
 * recipient name, recipient email and message to be present. Any parsed response is turned into a
 * successful true result.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class TellFriendRequest extends JsonRequest implements RedirectTask {
	
    public TellFriendRequest(Redirect r, 
    		RedirectSession session, 
    		URL url,
    		Integer oemID,
    		Integer UID, 
    		Integer SID, 
    		Integer PID,
    		String from, 
    		String fromEmail, 
    		String to,
    		String toEmail, 
    		String text) {
    	
        super(r, session, url, "/json/red_tell_friend");
  
        // Null arguments add no parameter at all, which is what the getParam checks in validate
        // rely on.
        if (oemID != null) {
            this.addParam("oemid", oemID.toString()); 
        }

        if (UID != null) {
            this.addParam("uid", UID.toString()); 
        }
        
        if (SID != null) {
            this.addParam("sid", SID.toString()); 
        }

        if (PID != null) {
            this.addParam("pid", PID.toString()); 
        }
        
        if (from != null) {
            this.addParam("fromname", from); 
        }

        if (fromEmail != null) {
            this.addParam("fromemail", fromEmail); 
        }

        if (to != null) {
            this.addParam("toname", to); 
        }

        if (toEmail != null) {
            this.addParam("toemail", toEmail); 
        }

        if (text != null) {
            this.addParam("message", text); 
        }
        
    }
    
    @Override
    protected int validate() {
    	// Only toname, toemail and message are required; the sender fields and the ids may be
    	// missing. If any required one is absent, the result is INVALID_PARAMETER.
    	if (getParam("toname") != null && getParam("toemail") != null &&  getParam("message") != null) {
    		return ErrorCodes.OPERATION_COMPLETED;	    	
    	} else {
    		return ErrorCodes.INVALID_PARAMETER;	
    	}
    }

    @Override
    protected ServerResponse onParsed(Map data) throws Exception {
      ServerResponse sr = new ServerResponse();
      sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
      // The response content is ignored.
      sr.setServerData(Boolean.valueOf(true));
      return sr;
    }

}
