/*
 * Contract that each account client implements so the contact list can drive it: setting presence,
 * moving, renaming and removing contacts and groups, managing blocked contacts, and supplying
 * names, icons and popup menus. The has* methods report which of these operations the client
 * offers. The STATUS constants are the presence codes passed to setGlobalState and returned as
 * contact states.
 */
package qnext.services.peernode;

import com.zalrelix.skin.SkinPopupMenu;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import qnext.services.api.ExternalFileHandler;

public interface ClientSubscriber {
    /**
     * Codes 0 through 5 are contiguous and STATUS_COUNT equals how many there are; STATUS_OFFLINE
     * sits outside that range at 99, so it is not counted among them.
     */
    public static final int STATUS_ONLINE = 0;
    public static final int STATUS_AWAY = 1;
    public static final int STATUS_NA = 2;
    public static final int STATUS_DND = 3;
    public static final int STATUS_BUSY = 4;
    public static final int STATUS_BRB = 5;
    public static final int STATUS_COUNT = 6;
    public static final int STATUS_OFFLINE = 99;

    /**
     * state is one of the STATUS codes; ClientSubscriberList calls this on every registered client
     * at once.
     */
    public void setGlobalState(int state, String message);

    /**
     * node is a wrapped contact from the current account; copy selects copying instead of moving
     * where the client allows it.
     */
    public void moveToGroup(PeerNodeWrapper node, String group, boolean copy);

    public void removeFriend(int id, String name);

    public void renameFriend(String name, String newName);

    public void removeGroup(String group);

    public void showAddFriend(JFrame parent, String name);

    public String getDisplayName();

    public String getClientName();

    public String getIdentifier();

    public String getProtocolName();

    public int getProtocol();

    public int getSubProtocol();

    public ExternalFileHandler getFileHandler(int type);

    public ImageIcon getProtocolIcon();

    public ImageIcon getProtocolLargeIcon();

    public boolean isOnline();

    public boolean supportsContactInMultipleGroups();

    public void renameGroup(PeerNodeWrapper group, String newName);

    public SkinPopupMenu getAccountMenu();

    public SkinPopupMenu getGroupMenu(PeerNodeWrapper group);

    public SkinPopupMenu getContactMenu(PeerNodeWrapper contact);

    /**
     * Each PeerBlock records the blocked name, an optional display name and the block time.
     */
    public PeerBlock[] getBlockedContacts();

    public String getToolTip(PeerBlock block);

    public boolean addBlock(String name);

    public boolean removeBlock(String name);

    /**
     * These flags report which group and contact operations this client supports.
     */
    public boolean hasGroupAdd();

    public boolean hasGroupRemove();

    public boolean hasGroupRename();

    public boolean hasUserMove();

    public boolean hasUserCopy();

    public boolean hasUserAdd();

    public boolean hasUserRemove();

    public boolean hasUserRename();

    public boolean hasGroupTextChat();

    public boolean hasSetAvatar();

    public boolean hasPrivacy();
}
