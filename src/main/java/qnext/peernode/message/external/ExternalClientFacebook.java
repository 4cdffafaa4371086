/*
 * Facebook variant of ExternalClient. It maps the shared STATE_* codes to Facebook skin strings
 * and icons, builds an Online/Away/Invisible state menu, and reduces the global state to online or
 * away. Icons sit in static fields shared by all instances and are loaded from the skin on first
 * request; a lookup that returns null is retried on the next call. Account-level strings and icons
 * check the connect handler first, then whether the client is online, and only then its status, so
 * the status is not consulted while connecting.
 */
package qnext.peernode.message.external;

import static qnext.peernode.message.external.ExternalClientStatics.*;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientFacebook extends ExternalClient {
    /**
     * Account-level icons, handed out by getServerIcon and getServerStateIcon.
     */
    private static ImageIcon online = null;
    private static ImageIcon offline = null;
    private static ImageIcon connecting = null;
    private static ImageIcon away = null;
    private static ImageIcon invisible = null;

    /**
     * Per-contact state icons used by getStateIcon, where away and idle share stateAway.
     */
    private static ImageIcon stateOnline = null;
    private static ImageIcon stateOffline = null;
    private static ImageIcon stateAway = null;
    private static ImageIcon stateInvisible = null;

    protected ExternalClientFacebook(ExternalClientManager parent, ProtocolDescription description, boolean encoded) {
        super(parent, description, encoded);
    }

    /**
     * State 0 gives the online icon and 2 the connecting icon. Any other value, including the 1
     * used for offline below, gives the offline icon.
     */
    protected static ImageIcon getServerIcon(int state) {
        switch (state) {
            case 0:
                if (online == null) {
                    online = Skin.findImage("Protocol.Facebook.Account.Online");
                }
                return online;
            case 2:
                if (connecting == null) {
                    connecting = Skin.findImage("Protocol.Facebook.Account.Connecting");
                }
                return connecting;
            default:
                if (offline == null) {
                    offline = Skin.findImage("Protocol.Facebook.Account.Offline");
                }
                return offline;
        }
    }

    @Override
    public int getProtocol() {
        return FACEBOOK;
    }

    public static String getClientProtocolName() {
        return "Facebook";
    }

    @Override
    protected String getServerStateString() {
        // Connecting takes priority over the online check and the status switch.
        if (getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING) {
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
        }
        if (!client.isOnline()) {
            return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
        }
        switch (client.getStatus()) {
            case STATE_OFFLINE:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
            case STATE_AWAY:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");
            case STATE_IDLE:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.idle");
            case STATE_INVISIBLE:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
            default:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
        }
    }

    @Override
    protected String getUserStateString(int state) {
        // Offline uses the generic string key and the other states use Facebook-specific keys.
        // Idle keeps its own text even though getStateIcon shows it with the away icon.
        switch (state) {
            case STATE_OFFLINE:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
            case STATE_AWAY:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.facebook.state.Away");
            case STATE_IDLE:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.facebook.state.Idle");
            case STATE_INVISIBLE:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.facebook.state.Invisible");
            default:
                return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.facebook.state.Online");
        }
    }

    @Override
    protected void attachStateMenu(InstanceMenu menu) {
        // Three items with a separator between each pair, each given its own numeric id.
        constructStateMenuItem("Menu.Facebook.State.Online", "???", menu, 1001);
        parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
        constructStateMenuItem("Menu.Facebook.State.Away", "???", menu, 1002);
        parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
        constructStateMenuItem("Menu.Facebook.State.Invisible", "???", menu, 1015);
    }

    @Override
    protected ImageIcon getServerStateIcon() {
        // While connecting, the inherited icon is used rather than getServerIcon(2).
        if (getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING) {
            return super.getServerStateIcon();
        }
        if (!client.isOnline()) {
            return getServerIcon(1);
        }
        switch (client.getStatus()) {
            case STATE_OFFLINE:
                return getServerIcon(1);
            case STATE_AWAY:
            // Away and idle share one account icon.
            case STATE_IDLE:
                if (away == null) {
                    away = Skin.findImage("Protocol.Facebook.Account.Away");
                }
                return away;
            case STATE_INVISIBLE:
                if (invisible == null) {
                    invisible = Skin.findImage("Protocol.Facebook.Account.Invisible");
                }
                return invisible;
            default:
                return getServerIcon(0);
        }
    }

    @Override
    protected ImageIcon getStateIcon(int state) {
        switch (state) {
            case STATE_OFFLINE:
                if (stateOffline == null) {
                    stateOffline = Skin.findImage("Protocol.Facebook.State.Offline");
                }
                return stateOffline;
            case STATE_AWAY:
            case STATE_IDLE:
                if (stateAway == null) {
                    stateAway = Skin.findImage("Protocol.Facebook.State.Away");
                }
                return stateAway;
            case STATE_INVISIBLE:
                if (stateInvisible == null) {
                    stateInvisible = Skin.findImage("Protocol.Facebook.State.Invisible");
                }
                return stateInvisible;
            default:
                if (stateOnline == null) {
                    stateOnline = Skin.findImage("Protocol.Facebook.State.Online");
                }
                return stateOnline;
        }
    }

    @Override
    public void setGlobalState(int state, String msg) {
        // Global state 0 sets online and 1 through 5 set away. Any other value leaves the current
        // state untouched, and this method never sets invisible.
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

    @Override
    public boolean hasRichText() {
        // Reports that this protocol does not support rich text.
        return false;
    }
}
