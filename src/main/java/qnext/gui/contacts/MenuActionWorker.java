package qnext.gui.contacts;

import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeEntry;

/**
 * Background thread that runs one contact menu action through the owning tree.
 */
public final class MenuActionWorker extends Thread {
  private PeerNode node;
  private PeerEntry contact;
  private PeerNodeEntry entry;
  private int action = 0;
  private ContactTree owner;
  private PeerNode parentNode;

  public MenuActionWorker(ContactTree owner, PeerNode node, PeerEntry contact, PeerNode parentNode, PeerNodeEntry entry, int action) {
    setName("Contact background menu action worker thread");
    this.node = node;
    this.contact = contact;
    this.entry = entry;
    this.action = action;
    this.owner = owner;
    this.parentNode = parentNode;
  }

  public synchronized void run() {
    // The instanceof checks also reject null. A node or contact means an add task, otherwise a
    // entry means a friend task, otherwise an add task with no target.
    if ((node instanceof PeerNode) || (contact instanceof PeerEntry))
      owner.runAddTask(parentNode, node, contact, action);
    else if (entry != null)
      owner.runFriendTask(entry, action);
    else
      owner.runAddTask(parentNode, null, null, action);
  }
}
