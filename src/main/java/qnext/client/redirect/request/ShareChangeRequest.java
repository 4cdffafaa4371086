/*
 * The constructor turns the zone array into a list of maps and sends it JSON-encoded in one
 * parameter, next to the session ids and the target uid. onParsed() reports success whatever the
 * reply holds.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ClientEventZone;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.json.JsonEncoder;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * Tells the server which zones are shared with a user. The zones go as a JSON list of
 * {id,name,desc,zid} in the "zones" parameter.
 */
public class ShareChangeRequest extends JsonRequest implements RedirectTask {

	public ShareChangeRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			Integer oemId, Integer uid, Integer sid, Integer pid, int targetUid, ClientEventZone[] zones) {
		super(redirect, session, serverUrl, "/json/red_share_change");

		if (oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		addParam("target", Integer.toString(targetUid));

		// One map is built per zone, in array order. A null or empty array gives the text [], so
		// the server receives an empty list.
		List<Map> list = new ArrayList<Map>();
		for (int i = 0; zones != null && i < zones.length; i++) {
			// Each zone map is a HashMap, so the order of its keys in the JSON text is not fixed.
			Map<String, Object> zone = new HashMap<String, Object>();
			zone.put("id", zones[i].getID());
			zone.put("name", zones[i].getName());
			zone.put("desc", zones[i].getDesc());
			zone.put("zid", zones[i].getZID());
			list.add(zone);
		}
		// The default encoder writes strings and numbers directly. Any other value type that is
		// not a map, collection or array is written as a bean, because the prefix is empty.
		addParam("zones", new JsonEncoder().encode(list));
	}

	@Override
	protected ServerResponse onParsed(Map parsed) throws Exception {
		// The reply is not read, and any reply that parses counts as completed with TRUE.
		ServerResponse response = new ServerResponse();
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(Boolean.TRUE);
		return response;
	}
}
