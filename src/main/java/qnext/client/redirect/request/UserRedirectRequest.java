package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qnext.client.internal.PeerResponse;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * The pulse: asks the server for the addresses of the given users. The reply is
 * {nextPulse, message, users:[{userId,userName,sessionId,reportedIp,detectedIp,port,
 * connectLevelIn,connectLevelOut,clientType,online,proxyList}]}, one entry per requested uid in
 * request order, handed on as a PulseResponse. An offline user gets the address "0.0.0.0-0".
 */
public class UserRedirectRequest extends JsonRequest implements RedirectTask {

	private static final String NO_ADDRESS = "0.0.0.0-0";

	public UserRedirectRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			Integer oemId, Integer uid, Integer sid, Integer pid, String reportedIp, ArrayList<Integer> uidList) {
		super(redirect, session, serverUrl, "/json/red_user_redirect");

		if (oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		addParam("reportedip", reportedIp);
		addParam("uidlist", join(uidList, ";", false));
	}

	@Override
	protected ServerResponse onParsed(Map parsed) throws Exception {
		PulseResponse pulse = new PulseResponse();
		Long nextPulse = (Long) parsed.get("nextPulse");
		pulse.nextPulse = nextPulse != null ? nextPulse.intValue() : 0;
		Long message = (Long) parsed.get("message");
		pulse.message = message != null ? message.intValue() : PulseResponse.PULSE_NONE;
		pulse.params = (String) parsed.get("params");

		List users = (List) parsed.get("users");
		pulse.peers = new PeerResponse[users != null ? users.size() : 0];
		for (int i = 0; i < pulse.peers.length; i++) {
			Map user = (Map) users.get(i);
			PeerResponse peer = new PeerResponse();
			peer.UID = intValue(user.get("userId"), 0);
			peer.username = (String) user.get("userName");
			peer.sessionID = intValue(user.get("sessionId"), 0);
			peer.clientType = intValue(user.get("clientType"), 0);
			peer.online = Boolean.TRUE.equals(user.get("online")) ? 1 : intValue(user.get("online"), 0);

			if (peer.online != 0) {
				int port = intValue(user.get("port"), 0);
				peer.ipList = address(user.get("reportedIp"), port) + ":" + address(user.get("detectedIp"), port);
				// his proxies' addresses follow his own, as his client set them with red_proxy_set
				String proxies = (String) user.get("proxyList");
				if (proxies != null && proxies.length() > 0)
					peer.ipList += ":" + proxies.replace(';', ':');
			} else {
				peer.ipList = NO_ADDRESS + ":" + NO_ADDRESS;
			}

			// Attribute bits are 1 for no inbound connection, 2 for restricted outbound and 4 for
			// no outbound, as in the proxy list.
			int attrs = 0;
			if ("CONNECT_IN_NONE".equals(user.get("connectLevelIn")))
				attrs |= 1;
			if ("CONNECT_OUT_RESTRICTED".equals(user.get("connectLevelOut")))
				attrs |= 2;
			if ("CONNECT_OUT_NONE".equals(user.get("connectLevelOut")))
				attrs |= 4;
			peer.attributes = attrs;
			pulse.peers[i] = peer;
		}

		ServerResponse response = new ServerResponse();
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(pulse);
		return response;
	}

	private static String address(Object ip, int port) {
		if (ip == null || port <= 0)
			return NO_ADDRESS;
		return ip + "-" + port;
	}

	private static int intValue(Object value, int fallback) {
		return value instanceof Number ? ((Number) value).intValue() : fallback;
	}
}
