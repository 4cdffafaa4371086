/*
 * Supplies the ICQ text, icons and state menu for an external client and turns the peer's global
 * state into an ICQ state. The account-level methods test in a fixed order: connecting first, then
 * not online, then the client's reported status. Icons are looked up through Skin.findImage on
 * first use and cached in static fields, so every ICQ client instance shares them. Any status
 * without its own case is shown as online.
 */
package qnext.peernode.message.external;

import static qnext.peernode.message.external.ExternalClientStatics.*;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

/**
 * ICQ implementation of ExternalClient.
 */

public final class ExternalClientICQ extends ExternalClient {
  /**
   * A null field means the image has not been looked up yet; if findImage returns null it is
   * looked up again on the next call.
   */
  private static ImageIcon connecting = null;
  private static ImageIcon online = null;
  private static ImageIcon offline = null;
  private static ImageIcon away = null;
  private static ImageIcon dnd = null;
  private static ImageIcon na = null;
  private static ImageIcon invisible = null;
  private static ImageIcon occupied = null;
  private static ImageIcon stateOnline = null;
  private static ImageIcon stateOffline = null;
  private static ImageIcon stateAway = null;
  private static ImageIcon stateDND = null;
  private static ImageIcon stateNA = null;
  private static ImageIcon stateInvisible = null;
  private static ImageIcon stateOccupied = null;

  protected ExternalClientICQ(final ExternalClientManager parent, final ProtocolDescription description, final boolean encoded) {
    super(parent, description, encoded);
  }

  protected String getServerStateString() {
    // Connecting is tested first, so a client still connecting shows that text whatever status it
    // reports.
    if (this.getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING) {
      return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
    } else if (!this.client.isOnline()) {
      return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
    } else {
      // STATE_OFFLINE here is reached only when the client reports being online but its status is
      // offline; STATE_ONLINE and unknown values fall to the default.
      switch (this.client.getStatus()) {
        case STATE_AWAY:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");
        case STATE_DND:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.dnd");
        case STATE_INVISIBLE:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
        case STATE_NA:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.na");
        case STATE_OCCUPIED:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.occupied");
        case STATE_OFFLINE:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
        default:
          return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
      }
    }
  }

  /**
   * Per-contact text uses ICQ keys except offline, which uses the shared protocol.state.Offline
   * key; unknown states read as online.
   */
  protected String getUserStateString(final int state) {
    switch (state) {
      case STATE_AWAY:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Away");
      case STATE_DND:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.DND");
      case STATE_INVISIBLE:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Invisible");
      case STATE_NA:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.NA");
      case STATE_OCCUPIED:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Occupied");
      case STATE_OFFLINE:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
      default:
        return this.parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.user.Online");
    }
  }

  protected ImageIcon getServerStateIcon() {
    if (this.getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING) {
      // The connecting icon comes from the superclass, not from this class's connecting image in
      // getServerIcon.
      return super.getServerStateIcon();
    }
    if (!this.client.isOnline()) {
      // Passing 1 falls to the default branch of getServerIcon, giving the offline icon.
      return getServerIcon(1);
    }
    switch (this.client.getStatus()) {
      case STATE_AWAY:
        if (away == null) {
          away = Skin.findImage("Protocol.ICQ.Account.Away");
        }
        return away;
      case STATE_DND:
        if (dnd == null) {
          dnd = Skin.findImage("Protocol.ICQ.Account.DND");
        }
        return dnd;
      case STATE_INVISIBLE:
        if (invisible == null) {
          invisible = Skin.findImage("Protocol.ICQ.Account.Invisible");
        }
        return invisible;
      case STATE_NA:
        if (na == null) {
          na = Skin.findImage("Protocol.ICQ.Account.NA");
        }
        return na;
      case STATE_OCCUPIED:
        if (occupied == null) {
          occupied = Skin.findImage("Protocol.ICQ.Account.Occupied");
        }
        return occupied;
      case STATE_OFFLINE:
        return getServerIcon(1);
      default:
        // Passing 0 selects the online icon.
        return getServerIcon(0);
    }
  }

  protected ImageIcon getStateIcon(final int state) {
    // Each contact state has its own cache; an unknown state gets the online icon.
    switch (state) {
      case STATE_AWAY:
        if (stateAway == null) {
          stateAway = Skin.findImage("Protocol.ICQ.State.Away");
        }
        return stateAway;
      case STATE_DND:
        if (stateDND == null) {
          stateDND = Skin.findImage("Protocol.ICQ.State.DND");
        }
        return stateDND;
      case STATE_INVISIBLE:
        if (stateInvisible == null) {
          stateInvisible = Skin.findImage("Protocol.ICQ.State.Invisible");
        }
        return stateInvisible;
      case STATE_NA:
        if (stateNA == null) {
          stateNA = Skin.findImage("Protocol.ICQ.State.NA");
        }
        return stateNA;
      case STATE_OCCUPIED:
        if (stateOccupied == null) {
          stateOccupied = Skin.findImage("Protocol.ICQ.State.Occupied");
        }
        return stateOccupied;
      case STATE_OFFLINE:
        if (stateOffline == null) {
          stateOffline = Skin.findImage("Protocol.ICQ.State.Offline");
        }
        return stateOffline;
      default:
        if (stateOnline == null) {
          stateOnline = Skin.findImage("Protocol.ICQ.State.Online");
        }
        return stateOnline;
    }
  }

  protected void attachStateMenu(final InstanceMenu menu) {
    // Menu entries appear in call order, and the separators split them into Online, the four busy
    // states, and Invisible; the numeric ids are passed unchanged to constructStateMenuItem.
    this.constructStateMenuItem("Menu.ICQ.State.Online", "???", menu, 1001);
    this.parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
    this.constructStateMenuItem("Menu.ICQ.State.Away", "???", menu, 1002);
    this.constructStateMenuItem("Menu.ICQ.State.NA", "???", menu, 1016);
    this.constructStateMenuItem("Menu.ICQ.State.Occupied", "???", menu, 1017);
    this.constructStateMenuItem("Menu.ICQ.State.DND", "???", menu, 1014);
    this.parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
    this.constructStateMenuItem("Menu.ICQ.State.Invisible", "???", menu, 1015);
  }

  // 0 is online, 2 is connecting, anything else is offline.
  protected static ImageIcon getServerIcon(final int isOnline) {
    // Callers pass 1 for offline, which lands in the default branch.
    switch (isOnline) {
      case 0:
        if (online == null) {
          online = Skin.findImage("Protocol.ICQ.Account.Online");
        }
        return online;
      case 2:
        if (connecting == null) {
          connecting = Skin.findImage("Protocol.ICQ.Account.Connecting");
        }
        return connecting;
      default:
        if (offline == null) {
          offline = Skin.findImage("Protocol.ICQ.Account.Offline");
        }
        return offline;
    }
  }

  public int getProtocol() {
    // The ICQ constant comes from the static import of ExternalClientStatics.
    return ICQ;
  }

  public static String getClientProtocolName() {
    // Static, so the name is available without an instance.
    return "ICQ";
  }

  /**
   * Translates the peer's state to the protocol's state, and informs the
   * protocol to change.
   *
   * @param state - the peer's state.
   * @param msg   - away message if neccessary.
   */
  public void setGlobalState(final int state, final String msg) {
    // Peer states 1, 4 and 5 all become STATE_AWAY, 2 becomes NA and 3 becomes DND; any other
    // value makes no setState call, leaving the ICQ state unchanged, and no peer state maps to
    // occupied or invisible here.
    switch (state) {
      case 0:
        this.setState(STATE_ONLINE, msg);
        break;
      case 1:
      case 4:
      case 5:
        this.setState(STATE_AWAY, msg);
        break;
      case 2:
        this.setState(STATE_NA, msg);
        break;
      case 3:
        this.setState(STATE_DND, msg);
        break;
      default:
        break;
    }
  }
}
