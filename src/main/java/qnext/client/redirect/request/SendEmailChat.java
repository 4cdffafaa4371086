/*
 * Carries a sender's name, email address and message, with the client's identity, to the email
 * chat endpoint. It refuses to send unless all three text values were supplied, and treats a
 * parsed reply as success.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 *  Sends an email chat message to the redirect server.
 *  
 */
public class SendEmailChat extends JsonRequest implements RedirectTask {

	public SendEmailChat(Redirect d, RedirectSession s,URL r, Integer oemId, Integer uid, Integer sid, Integer pid, String senderName, String senderEmail, String body) {
		super(d, s, r, "/json/red_send_email_chat");

		if (oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());
		
		
		if( sid != null)
			addParam("sid", sid.toString());

		if( pid != null)
			addParam("pid", pid.toString());

		if ( senderName != null)
			addParam("name", senderName);
		
		if  ( senderEmail != null)
			addParam("email", senderEmail);
		
		if ( body != null)
			addParam("message", body);

		
	}

	@Override
	protected int validate() {
		// The constructor adds name, email and message only for non-null arguments. This check
		// turns a null sender name, email or body into INVALID_PARAMETER; empty strings still
		// pass.
		if(getParam("name") == null || getParam("email") == null || getParam("message") == null){
			return ErrorCodes.INVALID_PARAMETER;
		}
		return ErrorCodes.OPERATION_COMPLETED;
	}
	
	@Override
	protected ServerResponse onParsed(Map data) throws Exception {
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(true);
		return sr;

	}

}
