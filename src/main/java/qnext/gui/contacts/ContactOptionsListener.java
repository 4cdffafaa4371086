/*
 * Builds and shows the add-contact popup menu under the skin's contact options component each time
 * it is pressed. buildMenu assembles the main menu's IM and email submenus, an add-Qnext item and
 * one add item per eligible external account. actionPerformed looks up the clicked item's id
 * through the skin menu, then either opens the info dialog or hands the item's stored subscriber
 * to the instant message PeerNodeAPI. The menu is rebuilt on every press, so it lists the accounts
 * online at that moment.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.server.QnextServerCore;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;
import qnext.services.peernode.ClientSubscriber;

public class ContactOptionsListener implements MouseListener, ActionListener {
  private static final int MENU_ADD_QNEXT = 1;
  private static final int MENU_ADD_EXTERNAL = 2;
  private QnextServerCore client;

  public ContactOptionsListener(QnextServerCore client, SkinWindow skinWindow) {
    this.client = client;
    InstanceQuery query = skinWindow.findComponent("MAIN.contact.options");
    // If the skin has no such component, no listener is added and the menu never appears.
    if (query != null)
      query.getBaseComponent().addMouseListener(this);
  }

  protected InstanceMenuItem createMenuItem(JComponent component, String label, int id) {
    return client.skin.skinMenu.constructMenuItem(label, "???", this, component, id);
  }

  private void addExternalFriend(ClientSubscriber subscriber) {
    PeerNodeAPI pnapi = PeerNodeAPI.accessPeerNodeAPI(client, "Instant Message");
    // The command is passed as an object array: the action name, the owning frame and the
    // subscriber to add to.
    pnapi.perform(new Object[] {"addFriend", client.getFrame(), subscriber});
  }

  public void actionPerformed(ActionEvent ae) {
    InstanceMenuItem item = (InstanceMenuItem) ae.getSource();
    switch (client.skin.skinMenu.getMenuItemID(item)) {
      case MENU_ADD_QNEXT:
        client.qnextApp.getUserTree().openInfoDialog(null, null);
        break;
      case MENU_ADD_EXTERNAL:
        // The subscriber was stored on the item under the "node" key when the menu was built.
        addExternalFriend((ClientSubscriber) item.getClientProperty("node"));
        break;
    }
  }

  protected SkinPopupMenu buildMenu() {
    SkinMenu skinMenu = client.skin.skinMenu;
    SkinPopupMenu menu = new SkinPopupMenu();
    client.skin.skinMenu.initializePopup(menu);
    // These two items come from the main menu: its Add IM and Add Email submenus.
    menu.add(client.qnextApp.getMainMenu().createImMenu());
    menu.add(client.qnextApp.getMainMenu().createEmailMenu());
    skinMenu.addSeparator(menu);
    InstanceMenuItem item = createMenuItem(menu, "Menu.Friend.Add.Qnext", MENU_ADD_QNEXT);
    item.setIcon(Skin.findImage("Protocol.Account.Qnext"));
    menu.add(item);
    // Only the protocols node's direct children are scanned. An item is built only for external nodes whose
    // ClientSubscriber is online and supports adding users.
    PeerNode[] items = client.getAccountManager().getCurrentEntry().getPeers().getProtocolsNode().getChildren();
    for (int i = 0; i < items.length; i++) {
      if (items[i].isExternalProtocol()) {
        ExternalNode externalNode = (ExternalNode) items[i];
        if ((externalNode.getSubscriber() instanceof ClientSubscriber)) {
          ClientSubscriber subscriber = (ClientSubscriber) externalNode.getSubscriber();
          if ((subscriber.isOnline()) && (subscriber.hasUserAdd())) {
            item = createMenuItem(menu, "Menu.Friend.Add.External", MENU_ADD_EXTERNAL);
            // The template's %1 becomes the protocol name and %2 the account's display name.
            item.setText(Toolbox.replaceAll(item.getText(), "%1", subscriber.getProtocolName()));
            item.setText(Toolbox.replaceAll(item.getText(), "%2", subscriber.getDisplayName()));
            // Each item carries its own subscriber, so several external accounts share one id and
            // are still told apart.
            item.putClientProperty("node", subscriber);
            item.setIcon(subscriber.getProtocolIcon());
            menu.add(item);
          }
        }
      }
    }
    return menu;
  }

  private void showMenu(MouseEvent me) {
    try {
      SkinPopupMenu menu = buildMenu();
      if ((menu != null) && (me.getComponent().isVisible())) {
        MenuHost host = new MenuHost((JComponent) me.getComponent(), menu);
        // Shown at the component's left edge, one pixel above its bottom, so the menu opens just
        // below it.
        menu.show(me.getComponent(), 0, me.getComponent().getHeight() - 1);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void mousePressed(MouseEvent me) {
    // Any mouse button opens the menu.
    showMenu(me);
  }

  public void mouseEntered(MouseEvent me) {}

  public void mouseExited(MouseEvent me) {}

  public void mouseReleased(MouseEvent me) {}

  public void mouseClicked(MouseEvent me) {}

}
