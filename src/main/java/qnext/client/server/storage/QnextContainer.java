package qnext.client.server.storage;

import java.util.ArrayList;

import qnext.client.PeerConstants;
import qnext.client.user.Account;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;

/**
 * Holds two Node trees copied from an Account: the contact tree and a flat list of bans, each
 * under a "root" node with UID 0.
 */
public class QnextContainer {
	private static final boolean verbose = false;
	
	//CONTACTS:
	private Node contacts = new Node("root",0); //account node tree
	private Node bans = new Node("root",0); //ban node list
	
	public QnextContainer() {
	}
	/**
	 * Only the children of the account's root peer are copied; the "root" node here takes the
	 * place of that peer.
	 */
	public QnextContainer(Account account) {
		addPeers(contacts,account.getPeers().getFriendsNode());
		addBans(bans,account.getBanned().getBans());
	}
	public boolean isValid() {
		if (contacts == null)
			return false;
		if (bans == null)
			return false;
		return true;
	}
	public boolean equals(Object obj) {
		if (obj instanceof QnextContainer) {
			QnextContainer container = (QnextContainer)obj;
			if (!contacts.equals(container.contacts))
				return false;
			if (!bans.equals(container.bans))
				return false;
			return true;
		}
		return false;
	}
	/**
	 * An ineligible peer drops its whole subtree, because addPeers does not recurse into peers
	 * that fail this check.
	 */
	private boolean isEligible(PeerNode peer) {
		if (!peer.isKnownPeer()) //only add known peers
			return false;
		if (peer.isEmailClient()) //skip all email clients
			return false;
		if (peer.getUID() == PeerConstants.UID_PEER_ONLINE)
			return false;
		return true;
	}
	private void addPeers(Node to, PeerNode peer) {
		PeerNode[] peers = peer.getChildren();
		for (int i=0; i<peers.length; i++) {
			if (isEligible(peers[i])) {				
				Node node = new Node(peers[i].getName(),peers[i].getUID());
				to.addChild(node);
				addPeers(node,peers[i]);
			}
		}
	}
	private void addBans(Node to, PeerEntry[] entries) {
		for (int i=0; i<entries.length; i++) {
			to.addChild(new NodeBan(entries[i].getName(),entries[i].getUID(),entries[i].getTime(),entries[i].getReason()));
		}
	}
	public Node getContacts() {
		return contacts;
	}
	public Node getBans() {
		return bans;
	}
	/**
	 * Adds the node itself before its children, so a subtree comes out parent-first.
	 */
	private void collectAll(ArrayList<Node> to, Node nodetree) { //helper for getChanges (pass in current node to list entire subtree)
		to.add(nodetree);
		Node[] children = nodetree.getChildren(); //recurse multi-tree
		for (int i=0; i<children.length; i++) {
			collectAll(to,children[i]);
		}
    }
	/**
	 * Matches by name and UID among the direct children of the flagged node only, so a node moved
	 * to another parent counts as changed, along with its subtree.
	 */
	private void collectChanges(ArrayList<Node> to, Node nodetreeFlagged, Node nodetreeRef) { //helper for getChanges
        Node curFlagged = nodetreeFlagged.findChild(nodetreeRef.getName(),nodetreeRef.getUID()); //find matching node from flagged tree
        if (curFlagged != null) { //we found a match: recurse on children
            curFlagged.setVisited(true);
            Node[] children = nodetreeRef.getChildren(); //recursively traverse multi-tree
            for (int i=0; i<children.length; i++) {
                collectChanges(to,curFlagged,children[i]);
            }
        } else { //reference node wasn't found: entire subtree is a change
            collectAll(to,nodetreeRef); //entire subtree
        }
    }
	/**
	 * Children of an unvisited node are still checked, so a new parent and its new children are
	 * all listed.
	 */
	private void collectUnflagged(ArrayList<Node> to, Node nodetree) { //helper for getChanges
        if (!nodetree.isVisited()) //check this node
            to.add(nodetree);
        Node[] children = nodetree.getChildren(); //recurse multi-tree
        for (int i=0; i<children.length; i++) {
            collectUnflagged(to,children[i]);
        }
    }
	//IMPORTANT: pass in the 'old' node tree first, and the leave the 'new' node tree hanging around!! Otherwise, everything is a change.
    public ArrayList<Node[]> getChanges(Node nodetreeOriginal, Node nodetreeChanges) throws Exception { //return differences between two matching node trees (see order above)
        //Find entirely changed branches and unknown additions first:
        if (!nodetreeOriginal.matchesNode(nodetreeChanges)) //if the roots don't match, we're in trouble
            throw new Exception("Node tree comparison with mismatched roots");
        // The visited flags record which nodes matched during the first pass, so they must be
        // cleared before it and left alone until collectUnflagged has run.
        nodetreeChanges.resetVisited(); //clear the 'visited' attribute in the 'new' tree, use it to check for matching user when recursing (so don't clear it until done)
        // Without this the root would be reported as a new peer.
        nodetreeChanges.setVisited(true); //the root matches, so flag
        ArrayList<Node> arrChanges = new ArrayList<Node>(); //similar to above, build array of (nodes that aren't present in the new tree -- or -- nodes that are present and have changes), to test recursively
        Node[] children = nodetreeOriginal.getChildren();
        for (int i=0; i<children.length; i++) { //traverse the first tree recursively: we want nodes that may / may not have changes, but whose entire subtrees don't match
        	collectChanges(arrChanges,nodetreeChanges,children[i]);
        }
        //Now find newly-added users. Nodes from the new tree that weren't tested by the recursive match above (that aren't flagged in the second tree)
        ArrayList<Node> arrNewPeers = new ArrayList<Node>();
        collectUnflagged(arrNewPeers,nodetreeChanges);
        //Convert the ArrayLists to arrays
        ArrayList<Node[]> arrShell = new ArrayList<Node[]>();
        Node[] arrChanges2 = new Node[arrChanges.size()];
        arrChanges.toArray(arrChanges2);
        Node[] arrNewPeers2 = new Node[arrNewPeers.size()];
        arrNewPeers.toArray(arrNewPeers2);
        //return the two arrays
        arrShell.add(arrChanges2);
        arrShell.add(arrNewPeers2);
        return arrShell;
    }
}
