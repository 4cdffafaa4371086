/*
 * Watches a contact tree model, registering itself in the constructor, and reacts only to node
 * changes. The first changed child's user object is read as a new name. If the changed node is the
 * current account's own client node, that name becomes the user status. Otherwise the node is
 * renamed in the ContactTree.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.GenericTreeModel;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.Account;
import qnext.client.user.PeerNodeClient;

public class TreeNodeChangeListener implements TreeModelListener {

    private ContactTree contactsPanel = null;

    public TreeNodeChangeListener(ContactTree parent, GenericTreeModel treeModel) {
        contactsPanel = parent;
        treeModel.addTreeModelListener(this);
    }


    public void treeNodesChanged(TreeModelEvent e) {

        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)e.getTreePath().getLastPathComponent();
        if (treeNode == null) return;

        Object[] childrens = e.getChildren();
        if (childrens != null && childrens.length > 0) {
            // Only the first changed child is used, and its user object must be a String.
            String userName = (String)((DefaultMutableTreeNode)childrens[0]).getUserObject();
            boolean ownNode = false;

            if (treeNode.getUserObject() instanceof PeerNodeClient) {
                PeerNodeClient client = (PeerNodeClient)treeNode.getUserObject();
                Account account = contactsPanel.getSession().getAccountManager().getCurrentEntry();
                // Ownership is decided by comparing the client's UID with the current account's
                // uid.
                ownNode = (client.getUID() == account.getUid());
                if (ownNode)
                	contactsPanel.setUserStatus(userName);
            }

            if (!ownNode)
                contactsPanel.renameNode(treeNode.getUserObject(), userName);
        }
    }


    public void treeStructureChanged(TreeModelEvent e) {}
    public void treeNodesRemoved(TreeModelEvent e) {}
    public void treeNodesInserted(TreeModelEvent e) {}
}
