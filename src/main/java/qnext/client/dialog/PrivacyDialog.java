package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import qnext.client.events.BanEvent;
import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ProtocolEvent;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.SubscriberNode;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerBlock;

/**
 * This dialog displays the privacy settings for accounts or subscribers.
 */
public final class PrivacyDialog implements ApplicationCallback,
    PeerEventListener, ActionListener, ListSelectionListener {

  /**
   * The engine reference.
   */
  private QnextServerCore client = null;

  /**
   * The dialog.
   */
  private SkinDialog dialog = null;

  /**
   * Contacts list.
   */
  private InstanceList contactsList;

  /**
   * Blocked list.
   */
  private InstanceList blockedList;

  /**
   * Icon.
   */
  private InstanceImage icon;

  /**
   * Add to blocked button.
   */
  private InstanceToolIcon addButton;

  /**
   * Remove from blocked button.
   */
  private InstanceToolIcon removeButton;

  /**
   * Delete selected item button.
   */
  private InstanceToolIcon deleteButton;

  /**
   * Selected subscriber.
   */
  private ClientSubscriber subscriber;

  /**
   * The current account.
   */
  private Account account;

  /**
   * The current privacy node.
   */
  private PeerNode node;

  /**
   * Only one instance of the dialog may be open.
   */
  private static PrivacyDialog instance;

  /**
   * Custom list cell renderer.
   */
  private PrivacyCellRenderer renderer = new PrivacyCellRenderer();

  /**
   * The contacts list items.
   */
  private ArrayList<Object> contacts;

  /**
   * The blocked list items.
   */
  private ArrayList<Object> blocked;

  /**
   * The initial contacts list items.
   */
  private ArrayList<Object> initialContacts;

  /**
   * The initial blocked list items.
   */
  private ArrayList<Object> initialBlocked;

  /**
   * Constructor.
   * 
   * @param core the engine.
   */
  public PrivacyDialog(QnextServerCore core) {
    Skin.validateThread();
    this.client = core;

    // Get current account.
    this.account = this.client.getAccountManager().getCurrentEntry();

    // Build dialog.
    try {
      buildDialog();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Listen for peer events.
    this.client.peerEventHandler.addListener(this);

    // Listen for the dialog to close so we can remove the peer event
    // handler listener.
    this.dialog.addSkinFrameListener(new SkinFrameAdapter() {
      // Hiding disposes the dialog and detaches the peer listener, so a hidden instance is never
      // shown again. openDialog builds a fresh one instead.
      @Override
      public void windowHidden() {

        // Remove listener from event handler.
        client.peerEventHandler.removeListener(PrivacyDialog.this);

        // Destroy the actual dialog
        dialog.dispose();

      }
    });

  }

  /**
   * Update the button state based on the current status of the contact and
   * blocked lists.
   */
  private void updateButtonStates() {
    // Moving back to contacts is enabled only when the blocked selection holds at least one
    // PeerNodeClient or SubscriberNode. Other blocked entries can only be deleted.
    Object[] objs = this.blockedList.getSelectedValues();
    boolean addEnabled = false;
    for (int i = 0; i < objs.length; i++) {
      if (objs[i] instanceof PeerNodeClient
          || objs[i] instanceof SubscriberNode) {
        addEnabled = true;
        break;
      }
    }
    this.addButton.setEnabled(addEnabled);
    this.removeButton.setEnabled(this.contactsList.getSelectedIndices().length > 0);
    this.deleteButton.setEnabled(this.blockedList.getSelectedIndices().length > 0);
  }

  /**
   * Called when a selection occurs on the contact or blocked lists.
   */
  public void valueChanged(ListSelectionEvent event) {
    updateButtonStates();
  }

  /**
   * Restore selection for a list that has been changed.
   * 
   * @param theList the list to restore.
   * @param allList all true items.
   * @param selected selected items.
   */
  private void restoreSelection(InstanceList theList, ArrayList allList,
      Object[] selected) {
    // A sorted copy replaces the list data. All items must be mutually Comparable, or Arrays.sort
    // throws ClassCastException.
    Object[] allItems = allList.toArray();
    Arrays.sort(allItems);
    theList.setListData(allItems);

    // Get indices to select
    ArrayList selectedIndices = new ArrayList();
    // Selected items missing from this list are skipped. Passing one selection to both lists
    // therefore keeps moved items selected in their new list only.
    for (int i = 0; i < selected.length; i++) {
      int idx = theList.indexOf(selected[i]);
      if (idx >= 0)
        selectedIndices.add(idx);
    }
    int[] indices = new int[selectedIndices.size()];
    for (int i = 0; i < selectedIndices.size(); i++) {
      indices[i] = ((Integer) selectedIndices.get(i)).intValue();
    }

    // Select the items.
    theList.setSelectedIndices(indices);

  }

  /**
   * Reset the selection to the items in the list given.
   * 
   * @param selected the selected items.
   */
  private void refreshLists(Object[] selected) {
    restoreSelection(this.contactsList, contacts, selected);
    restoreSelection(this.blockedList, blocked, selected);
  }

  /**
   * Move all blocked items from the blocked items to the contacts.
   */
  private void moveToContacts() {
    Object[] selectedItems = this.blockedList.getSelectedValues();
    for (int i = 0; i < selectedItems.length; i++) {
      // Only node items move back, and other selected entries stay blocked. All selected items are
      // still passed on for reselection.
      if (selectedItems[i] instanceof PeerNodeClient
          || selectedItems[i] instanceof SubscriberNode) {
        this.blocked.remove(selectedItems[i]);
        this.contacts.add(selectedItems[i]);
      }
    }

    // Reset the lists.
    refreshLists(selectedItems);
    this.contactsList.requestFocusInWindow();

  }

  /**
   * Move all contact items from the contact list to the blocked list.
   */
  private void moveToBlocked() {
    Object[] selectedItems = this.contactsList.getSelectedValues();
    for (int i = 0; i < selectedItems.length; i++) {
      this.contacts.remove(selectedItems[i]);
      this.blocked.add(selectedItems[i]);
    }

    // Reset the lists.
    refreshLists(selectedItems);
    this.blockedList.requestFocusInWindow();

  }

  /**
   * Unblock the currently selected items.
   */
  private void unblockSelected() {
    Object[] selectedItems = this.blockedList.getSelectedValues();
    for (int i = 0; i < selectedItems.length; i++) {
      this.blocked.remove(selectedItems[i]);
      // An entry returns to contacts only if it was a contact when the lists were loaded. Entries
      // already blocked at load just drop out, and applyChanges unbans them.
      if (this.initialContacts.contains(selectedItems[i])) {
        this.contacts.add(selectedItems[i]);
      }
    }
    // An empty selection clears the selection in both lists.
    refreshLists(new Object[0]);
  }

  /**
   * Handle action performed.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == this.addButton) {
      moveToContacts();
    } else if (e.getSource() == this.removeButton) {
      moveToBlocked();
    } else if (e.getSource() == this.deleteButton) {
      unblockSelected();
    }
  }

  /**
   * Respond to update events.
   * 
   * @param evt the event that occurred.
   */
  public void updateEvent(PeerEvent evt) {
    // Friend and ban events rebuild both lists from the book, discarding moves not yet applied.
    // Friend events with reason 7 leave the lists alone.
    if (evt instanceof FriendEvent) {
      int reason = ((FriendEvent) evt).getReason();
      if (reason != FriendEvent.STATE_CHANGE) {
        reloadLists();
        updateButtonStates();
      }
    } else if (evt instanceof BanEvent) {
      reloadLists();
      updateButtonStates();
    } else if (evt instanceof ProtocolEvent
        && ((ProtocolEvent) evt).getReason() == ProtocolEvent.PROTOCOL_OFFLINE) {
      // The dialog is hidden without applying pending changes.
      this.dialog.setVisible(false);
    }
  }

  /**
   * Update the dialog title.
   */
  private void updateTitle() {
    String title = Toolbox.replaceAll(
        this.client.skin.findStringTableEntry("privacy.Title"), "%1",
        (this.subscriber != null) ? this.subscriber.getDisplayName()
            : this.account.getName());
    this.dialog.getSkinContentPane().setTitle(title);
  }

  /**
   * Determine if a blocked entry given contains a blocked name identical to the
   * name given.
   * 
   * @param name the name to search for within the blocked items.
   * @return the true/false answer.
   */
  private boolean isBlockedName(String name) {
    // This compares against the entries as loaded, not pending edits, and casts each one to
    // PeerBlock. It is called only in subscriber mode, where the blocked items come from the
    // subscriber's block list.
    for (int i = 0; i < this.initialBlocked.size(); i++) {
      PeerBlock block = (PeerBlock) this.initialBlocked.get(i);
      if (name.equals(block.getName()))
        return true;
    }
    return false;
  }

  /**
   * Collect contacts for all clients below the node specified. This algorithm
   * recursion which ensures that the peer client nodes can never be duplicated
   * within the tree.
   * 
   * @param nodes the array list to store the list of contacts located below the
   *          node.
   * @param uids an array list of uids that are already stored in the list.
   * @param node the search node.
   */
  private void collectContacts(ArrayList<PeerNode> nodes,
      ArrayList<Integer> uids, PeerNode node) {

    // Since we're processing a tree, we need to recurse all this nodes
    // children
    // looking for clients below it based on the uid. This ensures that these
    // nodes can never be duplicated.

    // Loop through children
    PeerNode[] children = node.getChildren();
    // Children are processed before the node itself. uids is shared across the whole walk, so a
    // client reached by several paths is listed once. The account's own uid is never listed.
    for (int i = 0; i < children.length; i++) {
      collectContacts(nodes, uids, children[i]);
    }

    // If this node is a client and it is unique, add to list
    if ((node.isPeerClient() || node.isExternalClient())
        && !uids.contains(node.getUID())) {

      // If this is the top-level account user, do not include in list.
      if (node.getUID() == this.account.getUid())
        return;

      // If this node is subscriber type, ensure that the identifier is not
      // blocked.
      boolean acceptIt = true;
      // Subscriber mode casts the node to SubscriberNode and drops identifiers that are already
      // blocked. Account mode keeps only clients whose parent is a group.
      if (this.subscriber != null) {
        if (isBlockedName(((SubscriberNode) node).getSubscriber()
            .getIdentifier())) {
          acceptIt = false;
        }
      } else {
        acceptIt = node.getParent().isGroup();
      }
      if (acceptIt) {
        nodes.add(node);
        uids.add(node.getUID());
      }
    }
  }

  /**
   * Construct the contacts nodes for the list.
   * 
   * @return the node array of items.
   */
  private PeerNode[] buildContactNodes() {
    ArrayList nodes = new ArrayList();
    ArrayList uids = new ArrayList();
    collectContacts(nodes, uids, this.node);
    // contacts is the editable list, and initialContacts is the snapshot that applyChanges and
    // unblockSelected compare against. Both keep collection order; only the returned array is
    // sorted.
    this.contacts = new ArrayList<Object>();
    this.contacts.addAll(nodes);
    this.initialContacts = new ArrayList<Object>();
    this.initialContacts.addAll(nodes);

    PeerNode[] items = new PeerNode[nodes.size()];
    nodes.toArray(items);
    Arrays.sort(items);
    return items;
  }

  /**
   * Construct the blocked items list.
   * 
   * @return the list of entries to add to the blocked items.
   */
  private Object[] buildBlockedItems() {
    // blocked and initialBlocked start equal, so closing with Ok without edits adds and removes
    // nothing.
    Object[] items = (this.subscriber == null) ? this.account.getBanned().getBans()
        : this.subscriber.getBlockedContacts();
    Arrays.sort(items);
    this.blocked = new ArrayList<Object>();
    this.blocked.addAll(Arrays.asList(items));
    this.initialBlocked = new ArrayList<Object>();
    this.initialBlocked.addAll(Arrays.asList(items));
    return items;
  }

  /**
   * Update the protocol icon.
   */
  private void updateIcon() {
    if (this.icon != null) {
      ImageIcon imageIcon = this.client.getContactIcons().getLargeIcon(this.node);
      this.icon.setIcon(imageIcon);
    }
  }

  /**
   * Reload the list box with both contacts and blocked users.
   */
  private void reloadLists() {
    // Blocked items must be built first, because collectContacts reads initialBlocked through
    // isBlockedName.
    Object[] blockedItems = buildBlockedItems();
    this.blockedList.setListData(blockedItems);
    PeerNode[] items = buildContactNodes();
    this.contactsList.setListData(items);
  }

  /**
   * Apply changes to the book.
   */
  private void applyChanges() {

    // We need to know the current blocked list and the initial blocked
    // list in order to add to and remove bans from the book.
    ArrayList toAdd = new ArrayList();
    ArrayList toDelete = new ArrayList();
    // Example: initial blocked {A, B}, blocked now {B, C}, and contacts holds neither A nor C.
    // This gives toAdd {C} and toDelete {A}. An entry no longer blocked but present in contacts is
    // not unbanned.
    for (int i = 0; i < this.blocked.size(); i++) {
      Object obj = this.blocked.get(i);
      if (!this.initialBlocked.contains(obj)) {
        toAdd.add(obj);
      }
    }
    for (int i = 0; i < this.initialBlocked.size(); i++) {
      Object obj = this.initialBlocked.get(i);
      if (!this.blocked.contains(obj) && !this.contacts.contains(obj)) {
        toDelete.add(obj);
      }
    }

    // Unblock objects first.
    for (int i = 0; i < toDelete.size(); i++) {
      Object obj = toDelete.get(i);
      // Each mode acts only on its own types. Account mode removes PeerEntry bans and adds
      // PeerNodeClient bans. Subscriber mode removes PeerBlock names and adds SubscriberNode
      // identifiers. Other objects are skipped.
      if (this.subscriber == null) {
        if (obj instanceof PeerEntry)
          this.client.qnextApp.getUserTree().unbanContact((PeerEntry) obj);
      } else {
        if (obj instanceof PeerBlock)
          this.subscriber.removeBlock(((PeerBlock) obj).getName());
      }
    }

    // Block and ignore remaining objects.
    for (int i = 0; i < toAdd.size(); i++) {
      Object obj = toAdd.get(i);
      // A PeerEntry or PeerBlock is never in toAdd, because only contact nodes can be moved into
      // blocked.
      if (this.subscriber == null) {
        if (obj instanceof PeerNodeClient)
          this.client.qnextApp.getUserTree().banPeer((PeerNodeClient) obj, false);
      } else {
        if (obj instanceof SubscriberNode)
          this.subscriber.addBlock(((SubscriberNode) obj).getSubscriber().getIdentifier());
      }
    }

  }

  /**
   * Show the dialog for the node given.
   * 
   * @param node the node to show the dialog for.
   */
  private void showFor(PeerNode node) {
    // A null or non-external node falls back to the account's root node, with subscriber cleared.
    Skin.validateThread();

    // Use the account's root node if the node is not external.
    if (node != null && node.isExternalProtocol()) {
      this.subscriber = (ClientSubscriber) ((ExternalNode) node).getSubscriber();
    } else {
      node = this.account.getPeers().getWorldNode();
      this.subscriber = null;
    }

    // Check if we are already running this dialog.
    if (this.dialog == null || !this.dialog.isVisible()
        || node != this.node) {

      // This runs only when the dialog is hidden or shows another node, so a visible dialog for
      // the same node keeps pending edits. node must be set before updateIcon and reloadLists,
      // which both read it.
      this.node = node;

      // Update the dialog title.
      updateTitle();

      // Update the icon.
      updateIcon();

      // Construct lists.
      reloadLists();

      // Update button states.
      updateButtonStates();

    }

    // Show the dialog.
    if (this.dialog != null) {
      this.dialog.setVisible(true);
    }
  }

  /**
   * Determine if the dialog is showing
   * 
   * @return true/false.
   */
  private boolean isDialogVisible() {
    if (this.dialog != null) {
      return this.dialog.isVisible();
    }
    return false;
  }

  /**
   * Open the dialog for the peer node given.
   * 
   * @param core core.
   * @param node the node, or null for general.
   */
  public static void openDialog(final QnextServerCore core, final PeerNode node) {
    // Open the dialog later through the toolbox's queue.
    Toolbox.invokeLater(new Runnable() {

      // A visible instance is reused. A hidden one has already been disposed, so a new one is
      // created.
      public void run() {

        // Create a new instance if no instance exists.
        if (instance == null
            || (!instance.isDialogVisible())) {
          instance = new PrivacyDialog(core);
        }

        // Show it!
        instance.showFor(node);

      }
    });
  }

  /**
   * Build the dialog.
   * 
   * @throws Exception x.
   */
  private void buildDialog() throws Exception {

    // Create the dialog.
    this.dialog = new SkinDialog(this.client.skin, this, this.client.getFrame(),
        "PRIVACY", false, null);

    // Field references
    this.contactsList = this.dialog.getSkinContentPane()
        .findComponent("PRIVACY.contacts", InstanceList.class);
    this.blockedList = this.dialog.getSkinContentPane()
        .findComponent("PRIVACY.blocked", InstanceList.class);
    this.icon = this.dialog.getSkinContentPane()
        .findComponent("PROTOCOL.icon", InstanceImage.class);
    this.addButton = this.dialog.getSkinContentPane()
        .findComponent("PRIVACY.left", InstanceToolIcon.class);
    this.removeButton = this.dialog.getSkinContentPane()
        .findComponent("PRIVACY.right", InstanceToolIcon.class);
    this.deleteButton = this.dialog.getSkinContentPane()
        .findComponent("PRIVACY.delete", InstanceToolIcon.class);
    this.addButton.addActionListener(this);
    this.removeButton.addActionListener(this);
    this.deleteButton.addActionListener(this);

    // Set cell renderer.
    this.contactsList.setCellRenderer(this.renderer);
    this.blockedList.setCellRenderer(this.renderer);

    // Listen for selection state of lists.
    this.contactsList.addListSelectionListener(this);
    this.blockedList.addListSelectionListener(this);

    // Listen for delete key.
    this.blockedList.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent event) {
        // The Delete key does the same as the delete button.
        if (event.getKeyCode() == KeyEvent.VK_DELETE) {
          unblockSelected();
        }
      }
    });

    // Make sure "Ok" button is focused.
    InstanceQuery okButton = this.dialog.getSkinContentPane()
        .findComponent("ok");
    // The skin may define no "ok" component, in which case focus is left as it is.
    if (okButton != null)
      okButton.getBaseComponent().requestFocusInWindow();

  }

  /**
   * Parse an action.
   * 
   * @param query the query that on which the event occurred.
   * @param params all parameters in the expression.
   * @param nparams the number of parameters.
   */
  public void parseAction(InstanceQuery query, String[] params, int nparams) {
    Skin.validateThread();
    if (nparams > 2) {
      if (params[2].equalsIgnoreCase("ok")) {

        // Apply changes.
        applyChanges();

        // Close dialog.
        this.dialog.setVisible(false);

      }
    }
  }

  /**
   * Cell name renderer.
   */
  private class PrivacyCellRenderer extends DefaultListCellRenderer {

    /**
     * Called to render the name field.
     * 
     * @param list the list to render.
     * @param value the value to render.
     * @param index the index of the item.
     * @param isSelected true to indicate the item is selected.
     * @param cellHasFocus true to indicate the item has focus.
     * @return the rendering component.
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) {
      JLabel label = (JLabel) super.getListCellRendererComponent(list, value,
          index, isSelected, cellHasFocus);

      // Recompute the preferred size and add extra height.
      label.setPreferredSize(null);
      // The size was cleared just above because the renderer is reused. Without that, each call
      // would add another 2 px to the previous cell's size, e.g. 18, 20, 22.
      Dimension preferredSize = label.getPreferredSize();
      preferredSize.height += 2;
      label.setPreferredSize(preferredSize);

      // Set tooltip
      String toolTip = null;
      if (value instanceof PeerNodeClient) {
        toolTip = client.qnextApp.getUserTree().getNodeText(value);
      } else if (value instanceof SubscriberNode) {
        toolTip = client.qnextApp.getUserTree().getNodeText(value);
      } else if (value instanceof PeerEntry) {
        toolTip = client.qnextApp.getUserTree().getNodeText(value);
      } else if (value instanceof PeerBlock) {
        // A PeerBlock tooltip needs subscriber, which is set whenever the blocked items come from
        // a subscriber's block list.
        toolTip = subscriber.getToolTip((PeerBlock) value);
      }
      label.setToolTipText(toolTip);

      // Rollover highlight for the focused item.
      if (isSelected == false) {
        // Unselected rows get the rollover colour and border only at the container-focused index.
        // The cast means this renderer works only on an InstanceList.
        label.setOpaque(list.isOpaque());
        int focusedItem = ((InstanceList) list).getContainerFocusedItem();
        if (index == focusedItem) {
          label.setOpaque(true);
          label.setBackground(client.skin.getRolloverColor());
          label.setBorder(client.skin.getRolloverBorder());
        }
      } else {
        label.setOpaque(true);
      }

      return label;
    }
  }
}
