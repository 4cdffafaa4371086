/*
 * Asks the server for the class CRC block of an optionally named jar and version, and returns it
 * as text.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;
import com.zalrelix.utility.BitStream;

public class CrcBlockRequest extends JsonRequest implements RedirectTask {
	
	public CrcBlockRequest(Redirect redirect, RedirectSession session,
			URL serverUrl, String jar, String version) {
		super(redirect, session, serverUrl, "/json/red_class_crc_block");

		if (jar != null)
			addParam("jar", jar);

		if (version != null)
			addParam("version", version);
		
	}
	
	protected ServerResponse onParsed(Map parsed) throws Exception {
		// The block arrives as a hex string. It is decoded to bytes and those bytes are read as
		// UTF-8, so the server data is the decoded string, not the hex.
		String hex = (String) parsed.get("crcBlockHexString");
		byte[] buf = BitStream.decodeHexString(hex);
		String ret = new String(buf,"utf8");

		ServerResponse response = new ServerResponse();	
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(ret);
		return response;
	}
}
