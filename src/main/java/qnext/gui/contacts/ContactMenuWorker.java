/*
 * Background thread that carries out one contact popup-menu action, picked by the action id. The
 * constructor captures the target peer, a second peer for moves and copies, entry data and the
 * action. run then signals the application and dispatches to the contact tree or the session.
 * Share editing is handed to Toolbox.invokeLater rather than being done on this thread.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import javax.swing.tree.TreePath;

import qnext.client.contacts.EmailAccountList;
import qnext.client.contacts.EmailContactSync;
import qnext.client.dialog.AlertDialog;
import qnext.client.dialog.PrivacyDialog;
import qnext.client.explorer.Home;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.AccountSource;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.Zone;

public final class ContactMenuWorker extends Thread
{
  /**
   * The peer the menu was opened on; several branches below use it without a null check.
   */
  private PeerNode targetPeer;
  /**
   * The destination group; only move and copy read it.
   */
  private PeerNode otherPeer;
  /**
   * Read only by the banProperties action.
   */
  private PeerEntry contactInfo;
  /**
   * Read by properties, zoneOpen, removeZone and editZone; removeZone and editZone use its order
   * as a zone id.
   */
  private PeerNodeEntry contact;
  private int action;
  private ContactTree tree;

  public ContactMenuWorker(ContactTree contactTree, PeerNode other, PeerNode target, PeerEntry info, PeerNodeEntry entry, int actionId)
  {
    setName("Contact menu action worker thread");
    this.tree = contactTree;
    this.targetPeer = target;
    this.otherPeer = other;
    this.contactInfo = info;
    this.contact = entry;
    this.action = actionId;
  }

  private void editShareLater(Zone zone)
  {
    // Toolbox.invokeLater defers the work: it shows the zone view, selects the first live-content
    // tab and then opens the share editor for the zone.
    Toolbox.invokeLater(new Runnable()
    {
      public void run()
      {
        ContactMenuWorker.this.tree.getSession().setZoneVisible(true);
        ContactMenuWorker.this.tree.getSession().getLiveContent().setSelectedIndex(0);
        Home.getInstance().editShare(zone);
      }
    });
  }

  /**
   * Returns the index of the chosen option: 0 is continue and 1 is cancel. %1 and %2 in the
   * string-table text are replaced with the account and protocol names.
   */
  private int confirmAccountRemoval(String accountName, String protocolName)
  {
    String[] options = { this.tree.getSession().skin.findStringTableEntry("alert.continue"), this.tree.getSession().skin.findStringTableEntry("alert.cancel") };
    String message = Toolbox.replaceAll(this.tree.getSession().skin.findStringTableEntry("email.acct.remove.alert"), "%1", accountName);
    message = Toolbox.replaceAll(message, "%2", protocolName);
    String title = Toolbox.replaceAll(this.tree.getSession().skin.findStringTableEntry("email.acct.remove.title"), "%1", accountName);
    return AlertDialog.doAlert(this.tree.getSession(), Skin.findImage("Common.Warning"), "notify", this.tree.getSession().getFrame(), message, title, options, 1);
  }

  @Override
  public void run()
  {
    this.tree.getSession().qnextApp.triggerEvent();
    switch(this.action)
    {
    case ContactPopupMenus.addFriend:
      // Adding from a group passes that group to the info dialog; otherwise the dialog opens with
      // no group.
      if ((this.targetPeer != null) && (this.targetPeer.isGroup()))
        this.tree.openInfoDialog(this.targetPeer, null);
      else
        this.tree.openInfoDialog(null, null);
      break;
    case ContactPopupMenus.removeItem:
      if (this.targetPeer == null)
        break;
      // Removal depends on the kind of peer. An email account needs confirmation, and only choice
      // 0 removes it. A group is removed as a node, and a known peer as a contact. Any other peer
      // is moved with a null destination.
      if (this.targetPeer.isEmailContainer())
      {
        AccountSource account = (AccountSource)this.targetPeer;
        int choice = confirmAccountRemoval(this.targetPeer.getName(), EmailAccountList.getProtocolName(this.tree.getSession(), account.getProtocol()));
        if (choice == 0)
          this.tree.removeEntry(account);
      }
      else if (this.targetPeer.isGroup())
      {
        this.tree.removeNode(this.targetPeer, true);
      }
      else if (this.targetPeer.isKnownPeer())
      {
        this.tree.removeContact(this.targetPeer, true, false, true);
      }
      else
      {
        this.tree.moveNode(this.targetPeer, null, false, false);
      }
      break;
    case ContactPopupMenus.renameItem:
    case ContactPopupMenus.banRename:
    case ContactPopupMenus.peerAction:
    {
      // All three rename-style actions only start editing the selected row, through a method meant
      // for the event thread; nothing happens when no row is selected.
      TreePath selectionPath = this.tree.getSelectionPath();
      if (selectionPath != null)
      {
        this.tree.startEditingOnEdt(selectionPath);
      }
      break;
    }
    case ContactPopupMenus.properties:
      // An entry takes precedence. Without one, targetPeer is dereferenced directly and must be
      // non-null.
      if (this.contact != null)
        this.tree.notifyNodeSelected(this.contact.getTreeNode());
      else if ((this.targetPeer.isPeerClient()) || (this.targetPeer.isEmailClient()))
        this.tree.getSession().showPeerProperties(this.targetPeer.getUID(), this.targetPeer.getName());
      else if (this.targetPeer.isContainer())
      {
        if (this.targetPeer.isExternalProtocol())
        {
          // External-protocol accounts route "properties" through the "Instant Message" menu; when
          // no such menu is found, nothing happens.
          PeerNodeMenu menu = this.tree.getSession().findNodeMenuByName("Instant Message");
          if (menu != null)
            this.tree.getSession().dispatchMenuAction(menu, this.targetPeer.getUID(), "properties");
        }
        else if (this.targetPeer.isQnextProtocol())
        {
          this.tree.getSession().qnextApp.editAccountProperties();
        }
        else if (this.targetPeer.isEmailContainer())
        {
          this.tree.getSession().qnextApp.getMainMenu().openEmailAccountDialog((AccountSource)this.targetPeer);
        }
      }
      else if (this.targetPeer.isExternalClient())
      {
        this.tree.getSession().showPeerProperties(this.targetPeer.getUID(), this.targetPeer.getName());
      }
      break;
    case ContactPopupMenus.reconnect:
      if (this.targetPeer == null)
        break;
      // The peer's threads are shut down for every peer, but only a known peer is then
      // reconnected.
      this.targetPeer.threads.shutdownThreads(true, true, true);
      if (this.targetPeer.isKnownPeer())
        this.tree.getSession().startReconnect(this.targetPeer);
      break;
    case ContactPopupMenus.blockUser:
      if (this.targetPeer == null)
        break;
      // The target must be a PeerNodeClient, or the cast throws ClassCastException.
      this.tree.banPeer((PeerNodeClient)this.targetPeer, true);
      break;
    case ContactPopupMenus.banProperties:
      this.tree.getSession().showPeerProperties(this.contactInfo.getUID(), this.contactInfo.getName());
      break;
    case ContactPopupMenus.receiveItem:
      if (this.targetPeer != null)
        this.tree.handleNodeEvents(this.targetPeer);
      break;
    case ContactPopupMenus.zoneOpen:
      this.tree.openNode(this.contact.getTreeNode());
      break;
    case ContactPopupMenus.conferenceVideo:
    {
      // Video and audio conferences share one menu and differ only in the command string.
      PeerNodeMenu menu = this.tree.getSession().findNodeMenuByName("Video Conference");
      if (menu != null)
        this.tree.getSession().dispatchMenuAction(menu, this.targetPeer.getUID(), "perform.video");
      break;
    }
    case ContactPopupMenus.conferenceAudio:
    {
      PeerNodeMenu menu = this.tree.getSession().findNodeMenuByName("Video Conference");
      if (menu != null)
        this.tree.getSession().dispatchMenuAction(menu, this.targetPeer.getUID(), "perform.audio");
      break;
    }
    case ContactPopupMenus.moveTo:
    case ContactPopupMenus.copyTo:
      if ((this.targetPeer == null) || (this.otherPeer == null))
        break;
      // The copy flag comes from the action id, so moveTo and copyTo share the same call.
      this.tree.moveNode(this.targetPeer, this.otherPeer, this.action == ContactPopupMenus.copyTo, true);
      break;
    case ContactPopupMenus.createGroup:
      // Inside an email account the new group is created under that account; otherwise a general
      // group is added.
      if ((this.targetPeer != null) && (this.targetPeer.isEmailContainer()))
        this.tree.addGroupNode(this.targetPeer, true);
      else
        this.tree.addGroup();
      break;
    case ContactPopupMenus.refreshServer:
      if ((this.targetPeer != null) && (this.targetPeer.isEmailContainer()))
      {
        AccountSource account = (AccountSource)this.targetPeer;
        // The sync runs on its own thread, so this worker does not wait for it.
        EmailContactSync sync = new EmailContactSync(this.tree.getSession(), account);
        sync.start();
      }
      break;
    case ContactPopupMenus.removeZone:
      if (this.contact != null)
      {
        // The entry's order serves as the zone id, the same link revealNode uses between a zone
        // uid and an entry's order.
        Zone zone = this.tree.getSession().getAccountManager().getCurrentEntry().getZones().findById(this.contact.getOrder());
        if (zone != null)
          this.tree.getSession().getContactOperations().removeContactLater(zone, true, true, true, true);
      }
      break;
    case ContactPopupMenus.editZone:
      if (this.contact != null)
      {
        Zone zone = this.tree.getSession().getAccountManager().getCurrentEntry().getZones().findById(this.contact.getOrder());
        if (zone != null)
          editShareLater(zone);
      }
      break;
    case ContactPopupMenus.externalMessage:
    {
      PeerNodeMenu menu = this.tree.getSession().findNodeMenuByName("Instant Message");
      if (menu != null)
        this.tree.getSession().dispatchMenuAction(menu, this.targetPeer.getUID(), "perform");
      break;
    }
    case ContactPopupMenus.managePrivacy:
      // Opens the privacy dialog with a null second argument.
      PrivacyDialog.openDialog(this.tree.getSession(), null);
      break;
    }
  }
}
