package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventAvatarChange;
import qnext.client.internal.ServerEventInstantMessage;
import qnext.client.internal.ServerEventShutdown;
import qnext.client.internal.ServerEventStateChange;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.resource.ResourceProvider;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

/**
 * The long poll for server events. The server holds the request until it has events for the
 * session, or for less than the read timeout, and replies
 * {events:[...], resources:[...], close:handle}. Each event is dispatched to the server event
 * listeners at once:
 * <ul>
 * <li>type 1, state: uid, userName, location, state, msg</li>
 * <li>type 2, instant message: uid, userName, imType (1, 3, 4 or 5), msg, time, carbon, carbonUid</li>
 * <li>type 8, shutdown: action (1 close, 2 restart)</li>
 * <li>type 16, avatar: uid, avatarHash</li>
 * </ul>
 * Each resource request {requestorUid, requestUuid, zoneId, resId, recurseProperties, download,
 * mimeType, transformProps, propsFilter, fromByte, toByte} goes to the resource provider. A close
 * handle, sent after logout, comes back as the CLOSE_CB event; otherwise the last event, or an
 * empty one, is returned.
 */
public class PollRequest extends JsonRequest implements RedirectTask {

	public PollRequest(Redirect redirect, RedirectSession session, URL serverUrl,
			Integer oemId, Integer uid, Integer sid, Integer pid, Integer clientFlags) {
		super(redirect, session, serverUrl, "/json/red_poll");

		if (oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());

		if (sid != null)
			addParam("sid", sid.toString());

		if (pid != null)
			addParam("pid", pid.toString());

		if (clientFlags != null)
			addParam("flags", clientFlags.toString());
	}

	@Override
	protected ServerResponse onParsed(Map parsed) throws Exception {
		ServerEvent result = new ServerEvent(0, null, ServerEvent.SERVER_EVENT_NONE, null);

		List events = (List) parsed.get("events");
		for (int i = 0; events != null && i < events.size(); i++) {
			ServerEvent event = toEvent((Map) events.get(i));
			if (event != null) {
				redirect.dispatchServerEvent(event);
				result = event;
			}
		}

		List resources = (List) parsed.get("resources");
		ResourceProvider provider = redirect.getResourceProvider();
		for (int i = 0; resources != null && provider != null && i < resources.size(); i++) {
			Map r = (Map) resources.get(i);
			provider.provideResource(integer(r.get("requestorUid")), (String) r.get("requestUuid"),
					integer(r.get("zoneId")), (String) r.get("resId"), (Boolean) r.get("recurseProperties"),
					(Boolean) r.get("download"), (String) r.get("mimeType"), (String) r.get("transformProps"),
					(String) r.get("propsFilter"), intValue(r.get("fromByte")), intValue(r.get("toByte")));
		}

		Object close = parsed.get("close");
		if (close instanceof Long) {
			result = new ServerEvent(0, "CLOSE_CB", ServerEvent.SERVER_EVENT_NONE, close);
		}

		ServerResponse response = new ServerResponse();
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		response.setServerData(result);
		return response;
	}

	private ServerEvent toEvent(Map e) {
		int type = intValue(e.get("type"));
		int uid = intValue(e.get("uid"));
		String userName = (String) e.get("userName");
		switch (type) {
		case ServerEvent.SERVER_EVENT_STATE_CHANGE:
			return new ServerEvent(uid, userName, type, new ServerEventStateChange(
					intValue(e.get("location")), intValue(e.get("state")), (String) e.get("msg")));
		case ServerEvent.SERVER_EVENT_INSTANT_MESSAGE:
			Object time = e.get("time");
			return new ServerEvent(uid, userName, type, new ServerEventInstantMessage(
					(String) e.get("msg"), intValue(e.get("imType")),
					time instanceof Number ? ((Number) time).longValue() : System.currentTimeMillis(),
					Boolean.TRUE.equals(e.get("carbon")), intValue(e.get("carbonUid"))));
		case ServerEvent.SERVER_EVENT_SHUTDOWN:
			return new ServerEvent(uid, userName, type, new ServerEventShutdown(intValue(e.get("action"))));
		case ServerEvent.SERVER_EVENT_AVATAR_CHANGE:
			return new ServerEvent(uid, userName, type, new ServerEventAvatarChange(
					Integer.valueOf(uid), (String) e.get("avatarHash")));
		default:
			log.warning("ignoring server event of unknown type " + type);
			return null;
		}
	}

	private static Integer integer(Object value) {
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	private static int intValue(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
