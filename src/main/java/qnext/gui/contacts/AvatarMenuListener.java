/*
 * Shows a one-item popup menu when the listened component gets a single-click press, and acts on
 * that item. buildMenu uses the active user's peer description to decide whether the item is
 * enabled. actionPerformed maps the source item back to its id through the skin menu and passes it
 * to dispatchAction.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import qnext.client.server.QnextServerCore;

public final class AvatarMenuListener extends MouseAdapter implements ActionListener {
  public static final int REMOVE_AVATAR_ID = 101;
  private QnextServerCore client;

  public AvatarMenuListener(QnextServerCore client) {
    this.client = client;
  }

  public void mousePressed(MouseEvent me) {
    // Only a single press opens the menu; the press of a double click has count 2 and is ignored.
    if (me.getClickCount() == 1)
      showMenu(me);
  }

  private InstanceMenuItem createMenuItem(SkinPopupMenu menu, String text, int id) {
    return client.skin.skinMenu.constructMenuItem(text, "???", this, menu, id);
  }

  private SkinPopupMenu buildMenu() {
    SkinPopupMenu menu = new SkinPopupMenu();
    client.skin.skinMenu.initializePopup(menu);
    PeerDescription desc = PeerDescriptionLookup.get(Integer.toString(client.getActiveUid()));
    InstanceMenuItem removeItem;
    boolean enable = false;
    // The item is enabled when no description is found, or when the description has a still or an
    // animated avatar; it is greyed only when a description exists with neither.
    if ((desc == null) || (desc.avatar != null) || (desc.avatar_animation != null))
      enable = true;
    removeItem = createMenuItem(menu, "Menu.Account.Remove.Avatar", REMOVE_AVATAR_ID);
    removeItem.setEnabled(enable);
    menu.add(removeItem);
    return menu;
  }

  protected void showMenu(MouseEvent me) {
    try {
      SkinPopupMenu menu = buildMenu();
      if ((menu != null) && me.getComponent().isVisible()) {
        menu.show(me.getComponent(), me.getX(), me.getY());
      }
    }
    catch (Exception e) {
      // Failures while building or showing the menu are printed and swallowed, so mouse handling
      // goes on.
      e.printStackTrace();
    }
  }

  public void actionPerformed(ActionEvent ae) {
    dispatchAction(client.skin.skinMenu.getMenuItemID((InstanceMenuItem) ae.getSource()), ae);
  }

  public void dispatchAction(int menuItemID, ActionEvent ae) {
    switch (menuItemID) {
      case REMOVE_AVATAR_ID:
        client.qnextApp.getUserTree().refreshAvatar(client.getActiveClient());
        break;
    }
  }

}
