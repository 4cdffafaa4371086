package qnext.peernode.message.external;

import static qnext.peernode.message.external.ExternalClientStatics.*;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

/**
 * Yahoo account client. The icon fields below are static, so one cache is shared by every Yahoo
 * account. Each is filled on first use; if the skin has no such image it stays null and is looked
 * up again next time.
 */
public final class ExternalClientYahoo extends ExternalClient
{
	// the server status icons to use for the yahoo service
	private static ImageIcon
		online = null, offline = null, connecting = null, brb = null, busy = null, notathome = null,
		notatdesk = null, notinoffice = null, onphone = null, onvacation = null, atlunch = null,
		steppedout = null, invisible = null, away = null;

	/**
	 * Separate cache for getStateIcon, which reads the Protocol.YAHOO.State.* skin keys instead of
	 * the Account.* keys used for the account icons above.
	 */
	private static ImageIcon
		stateOnline = null, stateOffline = null, stateBRB = null,
		stateBusy = null, stateNotAtHome = null, stateNotAtDesk = null,
		stateNotInOffice = null, stateOnPhone = null, stateOnVacation = null,
		stateAtLunch = null, stateSteppedOut = null, stateInvisible = null,
		stateAway = null;

	/**
	 * Create a new Yahoo external client
	 *
	 * @param parent the ExternalClientManager which maintains all the clients
	 * @param description the account description
	 * @param loadSettings flag passed on to the base client
	 */
	protected ExternalClientYahoo(ExternalClientManager parent, ProtocolDescription description, boolean loadSettings)
	{
		super(parent, description, loadSettings);
	}

	/**
	 * Return the appropriate server icon for the Yahoo client
	 *
	 * @param onlineState 0 for online, 2 for connecting, anything else for offline
	 * @return the server icon
	 */
	protected static ImageIcon getServerIcon(int onlineState)
	{
		// Only 0 and 2 are special. Every other value, including the 1 passed by
		// getServerStateIcon, gives the offline icon.
		switch (onlineState)
		{
			case 0: if (online == null) online = Skin.findImage("Protocol.YAHOO.Account.Online"); return online;
			case 2: if (connecting == null) connecting = Skin.findImage("Protocol.YAHOO.Account.Connecting"); return connecting;
		}

		if (offline == null) offline = Skin.findImage("Protocol.YAHOO.Account.Offline");
		return offline;
	}
	
	/**
	 * Return the external protocol for this service
	 *
	 * @return the external protocol for this service
	 */
	@Override
	public int getProtocol()
	{
		return YAHOO;
	}

	/**
	 * Return the name of the protocol this ExternalClient represents
	 *
	 * @return the protocol name string
	 */
	public static String getClientProtocolName()
	{
		return "Yahoo";	
	}

	/**
	 * Return the state string for this account
	 *
	 * @return the state string for this account
	 */
	@Override
	protected String getServerStateString()
	{
		// The connecting check (2) comes first, so a connecting account reports connecting rather
		// than falling into the offline check below.
		if(getConnectHandler().isConnected()==ExternalClientConnect.CONNECTING)
		{
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
		}
		else if(!client.isOnline())
		{
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
		}
		
		// Statuses without a case, STATE_ONLINE among them, report as available.
		switch (client.getStatus())
		{
			case STATE_OFFLINE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
			// Idle gets its own string here, but getServerStateIcon and getStateIcon show idle
			// with the Away images.
			case STATE_IDLE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.idle");
			case STATE_BRB: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.brb");
			case STATE_ONPHONE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.onphone");
			case STATE_ATLUNCH: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.atlunch");
			case STATE_BUSY: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.busy");
			case STATE_NOT_AT_HOME: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.notathome");
			case STATE_NOT_AT_DESK: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.notatdesk");
			case STATE_NOT_IN_OFFICE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.notinoffice");
			case STATE_ON_VACATION: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.onvacation");
			case STATE_STEPPED_OUT: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.steppedout");
			case STATE_INVISIBLE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
		}

		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.available");
	}

	/**
	 * Return the Yahoo state string for the specified state
	 *
     * @param onlineStatus the state to return the string for
	 * @return the state string
	 */
	@Override
	protected String getUserStateString(int onlineStatus)
	{
		switch (onlineStatus)
		{
			// Offline uses the shared protocol.state key; every other entry uses the
			// Yahoo-specific keys.
			case STATE_OFFLINE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
			case STATE_IDLE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.Idle");
			case STATE_BRB: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.BRB");
			case STATE_ONPHONE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.OnPhone");
			case STATE_ATLUNCH: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.AtLunch");
			case STATE_BUSY: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.Busy");
			case STATE_NOT_AT_HOME: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.NotAtHome");
			case STATE_NOT_AT_DESK: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.NotAtDesk");
			case STATE_NOT_IN_OFFICE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.NotInOffice");
			case STATE_ON_VACATION: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.OnVacation");
			case STATE_STEPPED_OUT: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.SteppedOut");
			case STATE_INVISIBLE: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.Invisible");
		}

		// Unlisted states, including STATE_ONLINE, fall back to the Yahoo online string.
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.Online");
	}

	/**
	 * Add this protocols states to the popup menu
	 *
	 * @param menu the menu to add the states to
	 */
	@Override
	protected void attachStateMenu(InstanceMenu menu)
	{
		// available
		constructStateMenuItem("Menu.YAHOO.State.Online", "???", menu, 1001);

		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);

		// Each menu id is 1000 plus the matching STATE_ constant: BRB 4 gives 1004, Busy 7 gives
		// 1007, Online above uses 1001 for STATE_ONLINE 1, and Invisible below uses 1015 for 15.
		// Idle has no menu item.
		constructStateMenuItem("Menu.YAHOO.State.BRB", "???", menu, 1004);
		constructStateMenuItem("Menu.YAHOO.State.Busy", "???", menu, 1007);
		constructStateMenuItem("Menu.YAHOO.State.NotAtHome", "???", menu, 1008);
		constructStateMenuItem("Menu.YAHOO.State.NotAtDesk", "???", menu, 1009);
		constructStateMenuItem("Menu.YAHOO.State.NotInOffice", "???", menu, 1010);
		constructStateMenuItem("Menu.YAHOO.State.OnPhone", "???", menu, 1005);
		constructStateMenuItem("Menu.YAHOO.State.OnVacation", "???", menu, 1011);
		constructStateMenuItem("Menu.YAHOO.State.AtLunch", "???", menu, 1006);
		constructStateMenuItem("Menu.YAHOO.State.SteppedOut", "???", menu, 1012);

		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);

		// invisible
		constructStateMenuItem("Menu.YAHOO.State.Invisible", "???", menu, 1015);
	}

	/**
	 * Return the icon to display to indicate the status of this ExternalClient
	 *
	 * @return the icon to use to represent this ExternalClient and its status
	 */
	@Override
	protected ImageIcon getServerStateIcon()
	{
		// Connecting is checked first and takes the base class icon. A client that is not online
		// then gets the offline account icon through getServerIcon(1).
		if(getConnectHandler().isConnected()==ExternalClientConnect.CONNECTING)
		{
			return super.getServerStateIcon();
		}
		else if(!client.isOnline())
		{
			return getServerIcon(1);
		}
		
		switch (client.getStatus())
		{
			case STATE_OFFLINE: return getServerIcon(1);

			// Idle shares the Away image; there is no separate idle account icon.
			case STATE_IDLE:
				if (away == null) away = Skin.findImage("Protocol.YAHOO.Account.Away");
				return away;

			case STATE_BRB:
				if (brb == null) brb = Skin.findImage("Protocol.YAHOO.Account.BRB");
				return brb;

			case STATE_ONPHONE:
				if (onphone == null) onphone = Skin.findImage("Protocol.YAHOO.Account.OnPhone");
				return onphone;

			case STATE_ATLUNCH:
				if (atlunch == null) atlunch = Skin.findImage("Protocol.YAHOO.Account.AtLunch");
				return atlunch;

			case STATE_BUSY:
				if (busy == null) busy = Skin.findImage("Protocol.YAHOO.Account.Busy");
				return busy;

			case STATE_NOT_AT_HOME:
				if (notathome == null) notathome = Skin.findImage("Protocol.YAHOO.Account.NotAtHome");
				return notathome;

			case STATE_NOT_AT_DESK:
				if (notatdesk == null) notatdesk = Skin.findImage("Protocol.YAHOO.Account.NotAtDesk");
				return notatdesk;

			case STATE_NOT_IN_OFFICE:
				if (notinoffice == null) notinoffice = Skin.findImage("Protocol.YAHOO.Account.NotInOffice");
				return notinoffice;

			case STATE_ON_VACATION:
				if (onvacation == null) onvacation = Skin.findImage("Protocol.YAHOO.Account.OnVacation");
				return onvacation;

			case STATE_STEPPED_OUT:
				if (steppedout == null) steppedout = Skin.findImage("Protocol.YAHOO.Account.SteppedOut");
				return steppedout;

			case STATE_INVISIBLE:
				if (invisible == null) invisible = Skin.findImage("Protocol.YAHOO.Account.Invisible");
				return invisible;
		}

		// STATE_ONLINE and any status without a case show the online account icon.
		return getServerIcon(0);
	}

	/**
	 *  Return the icon to use for a state
     *
     * @param onlineStatus the state to retrieve the icon for
	 * @return the state icon
	 */
	@Override
	protected ImageIcon getStateIcon(int onlineStatus)
	{
		switch (onlineStatus)
		{
			case STATE_OFFLINE:
				if (stateOffline == null) stateOffline = Skin.findImage("Protocol.YAHOO.State.Offline");
				return stateOffline;

			// As in getServerStateIcon, idle is drawn with the Away image.
			case STATE_IDLE:
				if (stateAway == null) stateAway = Skin.findImage("Protocol.YAHOO.State.Away");
				return stateAway;
	
			case STATE_BRB:
				if (stateBRB == null) stateBRB = Skin.findImage("Protocol.YAHOO.State.BRB");
				return stateBRB;

			case STATE_ONPHONE:
				if (stateOnPhone == null) stateOnPhone = Skin.findImage("Protocol.YAHOO.State.OnPhone");
				return stateOnPhone;

			case STATE_ATLUNCH:
				if (stateAtLunch == null) stateAtLunch = Skin.findImage("Protocol.YAHOO.State.AtLunch");
				return stateAtLunch;

			case STATE_BUSY:
				if (stateBusy == null) stateBusy = Skin.findImage("Protocol.YAHOO.State.Busy");
				return stateBusy;

			case STATE_NOT_AT_HOME:
				if (stateNotAtHome == null) stateNotAtHome = Skin.findImage("Protocol.YAHOO.State.NotAtHome");
				return stateNotAtHome;

			case STATE_NOT_AT_DESK:
				if (stateNotAtDesk == null) stateNotAtDesk = Skin.findImage("Protocol.YAHOO.State.NotAtDesk");
				return stateNotAtDesk;

			case STATE_NOT_IN_OFFICE:
				if (stateNotInOffice == null) stateNotInOffice = Skin.findImage("Protocol.YAHOO.State.NotInOffice");
				return stateNotInOffice;

			case STATE_ON_VACATION:
				if (stateOnVacation == null) stateOnVacation = Skin.findImage("Protocol.YAHOO.State.OnVacation");
				return stateOnVacation;

			case STATE_STEPPED_OUT:
				if (stateSteppedOut == null) stateSteppedOut = Skin.findImage("Protocol.YAHOO.State.SteppedOut");
				return stateSteppedOut;

			case STATE_INVISIBLE:
				if (stateInvisible == null) stateInvisible = Skin.findImage("Protocol.YAHOO.State.Invisible");
				return stateInvisible;
		}

		// Fallback for STATE_ONLINE and unlisted states.
		if (stateOnline == null) stateOnline = Skin.findImage("Protocol.YAHOO.State.Online");
		return stateOnline;
	}


	/**
	 * When the user sets a global state on ExternalClientManager the global state will be set on this channel
	 *
	 * @param state the global state to set 
     * @param ps the ps string to set
	 */
	@Override
	public void setGlobalState(int state, String ps)
	{
		// Maps global state codes 0 to 5 onto Yahoo states, with 3 and 4 both becoming busy. Any
		// other code has no case, so setState is not called and the current Yahoo state is kept.
		switch (state)
		{
			case 0:
				setState(STATE_ONLINE, ps);
				break;

			case 1:
				setState(STATE_NOT_AT_DESK, ps);
				break;

			case 2:
				setState(STATE_NOT_AT_HOME, ps);
				break;

			case 3:
			case 4:
				setState(STATE_BUSY, ps);
				break;

			case 5:
				setState(STATE_BRB, ps);
				break;
		}
	}
}
