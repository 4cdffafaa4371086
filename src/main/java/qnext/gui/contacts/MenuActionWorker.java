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
  private PeerNodeEntry group;
  private int action = 0;
  private ContactTree owner;
  private PeerNode parentNode;

  public MenuActionWorker(ContactTree owner0, PeerNode node0, PeerEntry contact0, PeerNode parentNode0, PeerNodeEntry group0, int action0) {
    setName("Contact background menu action worker thread");
    node = node0;
    contact = contact0;
    group = group0;
    action = action0;
    owner = owner0;
    parentNode = parentNode0;
  }

  public synchronized void run() {
    // The instanceof checks also reject null. A node or contact means an add task, otherwise a
    // group means a friend task, otherwise an add task with no target.
    if ((node instanceof PeerNode) || (contact instanceof PeerEntry))
      owner.runAddTask(parentNode, node, contact, action);
    else if (group != null)
      owner.runFriendTask(group, action);
    else
      owner.runAddTask(parentNode, null, null, action);
  }
}
