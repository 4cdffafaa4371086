/*
 * Supplies the Myspace-specific parts of an external IM account: its protocol value, localized
 * state strings, skin icons and state menu entries. Icons are looked up from the skin on first use
 * and cached in static fields, so every Myspace account shares them. Server state text and icons
 * are decided in a fixed order: a connecting handler first, then the client's online flag, then
 * its status. Global states are reduced to online or away.
 */
package qnext.peernode.message.external;

import static qnext.peernode.message.external.ExternalClientStatics.*;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

/**
 * Myspace Client from the Internal IM Client
 *
 */
public final class ExternalClientMyspace extends ExternalClient {
    /**
     * ImageIcons for the menu states
     */
    private static ImageIcon online = null;
    /**
     * Each icon stays null until its getter first asks the skin for it; after that, every Myspace
     * account reuses the same image.
     */
    private static ImageIcon offline = null;
    private static ImageIcon connecting = null;
    private static ImageIcon away = null;
    private static ImageIcon invisible = null;
    private static ImageIcon stateOnline = null;
    private static ImageIcon stateOffline = null;
    private static ImageIcon stateAway = null;
    private static ImageIcon stateInvisible = null;

    /**
     * Constructor
     */
    protected ExternalClientMyspace(ExternalClientManager parent, ProtocolDescription description, boolean encoded) {
        super(parent, description, encoded);
    }

    /**
     * Get the server state icon (0 online, 2 connecting, otherwise offline)
     */
    protected static ImageIcon getServerIcon(int isOnline) {
        // Only 0 and 2 are special. Any other value, including the 1 that getServerStateIcon
        // passes for offline, gets the offline icon.
        switch (isOnline) {
        case 0:
            if (online == null)
                online = Skin.findImage("Protocol.Myspace.Account.Online");
            return online;
        case 2:
            if (connecting == null)
                connecting = Skin.findImage("Protocol.Myspace.Account.Connecting");
            return connecting;
        default:
            if (offline == null)
                offline = Skin.findImage("Protocol.Myspace.Account.Offline");
            return offline;
        }
    }

    /**
     * Return this protocol type
     */
    @Override
    public int getProtocol() {
        return MYSPACE;
    }

    /**
     * Return the protocol type for this IM client
     */
    public static String getClientProtocolName() {
        return "Myspace";
    }

    /**
     * Get the server state string
     */
    @Override
    protected String getServerStateString() {
        // Connecting is checked before the online flag, so an account mid-connect shows the
        // connecting text whatever the client reports.
        if (getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING)
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
        else if (!client.isOnline())
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");

        // The status is only read once the client is online. Any status not listed below falls
        // through to the online text.
        switch (client.getStatus()) {
        case STATE_OFFLINE:
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");

        case STATE_AWAY:
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");

        case STATE_IDLE: // Idle
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.idle");

        case STATE_INVISIBLE:
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");

        default:
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
        }
    }

    /**
     * Return the menu string describing the user state
     */
    @Override
    protected String getUserStateString(int state) {
        switch (state) {

        case STATE_OFFLINE:
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");

        case STATE_AWAY:
            // Offline uses the shared protocol key, while the other states use Myspace-specific
            // keys.
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.myspace.state.Away");

        case STATE_IDLE:
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.myspace.state.Idle");

        case STATE_INVISIBLE:
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.myspace.state.Invisible");

        default:
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.myspace.state.Online");
        }
    }

    /**
     * Attach the state menu options for Myspace
     */
    @Override
    protected void attachStateMenu(InstanceMenu menu) {
        // Only online, away and invisible are offered, separated by skin separators. There is no
        // idle or offline entry, although the state strings and icons handle those states.
        constructStateMenuItem("Menu.Myspace.State.Online", "???", menu, 1001);
        parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
        constructStateMenuItem("Menu.Myspace.State.Away", "???", menu, 1002);
        parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
        constructStateMenuItem("Menu.Myspace.State.Invisible", "???", menu, 1015);
    }

    /**
     * Return the state icon
     */
    @Override
    protected ImageIcon getServerStateIcon() {
        // While connecting, the icon comes from the superclass rather than getServerIcon(2). For
        // example, a connected client with STATE_IDLE gets the away icon.
        if (getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING)
            return super.getServerStateIcon();
        else if (!client.isOnline())
            return getServerIcon(1);
        else {
            switch (client.getStatus()) {
            case STATE_OFFLINE:
                return getServerIcon(1);
            case STATE_AWAY:
            // Away and idle share one cached image, because no separate idle icon is loaded.
            case STATE_IDLE:
                if (away == null)
                    away = Skin.findImage("Protocol.Myspace.Account.Away");
                return away;
            case STATE_INVISIBLE:
                if (invisible == null)
                    invisible = Skin.findImage("Protocol.Myspace.Account.Invisible");
                return invisible;
            default:
                return getServerIcon(0);
            }
        }
    }

    /**
     * Get the state icon for the specified state
     */
    @Override
    protected ImageIcon getStateIcon(int state) {
        switch (state) {
        case STATE_OFFLINE:
            if (stateOffline == null)
                stateOffline = Skin.findImage("Protocol.Myspace.State.Offline");
            return stateOffline;

        // As with the account icon, idle reuses the away state image.
        case STATE_AWAY:
        case STATE_IDLE:
            if (stateAway == null)
                stateAway = Skin.findImage("Protocol.Myspace.State.Away");
            return stateAway;

        case STATE_INVISIBLE:
            if (stateInvisible == null)
                stateInvisible = Skin.findImage("Protocol.Myspace.State.Invisible");
            return stateInvisible;

        default:
            if (stateOnline == null)
                stateOnline = Skin.findImage("Protocol.Myspace.State.Online");
            return stateOnline;
        }
    }

    /**
     * Set the global state
     */
    @Override
    public void setGlobalState(int state, String msg) {
        // Global states 1 through 5 all become STATE_AWAY. For example, setGlobalState(3, msg)
        // sets away with msg. Values outside 0 to 5 leave the current state unchanged.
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
        default:
            break;
        }
    }

    // Rich text is not supported
    @Override
    public boolean hasRichText() {
        return false;
    }

}
