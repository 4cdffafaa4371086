/*
 * Supplies the iChat text, icons and state menu for an external client and turns the peer's global
 * state into an iChat state. It follows the same test order as the other protocol clients:
 * connecting, then not online, then the reported status. Icons are cached in static fields on
 * first lookup and shared by every iChat instance. Idle gets its own text but shares the away
 * icons.
 */
package qnext.peernode.message.external;

import static qnext.peernode.message.external.ExternalClientStatics.*;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

/**
 * iChat implementation of ExternalClient.
 */

public final class ExternalClientIChat extends ExternalClient {
  /**
   * A null field means the image has not been looked up yet.
   */
  private static ImageIcon online = null;
  private static ImageIcon offline = null;
  private static ImageIcon connecting = null;
  private static ImageIcon away = null;
  private static ImageIcon invisible = null;
  private static ImageIcon stateOnline = null;
  private static ImageIcon stateOffline = null;
  private static ImageIcon stateAway = null;
  private static ImageIcon stateInvisible = null;

  protected ExternalClientIChat(final ExternalClientManager parent, final ProtocolDescription description, final boolean encoded) {
    super(parent, description, encoded);
  }

  // 0 is online, 2 is connecting, anything else is offline.
  protected static ImageIcon getServerIcon(final int isOnline) {
    // Callers pass 1 for offline, which reaches the default branch.
    switch (isOnline) {
      case 0:
        if (online == null) {
          online = Skin.findImage("Protocol.IChat.Account.Online");
        }
        return online;
      case 2:
        if (connecting == null) {
          connecting = Skin.findImage("Protocol.IChat.Account.Connecting");
        }
        return connecting;
      default:
        if (offline == null) {
          offline = Skin.findImage("Protocol.IChat.Account.Offline");
        }
        return offline;
    }
  }

  public int getProtocol() {
    // The ICHAT constant comes from the static import of ExternalClientStatics.
    return ICHAT;
  }

  public static String getClientProtocolName() {
    return "IChat";
  }

  protected String getServerStateString() {
    // Connecting wins over any reported status.
    if (this.getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING) {
      return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
    } else if (!this.client.isOnline()) {
      return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
    } else {
      // STATE_OFFLINE is reached only when the client is online but reports offline status;
      // unknown values read as online.
      switch (this.client.getStatus()) {
        case STATE_AWAY:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");
        case STATE_INVISIBLE:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
        case STATE_OFFLINE:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
        case STATE_IDLE:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.idle");
        default:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
      }
    }
  }

  /**
   * Offline uses the shared protocol.state.Offline key; the rest use iChat keys, with unknown
   * states shown as online.
   */
  protected String getUserStateString(final int state) {
    switch (state) {
      case STATE_AWAY:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Away");
      case STATE_INVISIBLE:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Invisible");
      case STATE_OFFLINE:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
      case STATE_IDLE:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Idle");
      default:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Online");
    }
  }

  protected void attachStateMenu(final InstanceMenu menu) {
    // Three entries, each set off by a separator; the ids are passed through unchanged.
    this.constructStateMenuItem("Menu.IChat.State.Online", "???", menu, 1001);
    this.parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
    this.constructStateMenuItem("Menu.IChat.State.Away", "???", menu, 1002);
    this.parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
    this.constructStateMenuItem("Menu.IChat.State.Invisible", "???", menu, 1015);
  }

  protected ImageIcon getServerStateIcon() {
    if (this.getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING) {
      // Uses the superclass icon while connecting, not getServerIcon(2).
      return super.getServerStateIcon();
    }
    if (!this.client.isOnline()) {
      return getServerIcon(1);
    }
    switch (this.client.getStatus()) {
      // Idle and away share one account icon even though getServerStateString gives them different
      // text.
      case STATE_AWAY:
      case STATE_IDLE:
        if (away == null) {
          away = Skin.findImage("Protocol.IChat.Account.Away");
        }
        return away;
      case STATE_INVISIBLE:
        if (invisible == null) {
          invisible = Skin.findImage("Protocol.IChat.Account.Invisible");
        }
        return invisible;
      case STATE_OFFLINE:
        return getServerIcon(1);
      default:
        return getServerIcon(0);
    }
  }

  protected ImageIcon getStateIcon(final int state) {
    switch (state) {
      // Idle contacts show the away icon as well.
      case STATE_AWAY:
      case STATE_IDLE:
        if (stateAway == null) {
          stateAway = Skin.findImage("Protocol.IChat.State.Away");
        }
        return stateAway;
      case STATE_INVISIBLE:
        if (stateInvisible == null) {
          stateInvisible = Skin.findImage("Protocol.IChat.State.Invisible");
        }
        return stateInvisible;
      case STATE_OFFLINE:
        if (stateOffline == null) {
          stateOffline = Skin.findImage("Protocol.IChat.State.Offline");
        }
        return stateOffline;
      default:
        if (stateOnline == null) {
          stateOnline = Skin.findImage("Protocol.IChat.State.Online");
        }
        return stateOnline;
    }
  }

  /**
   * Translates the peer's state to the protocol's state, and informs the
   * protocol to change.
   *
   * @param state - the peer's state.
   * @param msg   - away message if neccessary.
   */
  public void setGlobalState(final int state, final String msg) {
    // All peer states 1 to 5 collapse to STATE_AWAY, since this menu offers no NA or DND; other
    // values make no setState call.
    switch (state) {
      case 0:
        this.setState(STATE_ONLINE, msg);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        this.setState(STATE_AWAY, msg);
        break;
      default:
        break;
    }
  }
}
