/*
 * Stores a batch of user key/value pairs, with a version per key, on the server. The constructor
 * keeps the three lists, filling in versions of 0 when none are given. validate checks the list
 * sizes and encodes the lists into the JSON body.
 */
package qnext.client.redirect.request;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.JsonEncoder;
import qnext.protocol.ErrorCodes;

public class SetUserValuesRequest extends JsonRequest implements RedirectTask {

	List keys = null;
	List values = null;
	List versions = null;
	
	/**
	 * 
	 * @param uid
	 *            uid
	 * @param sessId
	 *            session id
	 */
	public SetUserValuesRequest(Redirect redirect, RedirectSession session,
			URL serverUrl, Integer uid, Integer sessId, Integer pid, List k,
			List v, List ver) {

		super(redirect, session,serverUrl, "/json/red_set_user_values");

		if (uid != null)
			addParam("uid", uid.toString());

		if (sessId != null)
			addParam("sid", sessId.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		// Without versions, one 0 is made per key; when keys is null, the list stays empty.
		// Example: keys [a, b] with a null ver gives versions [0, 0].
		if (ver == null) {
			ver = new ArrayList();
			// build default list
			if (k != null) {
				for (int i = 0; i < k.size(); i++)
					ver.add(new Integer(0));
			}
		}
		
		this.keys = k;
		this.values = v;
		this.versions = ver;
		
	}
	
	/**
	 * Writes s as UTF-8 to filename, replacing its content; any exception is swallowed.
	 */
	protected void writeFile(String filename, String s) {
		try {
			
			byte [] buffer = s.getBytes("utf8");			
			FileOutputStream fos = new FileOutputStream(filename);
			fos.write(buffer);
			fos.close();			
		} catch (Exception e) {}
		
	}
	
	protected int validate() {

		// All three lists must exist and have equal lengths, or INVALID_PARAMETER is returned
		// before any body is set.
		if (keys == null || values == null)
			return ErrorCodes.INVALID_PARAMETER;

		if (keys.size() != values.size())
			return ErrorCodes.INVALID_PARAMETER;

		if (keys.size() != versions.size())
			return ErrorCodes.INVALID_PARAMETER;

		HashMap m = new HashMap();
		m.put("keys", keys);
		m.put("values", values);
		m.put("versions", versions);
		String s = new JsonEncoder().encode(m);		
		
		//replace 3 bytes unicode character here.
		byte b3[] = {(byte)0xEF, (byte)0xBF, (byte)0xBD};
		try {
			// Every occurrence of the three-byte sequence, read as UTF-8, is removed from the
			// encoded text. If that encoding were unsupported, the text would be kept unchanged.
			s = s.replace(new String(b3, "utf-8"), "");
		}
		catch (UnsupportedEncodingException ex) {
		}
	
		
		
		// The result of setting the body becomes validate's result.
		return super.setBodyText(s);
	}

	protected ServerResponse onParsed(Map parsed) throws Exception {
		ServerResponse response = new ServerResponse();
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(new Boolean(true));
		return response;
	}
}
