/*
 * Provides the AIM-specific presentation of an external client: it maps connection and presence
 * states to localized strings and skin icons, builds the state menu, and turns global states into
 * AIM states. The icons are loaded from the skin on first request and cached in static fields, so
 * all instances share them. The server state checks run in a fixed order: connecting first, then
 * not online, then the client's reported status.
 */
package qnext.peernode.message.external;

import static qnext.peernode.message.external.ExternalClientStatics.*;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientAIM extends ExternalClient {

	protected ExternalClientAIM(ExternalClientManager parent,
			ProtocolDescription description, boolean encoded) {
		super(parent, description, encoded);
	}

	private static ImageIcon online = null;
	private static ImageIcon offline = null;
	private static ImageIcon connecting = null;

	private static ImageIcon away = null;
	private static ImageIcon invisible = null;

	/**
	 * 0 gives the online icon, 2 the connecting icon, and any other value, such as the 1 that
	 * getServerStateIcon passes, gives the offline icon.
	 */
	protected static ImageIcon getServerIcon(int isOnline) {
		switch (isOnline) {
		case 0:
			if (online == null)
				online = Skin.findImage("Protocol.AIM.Account.Online");
			return online;
		case 2:
			if (connecting == null)
				connecting = Skin.findImage("Protocol.AIM.Account.Connecting");
			return connecting;
		}
		if (offline == null)
			offline = Skin.findImage("Protocol.AIM.Account.Offline");
		return offline;
	}

	public int getProtocol() {
		return AIM;
	}

	public static String getClientProtocolName() {
		return "AIM";
	}

	/**
	 * Connecting is checked first, so a client that is still connecting shows "connecting" and not
	 * "offline". Statuses not matched by a case read as online.
	 */
	protected String getServerStateString() {
		if (getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING)
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.connecting");

		else if (client.isOnline() == false)
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.offline");

		switch (client.getStatus()) {
		case STATE_OFFLINE:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.offline");
		case STATE_AWAY:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.away");
		case STATE_IDLE:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.idle");
		case STATE_INVISIBLE:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.invisible");
		default:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.online");
		}
	}

	/**
	 * Offline uses the shared state key; the other states use AIM-specific keys, and unknown
	 * states fall back to online.
	 */
	protected String getUserStateString(int state) {
		switch (state) {
		case STATE_OFFLINE:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.state.Offline");
		case STATE_AWAY:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.aim.state.Away");
		case STATE_IDLE:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.aim.state.Idle");
		case STATE_INVISIBLE:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.aim.state.Invisible");
		default:
			return parent.getAPI().skin.getSkin().findStringTableEntry(
					"protocol.aim.state.Online");
		}
	}

	/**
	 * Adds three items in order, with ids 1001, 1002 and 1015, separated by menu separators.
	 */
	protected void attachStateMenu(InstanceMenu menu) {
		constructStateMenuItem("Menu.AIM.State.Online", "???", menu,
				1001);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
		constructStateMenuItem("Menu.AIM.State.Away", "???", menu,
				1002);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
		constructStateMenuItem("Menu.AIM.State.Invisible", "???", menu,
				1015);
	}

	protected ImageIcon getServerStateIcon() {
		// While connecting, the superclass supplies the icon; after that, idle shares the away
		// icon.
		if (getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING)
			return super.getServerStateIcon();
		else if (client.isOnline() == false)
			return getServerIcon(1);

		switch (client.getStatus()) {
		case STATE_OFFLINE:
			return getServerIcon(1);
		case STATE_AWAY:
		case STATE_IDLE:
			if (away == null)
				away = Skin.findImage("Protocol.AIM.Account.Away");
			return away;
		case STATE_INVISIBLE:
			if (invisible == null)
				invisible = Skin.findImage("Protocol.AIM.Account.Invisible");
			return invisible;
		default:
			return getServerIcon(0);
		}
	}

	private static ImageIcon stateOnline = null;
	private static ImageIcon stateOffline = null;
	private static ImageIcon stateAway = null;
	private static ImageIcon stateInvisible = null;

	/**
	 * Idle shares the away icon, and any state not listed gets the online icon.
	 */
	protected ImageIcon getStateIcon(int state) {
		switch (state) {
		case STATE_OFFLINE:
			if (stateOffline == null)
				stateOffline = Skin.findImage("Protocol.AIM.State.Offline");
			return stateOffline;
		case STATE_AWAY:
		case STATE_IDLE:
			if (stateAway == null)
				stateAway = Skin.findImage("Protocol.AIM.State.Away");
			return stateAway;
		case STATE_INVISIBLE:
			if (stateInvisible == null)
				stateInvisible = Skin.findImage("Protocol.AIM.State.Invisible");
			return stateInvisible;
		default:
			if (stateOnline == null)
				stateOnline = Skin.findImage("Protocol.AIM.State.Online");
			return stateOnline;
		}
	}

	/**
	 * Global state 0 maps to online and 1 to 5 map to away; any other value leaves the state
	 * unchanged.
	 */
	public void setGlobalState(int state, String msg) {
		switch (state) {
		case 0:
			setState(STATE_ONLINE, msg);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			setState(STATE_AWAY, msg);
			break;
		}
	}

}
