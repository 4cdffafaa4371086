/*
 * Maintains a Swing tree model of the current account's contacts, with containers under the root,
 * groups under containers, clients under groups or a visitors category, and entries under clients.
 * lockEstablished builds the whole hierarchy from the account's peer lists, or rebuilds it,
 * carrying the expansion state over. After that, the tree model listener callbacks copy each later
 * insert, change and remove from the source model into this one. compareNodesSorted handles drops
 * by starting menu-action workers or reordering the account's group and container lists, and
 * compareNodes sets the display order. serverSettings stays null until the first lockEstablished,
 * and the offline, empty-group and name-sorting paths read it, so that call must come first.
 */
package qnext.gui.contacts;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.server.CloseSettings;
import qnext.client.user.AccountSource;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerNameList;
import qnext.client.user.PeerPathList;
import qnext.client.user.SubscriberNode;
import qnext.services.peernode.ClientSubscriber;

public final class GroupModel extends AbstractContactTreeModel {

	private static final boolean	verbose						= false;

	/**
	 * Maps a PeerNode to the PendingNodeChange recorded when its client node is removed by a
	 * resort event, so the matching insert can reuse the same tree node and its expansion state.
	 */
	private Hashtable				pendingSortNodes			= new Hashtable();

	/**
	 * Window in milliseconds: a client that lost its last entry while expanded is expanded again
	 * if it gains a new entry within this time.
	 */
	private static final int		recentWindowMillis			= 2000;
	/**
	 * Maps a client tree node to the Long time, from System.currentTimeMillis, at which its last
	 * entry was removed while it was expanded.
	 */
	private Hashtable				collapsedAtTimes			= new Hashtable();

	/**
	 * Also serves as the refresh marker in lockEstablished: non-null means the tree has been built
	 * before.
	 */
	private CloseSettings			serverSettings				= null;

	// Filter, if enabled, to only show contacts that match
	private ContactFilter			filter;

	/**
	 * Passes itself to setSortInterface, so the base model uses compareNodes and
	 * compareNodesSorted from this class.
	 */
	public GroupModel(ContactTree tree, SkinFrame frame, DefaultMutableTreeNode rootNode) {
		super(tree, frame, rootNode);
		setSortInterface(this);
	}

	/**
	 * Only stores the filter; isSelectable, hasVisibleContent, shouldShowContainer, addPeerNode
	 * and lockEstablished read it later, and nothing is rebuilt here.
	 */
	@Override
	protected void handleEvent(ContactFilter filter) {
		this.filter = filter;
	}

	/**
	 * Handles a dragged client. On a group it copies the client when several items are dragged and
	 * the peer is known, and moves it otherwise. On the visitors category (type 1) it removes the
	 * peer unless it is delete-blocked or not a known peer. Returning true marks the drop as
	 * accepted even when no worker is started.
	 */
	private boolean dropPeerNode(DefaultMutableTreeNode from, DefaultMutableTreeNode to, boolean multi) {
		PeerNodeClient fromNode = (PeerNodeClient) from.getUserObject();
		if (to.getUserObject() instanceof PeerNode) {
			PeerNode toNode = (PeerNode) to.getUserObject();
			// The drop is refused whenever isAncestor reports the target.
			if (fromNode.isAncestor(toNode)) {
				return false;
			}
			if (toNode.isGroup()) {
				if (multi && fromNode.isKnownPeer()) {
					new MenuActionWorker(tree, fromNode, null, toNode, null, ContactPopupMenus.copyTo).start();
				} else {
					new MenuActionWorker(tree, fromNode, null, toNode, null, ContactPopupMenus.moveTo).start();
				}
				return true;
			}
		} else if (to.getUserObject() instanceof ContactCategory) {
			if (((ContactCategory) to.getUserObject()).getType() == 1) {
				// The drop is still accepted on a delete-blocked or unknown peer; only the remove
				// worker is skipped.
				if ((fromNode.getAttributes() & PeerNode.BLOCKDELETE) == 0 && fromNode.isKnownPeer()) {
					new MenuActionWorker(tree, fromNode, null, null, null, ContactPopupMenus.removeItem).start();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as dropPeerNode, but for email contacts: a multi-item drag always copies, with no
	 * known-peer check, and dropping on a category is not accepted.
	 */
	private boolean dropContact(DefaultMutableTreeNode from, DefaultMutableTreeNode to, boolean multi) {
		EmailPeerNode fromNode = (EmailPeerNode) from.getUserObject();
		if (to.getUserObject() instanceof PeerNode) {
			PeerNode toNode = (PeerNode) to.getUserObject();
			if (fromNode.isAncestor(toNode)) {
				return false;
			}
			if (toNode.isGroup()) {
				if (multi) {
					new MenuActionWorker(tree, fromNode, null, toNode, null, ContactPopupMenus.copyTo).start();
				} else {
					new MenuActionWorker(tree, fromNode, null, toNode, null, ContactPopupMenus.moveTo).start();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Subscribers can only go into groups; the move is left to the tree. A target that is not a
	 * PeerNode plays the error sound, while a PeerNode that is not a group returns false silently.
	 */
	private boolean dropExternal(DefaultMutableTreeNode from, DefaultMutableTreeNode to, boolean multi) {
		SubscriberNode fromNode = (SubscriberNode) from.getUserObject();
		if (to.getUserObject() instanceof PeerNode) {
			PeerNode toNode = (PeerNode) to.getUserObject();
			if (toNode.isGroup()) {
				tree.moveSubscriberToGroup(fromNode, toNode, multi);
				return true;
			}
		} else {
			SoundEffects.play("error");
		}
		return false;
	}

	/**
	 * Reorders a dragged group in the account's group path list. fromParent is the raw drop target
	 * and to is the group it resolved to. For example, dropping on a contact inside group G gives
	 * to = G and parentChanged true, while dropping on G itself gives false.
	 */
	private boolean movePeerNode(DefaultMutableTreeNode from, DefaultMutableTreeNode fromParent, DefaultMutableTreeNode to) {
		PeerNode fromNode = (PeerNode) from.getUserObject();
		if (to.getUserObject() instanceof PeerNode) {
			PeerNode toNode = (PeerNode) to.getUserObject();
			boolean parentChanged = (fromParent != to);

			if (fromNode == toNode) {
				// nothing to do
				return true;
			}

			// The account list is changed before establishTreeLock and notifyConfigChanged run, so
			// both of those calls see the new order.
			tree.getSession().getAccountManager().getCurrentEntry().getGroups().insertNode(fromNode, toNode, parentChanged);
			tree.establishTreeLock();
			tree.getSession().notifyConfigChanged();
		}
		return false;
	}

	/**
	 * Container counterpart of movePeerNode: it reorders the account's container name list in the
	 * same way.
	 */
	private boolean dropIntoContainer(DefaultMutableTreeNode from, DefaultMutableTreeNode fromParent, DefaultMutableTreeNode to) {
		PeerNode fromNode = (PeerNode) from.getUserObject();
		if (to.getUserObject() instanceof PeerNode) {
			PeerNode toNode = (PeerNode) to.getUserObject();
			boolean parentChanged = (fromParent != to);

			if (fromNode == toNode) {
				// nothing to do
				return true;
			}

			tree.getSession().getAccountManager().getCurrentEntry().getContainers().insertNode(fromNode, toNode, parentChanged);
			tree.establishTreeLock();
			tree.getSession().notifyConfigChanged();
		}
		return false;
	}

	/**
	 * Despite its name, this handles a drop: the target is widened to a group, container or
	 * visitors category through resolveNode, then the first matching instanceof test picks a
	 * single handler. Groups and containers dragged as plain PeerNode objects are reached only
	 * when none of the three client types match.
	 */
	@Override
	public boolean compareNodesSorted(DefaultMutableTreeNode from, DefaultMutableTreeNode target, boolean multi) {
		DefaultMutableTreeNode to = resolveNode(target);
		if (to != null) {
			if (from.getUserObject() instanceof EmailPeerNode) {
				return dropContact(from, to, multi);
			} else if (from.getUserObject() instanceof PeerNodeClient) {
				return dropPeerNode(from, to, multi);
			} else if (from.getUserObject() instanceof SubscriberNode) {
				return dropExternal(from, to, multi);
			} else if (from.getUserObject() instanceof PeerNode) {
				PeerNode fromNode = (PeerNode) from.getUserObject();
				if (fromNode.isGroup()) {
					// The raw target, not the resolved node, is passed as fromParent so the
					// handler can tell whether the drop landed on the group itself.
					return movePeerNode(from, target, to);
				} else if (fromNode.isContainer()) {
					return dropIntoContainer(from, target, to);
				}
			}
		}
		return false;
	}

	/**
	 * Walks up from the node, checking the node itself first, to the nearest valid drop
	 * destination: only containers in container-drop mode, otherwise a group or the visitors
	 * category. For example, dropping on an entry under a client in group G returns G's node. It
	 * returns null for a null node or when the walk passes the root.
	 */
	@Override
	public DefaultMutableTreeNode resolveNode(DefaultMutableTreeNode node) {
		if (node != null) {
			// The drop mode is read once, so the whole walk uses one rule.
			boolean isContainer = tree.getContactDropTarget().isDropOnContainer();
			while (true) {
				if (isContainer) {
					if (node.getUserObject() instanceof PeerNode && ((PeerNode) node.getUserObject()).isContainer()) {
						return node;
					}
				} else if (node.getUserObject() instanceof PeerNode && ((PeerNode) node.getUserObject()).isGroup()) {
					return node;
				} else if (node.getUserObject() instanceof ContactCategory) {
					if (((ContactCategory) node.getUserObject()).getType() == 1) {
						return node;
					}
				}
				node = (DefaultMutableTreeNode) node.getParent();
				if (node == null) {
					break;
				}
			}
		}
		return null;
	}

	/**
	 * Unsubscribes every SubscriberNode in the subtree from its group by calling removeFriend with
	 * its UID and parent group name. It does not remove any tree nodes from this model.
	 */
	private void removeSubtree(DefaultMutableTreeNode root) {
		if (root != null) {
			if (root.getUserObject() instanceof SubscriberNode) {
				SubscriberNode node = (SubscriberNode) root.getUserObject();
				PeerNode parent = node.getParent();
				ClientSubscriber sub = node.getSubscriber().getClient();
				if (parent != null) {
					sub.removeFriend(node.getUID(), parent.getName());
				}
			}
			// Children are copied into an array first, so the walk covers the children present at
			// the start even if a removeFriend call changes the tree.
			DefaultMutableTreeNode[] children = new DefaultMutableTreeNode[root.getChildCount()];
			for (int i = 0; i < root.getChildCount(); i++) {
				children[i] = (DefaultMutableTreeNode) root.getChildAt(i);
			}
			for (int i = 0; i < children.length; i++) {
				removeSubtree(children[i]);
			}
		}
	}

	@Override
	public void lockLost(Object lockCookie) {
		// When no node holds lockCookie, node is null and removeSubtree does nothing.
		DefaultMutableTreeNode node = findNodeByUserObject(rootNode, lockCookie);
		removeSubtree(node);
	}

	/**
	 * Depth-first, pre-order search that returns the first peer, email or external client, or null
	 * when there is none.
	 */
	private DefaultMutableTreeNode findClientNode(DefaultMutableTreeNode startNode) {
		if (startNode.getUserObject() instanceof PeerNode) {
			PeerNode peerNode = (PeerNode) startNode.getUserObject();
			if (peerNode.isPeerClient() || peerNode.isEmailClient() || peerNode.isExternalClient()) {
				return startNode;
			}
		}
		for (int i = 0; i < startNode.getChildCount(); i++) {
			DefaultMutableTreeNode node = findClientNode((DefaultMutableTreeNode) startNode.getChildAt(i));
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	@Override
	public PeerNode getSelectedPeer() {
		// Returns the first client in tree order, not the tree's current selection.
		DefaultMutableTreeNode node = findClientNode(rootNode);
		return node == null ? null : (PeerNode) node.getUserObject();
	}

	private boolean isSelectable(PeerNode peerNode, String toString) {
		// Rules, in order: hide self unless isShowSelf, reject nodes with no parent, accept only
		// groups and the three client kinds, require non-groups to sit under a container, a group
		// or the friends node, and test non-groups against the filter using their display string.
		if (!isShowSelf() && peerNode.getUID() == tree.getSession().getAccountManager().getCurrentId()) {
			// Do not allow self
			return false;
		}
		if (peerNode.getParent() == null) {
			return false;
		}
		if (!peerNode.isGroup() && !peerNode.isPeerClient() && !peerNode.isExternalClient() && !peerNode.isEmailClient()) {
			return false;
		}
		// For example, a client whose parent is the browsers node is rejected here, because that
		// parent is neither a container, a group nor the friends node.
		if (!peerNode.isGroup() && !peerNode.getParent().isContainer() && !peerNode.getParent().isGroup()) {
			PeerNode groupNode = tree.getSession().getAccountManager().getCurrentEntry().getPeers().getFriendsNode();
			if (peerNode.getParent() != groupNode) {
				return false;
			}
		}
		if (!peerNode.isGroup() && filter != null) {
			if (!filter.matches(toString)) {
				return false;
			}
		}
		return true;
	}

	private boolean matchesGroup(DefaultMutableTreeNode candidate, String groupName) {
		if (candidate.getUserObject() instanceof PeerNode) {
			PeerNode group = (PeerNode) candidate.getUserObject();
			// Group names match without regard to case, so "Work" and "work" merge into one tree
			// node.
			if (group.isGroup() && group.getName().equalsIgnoreCase(groupName)) {
				return true;
			}
		}
		return false;
	}

	private DefaultMutableTreeNode findGroupNode(DefaultMutableTreeNode parent, String groupName) {
		// Checks only the parent and its direct children; a group nested deeper is not found.
		if (matchesGroup(parent, groupName)) {
			return parent;
		}
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode group = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (matchesGroup(group, groupName)) {
				return group;
			}
		}
		return null;
	}

	protected DefaultMutableTreeNode findChildByType(DefaultMutableTreeNode parent, int type) {
		// Returns the first direct child whose category has the given type, or null.
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode candidate = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (candidate.getUserObject() instanceof ContactCategory) {
				ContactCategory category = (ContactCategory) candidate.getUserObject();
				if (category.getType() == type) {
					return candidate;
				}
			}
		}
		return null;
	}

	/** Attaches any orphaned parents to their hierarchies */
	private void attachOrphans(DefaultMutableTreeNode[] parents) {
		// Starts at index 1 because index 0 is always the root. Each detached element of the chain
		// that is a container or a visible group is appended under the element before it. For
		// example, with {root, container, group} both detached, the container goes under the root
		// and then the group goes under the container.
		for (int i = 1; i < parents.length; i++) {
			if (parents[i].getParent() == null) {
				if (parents[i].getUserObject() instanceof PeerNode) {
					PeerNode candidate = (PeerNode) parents[i].getUserObject();
					if (candidate.isGroup() || candidate.isContainer()) {
						// Containers always qualify; groups qualify only when visible.
						if (!candidate.isGroup() || candidate.isVisible()) {
							insertNodeInto(parents[i], parents[i - 1], parents[i - 1].getChildCount());
						}
					}
				}
			}
		}
	}

	private DefaultMutableTreeNode findContainerNode(DefaultMutableTreeNode[] parents) {
		// Returns the first container in the chain, or else parents[1]. Every caller builds the
		// chain as {root, container, ...}, so index 1 exists.
		for (int i = 0; i < parents.length; i++) {
			if (parents[i].getUserObject() instanceof PeerNode) {
				if (((PeerNode) parents[i].getUserObject()).isContainer()) {
					return parents[i];
				}
			}
		}
		// Fall back to the node after the root
		return parents[1];
	}

	private DefaultMutableTreeNode resolveParentNode(PeerNode peerNode, DefaultMutableTreeNode[] parents) {
		DefaultMutableTreeNode parentNode = parents[parents.length - 1];
		// An online peer that is not known goes into the visitors category (type 1) under its
		// container, and the category is created with the skin's label the first time. Any other
		// peer goes under the chain's last element, which is attached first if it is still
		// detached.
		if (peerNode.isOnline() && !peerNode.isKnownPeer()) {
			// Add as visitor if not a known peer
			DefaultMutableTreeNode visitorsGroup = findChildByType(findContainerNode(parents), 1);
			if (visitorsGroup == null) {
				visitorsGroup = new DefaultMutableTreeNode(new ContactCategory(frame.getSkin().findStringTableEntry("node.label.visitors"), 1));
				DefaultMutableTreeNode containerNode = findContainerNode(parents);
				insertNodeInto(visitorsGroup, containerNode, containerNode.getChildCount());
			}
			return visitorsGroup;
		} else if (parentNode.getParent() == null) {
			attachOrphans(parents);
		}
		return parentNode;
	}

	/**
	 * Builds a new array one element longer and leaves the input unchanged, so sibling calls in
	 * addChildren keep their own chain.
	 */
	private DefaultMutableTreeNode[] appendNode(DefaultMutableTreeNode[] nodes, DefaultMutableTreeNode node) {
		DefaultMutableTreeNode[] parents = new DefaultMutableTreeNode[nodes.length + 1];
		System.arraycopy(nodes, 0, parents, 0, nodes.length);
		parents[parents.length - 1] = node;
		return parents;
	}

	private DefaultMutableTreeNode addPeerNode(DefaultMutableTreeNode addNode, DefaultMutableTreeNode[] parents, boolean expandFully) {
		// Places one peer and returns the node it placed or merged into, or null when the peer is
		// rejected. Groups merge by name and recurse into their children. Email clients, online
		// clients and offline clients each find their parent through resolveParentNode, and
		// offline ones are placed only when shown or matched by the filter.
		PeerNode peerNode = (PeerNode) addNode.getUserObject();
		if (!isSelectable(peerNode, addNode.toString())) {
			return null;
		}

		DefaultMutableTreeNode parentNode = parents[parents.length - 1];
		if (peerNode.isGroup()) {
			// A group with the same name under this parent is reused, and the new children are
			// merged into it.
			DefaultMutableTreeNode existingNode = findGroupNode(parentNode, peerNode.getName());
			if (existingNode != null) {
				// A new group node has no children yet, so hasVisibleContent sees it as empty. An
				// empty group that is not show-always or delete-blocked stays detached, and
				// attachOrphans links it in later when resolveParentNode places its first child.
				addNode = existingNode;
			} else if (hasVisibleContent(addNode)) {
				// Make sure orphaned parents are attached where necessary
				attachOrphans(parents);
				insertNodeInto(addNode, parentNode, parentNode.getChildCount());
			}
			// The chain passed on ends with the group's node, whether or not that node is
			// attached, so its children can attach it when they are placed.
			addChildren(peerNode, appendNode(parents, addNode), expandFully);
		} else if (peerNode.isEmailClient()) {
			parentNode = resolveParentNode(peerNode, parents);
			if (findNodeByUserObject(parentNode, addNode.getUserObject()) == null) {
				insertNodeInto(addNode, parentNode, parentNode.getChildCount());
			}
		} else if (peerNode.isOnline()) {
			// Only add online contacts under a group or the visitors category
			parentNode = resolveParentNode(peerNode, parents);
			// Online clients must end up under a group: a container parent rejects them. A
			// category parent, such as visitors, gets the rest of the chain attached.
			if (parentNode.getUserObject() instanceof PeerNode) {
				PeerNode parent = (PeerNode) parentNode.getUserObject();
				if (!parent.isGroup()) {
					return null;
				}
			} else {
				attachOrphans(parents);
			}
			DefaultMutableTreeNode existingNode = findNodeByUserObject(parentNode, addNode.getUserObject());
			if (existingNode == null) {
				insertNodeInto(addNode, parentNode, parentNode.getChildCount());
			} else {
				addNode = existingNode;
			}
			// Peer clients get each external entry as a child unless one is already present, and
			// are expanded only when expandFully is set.
			if (peerNode.isPeerClient()) {
				PeerNodeEntry[] externalPeers = ((PeerNodeClient) peerNode).getPeerExternalNodeList().getNodes();
				for (int i = 0; i < externalPeers.length; i++) {
					if (findNodeByUserObject(addNode, externalPeers[i]) == null) {
						insertNodeInto(new DefaultMutableTreeNode(externalPeers[i]), addNode, addNode.getChildCount());
					}
				}
				if (expandFully && addNode.getChildCount() > 0) {
					tree.expandPath(new TreePath(addNode.getPath()));
				}
			}
		} else {
			// Clearing the time means compareNodes orders the peer by name until it records a new
			// event. The offline check below reads as showOffline || (filter set && hasFilter &&
			// matches), because && binds tighter than ||.
			peerNode.setLastEventTime(0); // Clear the event time
			// Offline contacts are added when the settings show them or an active filter matches
			if (serverSettings.isShowOffline() || filter != null && filter.hasFilter() && filter.matches(addNode.toString())) {
				parentNode = resolveParentNode(peerNode, parents);
				if (findNodeByUserObject(parentNode, addNode.getUserObject()) == null) {
					insertNodeInto(addNode, parentNode, parentNode.getChildCount());
				}
			}
		}

		// The parent is expanded when this node is its only child, so a newly created group or
		// category shows its first member.
		if (addNode.getParent() != null) {
			DefaultMutableTreeNode addedNodeParent = (DefaultMutableTreeNode) addNode.getParent();
			if (addedNodeParent.getChildCount() == 1) {
				tree.expandPath(new TreePath(addedNodeParent.getPath()));
			}
		}

		return addNode;
	}

	private void addChildren(PeerNode parent, DefaultMutableTreeNode[] parents, boolean expandFully) {
		// Wraps each child in a new tree node and ignores the result of addPeerNode, so rejected
		// children are simply skipped.
		for (int i = 0; i < parent.getChildCount(); i++) {
			PeerNode child = parent.getChildAt(i);
			addPeerNode(new DefaultMutableTreeNode(child), parents, expandFully);
		}
	}

	private boolean hasVisibleContent(DefaultMutableTreeNode node) {
		PeerNode group = (PeerNode) node.getUserObject();
		// Rules, in order: an invisible group is hidden. Without an active filter, a show-always
		// group is shown, and so is a delete-blocked group not marked as root. With an active
		// filter, only a non-empty group is shown. Otherwise the showEmptyGroups setting decides.
		if (!group.isVisible()) {
			return false;
		}
		if (group.isShowAlways() && (filter == null || !filter.hasFilter())) {
			return true;
		}
		if ((group.getAttributes() & PeerNode.BLOCKDELETE) != 0 && (group.getAttributes() & PeerNode.EIM_MARKED_AS_ROOT) == 0 && (filter == null || !filter.hasFilter())) {
			return true;
		}
		if (filter != null && filter.hasFilter()) {
			return node.getChildCount() > 0;
		} else if (!serverSettings.isShowEmptyGroups()) {
			return node.getChildCount() > 0;
		} else {
			return true;
		}
	}

	private boolean shouldShowContainer(DefaultMutableTreeNode node) {
		PeerNode group = (PeerNode) node.getUserObject();
		// An active filter shows only containers with children. Otherwise showEmptyGroups shows
		// every container. Failing both, an empty container is still shown if it is the main peers
		// container or an email container, and an external protocol container is shown while its
		// client subscriber is online.
		if (filter != null && filter.hasFilter()) {
			return node.getChildCount() > 0;
		} else if (serverSettings.isShowEmptyGroups()) {
			return true;
		} else {
			if (node.getChildCount() > 0) {
				return true;
			} else {
				if (group == tree.getSession().getAccountManager().getCurrentEntry().getPeers().getQnextNode()) {
					if (filter == null || !filter.hasFilter()) {
						return true;
					}
				}
				if (group.isEmailContainer()) {
					if (filter == null || !filter.hasFilter()) {
						return true;
					}
				}
				if (group.isExternalProtocol()) {
					// The cast relies on isExternalProtocol being true only for ExternalNode
					// objects.
					ExternalNode extNode = (ExternalNode) group;
					if (extNode.getSubscriber() instanceof ClientSubscriber) {
						ClientSubscriber subscribe = (ClientSubscriber) extNode.getSubscriber();
						if (filter == null || !filter.hasFilter()) {
							return subscribe.isOnline();
						}
					}
				}
			}
		}
		return false;
	}

	private DefaultMutableTreeNode getOrCreateContainerNode(PeerNode peerNode) {
		// Returns the existing node or a new one, and null for a peer that is not a container. A
		// new container that should not be shown yet is returned detached, so attachOrphans can
		// insert it under the root once content arrives.
		if (peerNode.isContainer()) {
			DefaultMutableTreeNode containerNode = super.findNodeByUserObject(rootNode, peerNode);
			if (containerNode == null) {
				containerNode = new DefaultMutableTreeNode(peerNode);
				if (shouldShowContainer(containerNode)) {
					insertNodeInto(containerNode, rootNode, rootNode.getChildCount());
				}
			}
			return containerNode;
		} else {
			return null;
		}
	}

	private void expandNodes(DefaultMutableTreeNode node, boolean expanded) {
		// Expands the root, categories, groups and containers through the whole subtree. With
		// expanded false, an email container is collapsed instead and its subtree is skipped. With
		// expanded true it falls through to the group and container check.
		if (node.getUserObject() instanceof PeerNode) {
			PeerNode peerNode = (PeerNode) node.getUserObject();
			if (peerNode.isEmailContainer() && !expanded) {
				tree.collapsePath(new TreePath(node.getPath()));
				return;
			} else if (peerNode.isGroup() || peerNode.isContainer()) {
				tree.expandPath(new TreePath(node.getPath()));
			}
		} else if (node == rootNode || node.getUserObject() instanceof ContactCategory) {
			tree.expandPath(new TreePath(node.getPath()));
		}
		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			expandNodes((DefaultMutableTreeNode) node.getChildAt(i), expanded);
		}
	}

	// Save the expansion state of all groups
	private void saveExpansion(Hashtable<Object, Boolean> expansion, DefaultMutableTreeNode node) {
		// Groups, containers and peer clients are keyed by their PeerNode, which survives a
		// rebuild. Categories are keyed by their tree node, because the rebuild creates new
		// ContactCategory objects; findSavedExpansion matches those nodes later.
		if (node.getUserObject() instanceof PeerNode) {
			PeerNode peerNode = (PeerNode) node.getUserObject();
			if (peerNode.isGroup() || peerNode.isContainer() || peerNode.isPeerClient()) {
				expansion.put(peerNode, tree.isExpanded(new TreePath(node.getPath())));
			}
		}
		if (node.getUserObject() instanceof ContactCategory) {
			expansion.put(node, tree.isExpanded(new TreePath(node.getPath())));
		}
		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			saveExpansion(expansion, (DefaultMutableTreeNode) node.getChildAt(i));
		}
	}

	private Hashtable<Object, Boolean> saveExpansionState() {
		// Walks from the root and returns the expansion flag recorded for each tracked node.
		Hashtable<Object, Boolean> expansion = new Hashtable<Object, Boolean>();
		saveExpansion(expansion, rootNode);
		return expansion;
	}

	private boolean shouldExpandByDefault(DefaultMutableTreeNode node) {
		// Groups, containers and categories open by default; clients and entries do not.
		if (node.getUserObject() instanceof PeerNode) {
			PeerNode peerNode = (PeerNode) node.getUserObject();
			return peerNode.isGroup() || peerNode.isContainer();
		}
		if (node.getUserObject() instanceof ContactCategory) {
			return true;
		}
		return false;
	}

	// Retrieve expand state of a similar group or node to the specified one
	// Allows node type tracking over disconnects
	private Boolean findSavedExpansion(Hashtable<Object, Boolean> expansion, DefaultMutableTreeNode node) {
		// Called only for category nodes. It returns the saved state of an old category node with
		// the same type whose parent held the very same user object. For example, an old visitors
		// node under container C matches a new visitors node under the rebuilt node that holds C.
		if (node.getParent() != null) {
			ContactCategory category = (ContactCategory) node.getUserObject();
			Object rootObject = ((DefaultMutableTreeNode) node.getParent()).getUserObject();
			for (Enumeration e = expansion.keys(); e.hasMoreElements();) {
				Object obj = e.nextElement();
				if (obj instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode savedNode = (DefaultMutableTreeNode) obj;
					if (savedNode.getUserObject() instanceof ContactCategory) {
						if (((ContactCategory) savedNode.getUserObject()).getType() == category.getType()) {
							if (((DefaultMutableTreeNode) savedNode.getParent()).getUserObject() == rootObject) {
								return expansion.get(obj);
							}
						}
					}
				}
			}
		}
		return null;
	}

	private void restoreExpansion(Hashtable<Object, Boolean> expansion, DefaultMutableTreeNode node) {
		// Category keys are tree nodes, so a lookup by user object misses for them and falls back
		// to findSavedExpansion. An email container with no saved state is left as the tree has
		// it, and its subtree is skipped.
		Boolean isExpanded = expansion.get(node.getUserObject());
		if (isExpanded == null) {
			if (node.getUserObject() instanceof ContactCategory) {
				isExpanded = findSavedExpansion(expansion, node);
			} else if (node.getUserObject() instanceof PeerNode && ((PeerNode) node.getUserObject()).isEmailContainer()) {
				return;
			}
		}
		// Uses the saved flag when there is one and the type default otherwise. A false flag never
		// collapses a node; it only skips the expansion.
		if (isExpanded == null ? shouldExpandByDefault(node) : isExpanded.booleanValue()) {
			tree.expandPath(new TreePath(node.getPath()));
		}
		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			restoreExpansion(expansion, (DefaultMutableTreeNode) node.getChildAt(i));
		}
	}

	private void restoreExpansionRoot(Hashtable<Object, Boolean> expansion) {
		restoreExpansion(expansion, rootNode);
	}

	// Create an entirely new hierarchy of contacts
	// Restore expansion state when refreshing
	@Override
	public synchronized void lockEstablished(Object lockCookie) {
		// Builds the contact tree. On a refresh it first saves the expansion state and clears the
		// old tree and both maps, because they hold nodes from that tree. The order is: the main
		// container, the self (browsers) and friends children inside it, each protocol container
		// with its children, then the email containers when emails are shown or a filter is
		// active.
		boolean isRefresh = serverSettings != null;
		Hashtable<Object, Boolean> expansion = null;
		if (isRefresh) {
			expansion = saveExpansionState();
			rootNode.removeAllChildren();
			pendingSortNodes.clear();
			collapsedAtTimes.clear();
		}
		serverSettings = tree.getSession().getAccountManager().getCurrentEntry().settings;

		// Create container node
		DefaultMutableTreeNode containerNode = getOrCreateContainerNode(tree.getSession().getAccountManager().getCurrentEntry().getPeers().getQnextNode());

		// Add yourself if enabled
		addChildren(tree.getSession().getAccountManager().getCurrentEntry().getPeers().getBrowsersNode(), new DefaultMutableTreeNode[] { rootNode, containerNode }, false);

		// Add group contacts
		addChildren(tree.getSession().getAccountManager().getCurrentEntry().getPeers().getFriendsNode(), new DefaultMutableTreeNode[] { rootNode, containerNode }, false);

		// Add container and its children
		PeerNode[] containers = tree.getSession().getAccountManager().getCurrentEntry().getPeers().getProtocolsNode().getChildren();
		for (int i = 0; i < containers.length; i++) {
			containerNode = getOrCreateContainerNode(containers[i]);
			addChildren(containers[i], new DefaultMutableTreeNode[] { rootNode, containerNode }, false);
		}

		// If server setting not showing contacts, add only if some search gives
		// a possible match
		if (tree.getSession().getAccountManager().getCurrentEntry().settings.isShowEmails() || (filter != null && filter.hasFilter())) {
			// Add email container and its children
			containers = tree.getSession().getAccountManager().getCurrentEntry().getPeers().getEmailsNode().getChildren();
			for (int i = 0; i < containers.length; i++) {
				containerNode = getOrCreateContainerNode(containers[i]);
				addChildren(containers[i], new DefaultMutableTreeNode[] { rootNode, containerNode }, false);
			}
		}
		// First build: collapse email containers, start listening to the tree's source model, and
		// create the node-change listener. Refresh: reload the view, then expand everything under
		// an active filter or restore the saved state.
		if (!isRefresh) {
			// Initial
			expandNodes(rootNode, false);
			tree.getTreeModel().addTreeModelListener(this);
			new TreeNodeChangeListener(tree, this);
		} else {
			// Clearing and resetting the model makes the JTree drop its cached paths and read the
			// rebuilt tree; this is done only while this model is the one shown.
			if (tree.getModel() == this) {
				tree.setModel(null);
				tree.setModel(this);
			}
			if (filter != null && filter.hasFilter()) {
				expandNodes(rootNode, true);
			} else {
				restoreExpansionRoot(expansion);
			}
		}
	}

	@Override
	public void unlock() {
		// Reset expansion to the default state
		expandNodes(rootNode, false);
	}

	private int getTypeOrder(ContactCategory category) {
		// The visitors category (type 1) gets 1 and all others get 0, so with the < test in
		// compareNodes visitors sorts after other categories.
		int order = 0;
		if (category.getType() == 1) {
			order = 1;
		}
		return order;
	}

	private int getStatusRank(PeerNode node) {
		// Online non-email clients rank 0, email clients rank 2 whether online or not, and offline
		// clients rank 3; a lower rank sorts first.
		int order = 0;
		if (node.isEmailClient()) {
			order = 2;
		} else if (!node.isOnline()) {
			order = 3;
		}
		return order;
	}

	protected static boolean compareNames(CloseSettings settings, String leftName, String rightName) {
		// Returns true when left goes first. Sort order 0 is ascending without regard to case, and
		// any other value is descending. For example, with order 0, "bob" vs "Alice" compares
		// "bob" to "alice", gets a positive result and returns false, so Alice goes first.
		if (settings.getSortOrder() == 0) {
			return leftName.toLowerCase().compareTo(rightName.toLowerCase()) < 0;
		} else {
			return rightName.toLowerCase().compareTo(leftName.toLowerCase()) < 0;
		}
	}

	@Override
	public boolean compareNodes(DefaultMutableTreeNode left, DefaultMutableTreeNode right) {
		// Returns true to put left first. PeerNode objects sort before everything else, categories
		// before entries, and visitors after other categories. Groups and containers follow their
		// index in the account's lists, and clients follow status rank and then event time.
		// Everything else falls back to display name.
		if (left.getUserObject() instanceof PeerNode && !(right.getUserObject() instanceof PeerNode)) {
			// Return true to put left contactNode first
			return true;
		} else if (right.getUserObject() instanceof PeerNode && !(left.getUserObject() instanceof PeerNode)) {
			// Return false to put right contactNode first
			return false;
		} else if (left.getUserObject() instanceof ContactCategory && right.getUserObject() instanceof PeerNodeEntry) {
			// Categories sort before entries
			return true;
		} else if (left.getUserObject() instanceof PeerNodeEntry && right.getUserObject() instanceof ContactCategory) {
			// Entries sort after categories
			return false;
		} else if (left.getUserObject() instanceof ContactCategory && right.getUserObject() instanceof ContactCategory) {
			return getTypeOrder((ContactCategory) left.getUserObject()) < getTypeOrder((ContactCategory) right.getUserObject());
		} else if (left.getUserObject() instanceof PeerNode && right.getUserObject() instanceof PeerNode) {
			PeerNode leftNode = (PeerNode) left.getUserObject();
			PeerNode rightNode = (PeerNode) right.getUserObject();
			if (leftNode.isGroup() && rightNode.isGroup()) {
				PeerPathList list = tree.getSession().getAccountManager().getCurrentEntry().getGroups();
				int leftIdx = list.indexOfNode(leftNode);
				int rightIdx = list.indexOfNode(rightNode);
				// An index of -1 from a list that does not hold the node puts that node first.
				return leftIdx < rightIdx;
			} else if (leftNode.isContainer() && rightNode.isContainer()) {
				PeerNameList list = tree.getSession().getAccountManager().getCurrentEntry().getContainers();
				int leftIdx = list.indexOfNode(leftNode);
				int rightIdx = list.indexOfNode(rightNode);
				return leftIdx < rightIdx;
			} else {
				// Custom ranking by order status and being online
				long leftVal = getStatusRank(leftNode);
				// Example: an online peer (rank 0) against an email contact (rank 2) returns 0 <
				// 2, so the online peer goes first.
				long rightVal = getStatusRank(rightNode);
				if (leftVal != rightVal)
					return leftVal < rightVal;

				// Equal ranks of 0 mean both are online non-email clients. A non-zero event time
				// beats zero, a later time beats an earlier one, and two zero times fall back to
				// the name.
				if (leftNode.isOnline()) {
					leftVal = leftNode.getLastEventTime();
					rightVal = rightNode.getLastEventTime();
					if (leftVal == 0) {
						if (rightVal > 0) {
							return false;
						}
						return compareNames(serverSettings, left.toString(), right.toString());
					} else if (rightVal == 0) {
						return true;
					}
					// Sort by time of last event
					// More recent event wins
					return leftVal > rightVal;
				}
			}
		}
		// By name alphabetically
		return compareNames(serverSettings, left.toString(), right.toString());
	}

	// GenericTreeModel sends ResortTreeModelEvent objects during filtering/sorting
	// These are handled in treeNodesRemoved
	@Override
	public synchronized void treeNodesChanged(TreeModelEvent event) {
		// When queueEvent returns true, the event is left to it and nothing else happens here.
		// Otherwise the node named last in the path is looked up in this tree by its user object
		// and redrawn. Containers are also removed when they should no longer show, or created
		// when they are missing but now have a parent.
		if (queueEvent(event, 0)) {
			return;
		}
		// Only (possibly) need to repaint contactNode
		Object[] path = event.getPath();
		int idx = path.length - 1;

		if (idx < 0 || !(path[idx] instanceof DefaultMutableTreeNode)) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path[idx];
		DefaultMutableTreeNode foundTreeNode;
		Object userObject = node.getUserObject();
		if (userObject instanceof PeerNodeClient || userObject instanceof SubscriberNode || userObject instanceof EmailPeerNode
				|| userObject instanceof PeerNode && ((PeerNode) userObject).isGroup()) {
			PeerNode peerNode = (PeerNode) userObject;
			foundTreeNode = findNodeByUserObject(rootNode, peerNode);
			if (foundTreeNode != null) {
				nodeChanged(foundTreeNode);
			}
		} else if (userObject instanceof ExternalNode || userObject instanceof AccountSource) {
			PeerNode peerNode = (PeerNode) userObject;
			foundTreeNode = findNodeByUserObject(rootNode, peerNode);
			if (foundTreeNode != null) {
				nodeChanged(foundTreeNode);
				if (!shouldShowContainer(foundTreeNode)) {
					removeNodeFromParent(foundTreeNode);
				}
			} else if (peerNode.getParent() != null) {
				getOrCreateContainerNode(peerNode);
			}
		} else if (userObject instanceof PeerNodeEntry) {
			PeerNodeEntry peerNode = (PeerNodeEntry) userObject;
			// In the source tree an entry's parent node holds its client, so the entry is looked
			// up only inside that client's node here.
			PeerNodeClient client = (PeerNodeClient) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
			DefaultMutableTreeNode treeNode = findNodeByUserObject(rootNode, client);
			if (treeNode != null) {
				foundTreeNode = findNodeByUserObject(treeNode, peerNode);
				if (foundTreeNode != null) {
					nodeChanged(foundTreeNode);
				}
			}
		}
	}

	@Override
	public synchronized void treeStructureChanged(TreeModelEvent event) {
		// Only hands the event to queueEvent as kind 1; no other work is done here, whatever it
		// returns.
		if (queueEvent(event, 1)) {
		}
	}

	@Override
	public synchronized void treeNodesInserted(TreeModelEvent event) {
		// Copies inserts from the source model. Containers are created if needed. Groups are
		// placed with full expansion and may start an edit. Clients are placed under a chain of
		// root, container and their group, reusing a node kept from a resort. Entries go under
		// their client unless the client belongs to the self (browsers) node.
		Skin.validateThread();
		if (queueEvent(event, 2)) {
			return;
		}
		Object[] children = event.getChildren();
		for (int i = 0; i < children.length; i++) {
			DefaultMutableTreeNode insertNode = (DefaultMutableTreeNode) children[i];

			Object userObject = insertNode.getUserObject();
			if (userObject instanceof PeerNode) {
				PeerNode insertedPeerNode = (PeerNode) userObject;
				if (insertedPeerNode.isContainer()) {
					getOrCreateContainerNode(insertedPeerNode);
				} else {
					PeerNode containerNode = insertedPeerNode.getContainer();
					DefaultMutableTreeNode containerTreeNode = findNodeByUserObject(rootNode, containerNode);
					if (containerTreeNode == null) {
						containerTreeNode = new DefaultMutableTreeNode(containerNode);
					}
					DefaultMutableTreeNode[] parents = new DefaultMutableTreeNode[] { rootNode, containerTreeNode };
					if (insertedPeerNode.isGroup()) {
						DefaultMutableTreeNode newNode = addPeerNode(new DefaultMutableTreeNode(insertedPeerNode), parents, true);
						// Edit will occur only on group insert
						if (insertedPeerNode.isEditOnInsert()) {
							TreePath nodePath = new TreePath(newNode.getPath());
							tree.setSelectionPath(nodePath);
							tree.makeVisible(nodePath);
							tree.startEditingOnEdt(nodePath);
						}
					} else {
						if (insertedPeerNode.getParent() != null) {
							if (insertedPeerNode.getParent().isGroup()) {
								DefaultMutableTreeNode parentNode = findGroupNode(containerTreeNode, insertedPeerNode.getParent().getName());
								if (parentNode == null) {
									// A fresh detached group node is used when none is found, so
									// resolveParentNode can attach it if the client is placed.
									parentNode = new DefaultMutableTreeNode(insertedPeerNode.getParent());
								}
								parents = appendNode(parents, parentNode);
							}
						}
						PendingNodeChange pendingNode = (PendingNodeChange) pendingSortNodes.get(insertedPeerNode);
						// A plain client starts collapsed; a pending resort entry brings back the
						// expansion state it had when removed.
						boolean orgExpanded = insertedPeerNode.isContainer() || insertedPeerNode.isGroup();
						DefaultMutableTreeNode addNode;
						if (pendingNode != null) {
							pendingSortNodes.remove(insertedPeerNode);
							addNode = pendingNode.node;
							orgExpanded = pendingNode.expanded;
						} else {
							addNode = new DefaultMutableTreeNode(insertedPeerNode);
						}
						addPeerNode(addNode, parents, orgExpanded);
					}
				}
			} else if (userObject instanceof PeerNodeEntry) {
				PeerNodeEntry peerNode = (PeerNodeEntry) userObject;
				DefaultMutableTreeNode clientNode = (DefaultMutableTreeNode) insertNode.getParent();
				if (clientNode != null) {
					PeerNodeClient clientEntryNode = (PeerNodeClient) clientNode.getUserObject();
					PeerNode selfNode = tree.getSession().getAccountManager().getCurrentEntry().getPeers().getBrowsersNode();
					// Entries of self clients are not copied into this tree.
					if (clientEntryNode.getParent() != selfNode) {
						clientNode = findNodeByUserObject(rootNode, clientEntryNode);
						if (clientNode != null && findNodeByUserObject(clientNode, peerNode) == null) {
							insertNodeInto(new DefaultMutableTreeNode(peerNode), clientNode, clientNode.getChildCount());
							// Example: an expanded client loses its last entry at 1000 ms and
							// gains one at 2500 ms; 1500 < 2000, so it is expanded again. At 3500
							// ms it would stay collapsed. The record is dropped either way.
							if (clientNode.getChildCount() == 1) {
								boolean expand = false;
								Long removedTime = (Long) collapsedAtTimes.get(clientNode);
								if (removedTime != null) {
									long currentTime = System.currentTimeMillis();
									if (currentTime - removedTime < recentWindowMillis) {
										// Expand since recently collapsed
										expand = true;
									}
									collapsedAtTimes.remove(clientNode);
								}
								if (expand) {
									tree.expandPath(new TreePath(clientNode.getPath()));
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized void treeNodesRemoved(TreeModelEvent event) {
		// Groups and containers are removed with their whole subtree. Clients are removed, and
		// their parent is pruned once empty. Entries are removed from under their client, and the
		// time is recorded when an expanded client loses its last one.
		if (queueEvent(event, 3)) {
			return;
		}
		Object[] children = event.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (!(children[i] instanceof DefaultMutableTreeNode)) {
				continue;
			}
			DefaultMutableTreeNode removedNode;
			removedNode = (DefaultMutableTreeNode) children[i];

			Object userObject = removedNode.getUserObject();
			if (userObject instanceof PeerNode) {
				PeerNode removedPeerNode = (PeerNode) userObject;
				if (removedPeerNode.isGroup() || removedPeerNode.isContainer()) {
					DefaultMutableTreeNode groupNode = findNodeByUserObject(rootNode, removedPeerNode);
					if (groupNode != null) {
						removeNodeFromParent(groupNode);
					}
					continue;
				}
			}
			if (userObject instanceof PeerNodeClient || userObject instanceof SubscriberNode || userObject instanceof EmailPeerNode) {
				PeerNode client = (PeerNode) userObject;
				DefaultMutableTreeNode treeNode = findNodeByUserObject(rootNode, client);
				if (treeNode != null) {
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treeNode.getParent();
					// A resort reaches this model as a remove followed by an insert, so the node
					// and its expansion state are kept for treeNodesInserted to reuse.
					if (event instanceof GenericTreeModel.ResortTreeModelEvent) {
						pendingSortNodes.put(client, new PendingNodeChange(treeNode, tree.isExpanded(new TreePath(treeNode.getPath()))));
					}
					removeNodeFromParent(treeNode);

					// Only the direct parent is checked: an empty group or container that should
					// no longer show, or an empty visitors category, is removed. A grandparent
					// that becomes empty is left in place.
					if (parentNode.getChildCount() == 0) {
						// Remove the parent if it has nothing left to show
						if (parentNode.getUserObject() instanceof PeerNode) {
							PeerNode groupNode = (PeerNode) parentNode.getUserObject();
							if (groupNode.isGroup() && !hasVisibleContent(parentNode)) {
								removeNodeFromParent(parentNode);
							} else if (groupNode.isContainer() && !shouldShowContainer(parentNode)) {
								removeNodeFromParent(parentNode);
							}
						} else if (parentNode.getUserObject() instanceof ContactCategory && ((ContactCategory) parentNode.getUserObject()).getType() == 1) {
							removeNodeFromParent(parentNode);
						}
					}
				}
			} else if (userObject instanceof PeerNodeEntry) {
				PeerNodeEntry peerNode = (PeerNodeEntry) userObject;
				PeerNodeClient clientNode = peerNode.getClient();
				DefaultMutableTreeNode treeNode = findNodeByUserObject(rootNode, clientNode);
				if (treeNode != null) {
					DefaultMutableTreeNode removeNode = findNodeByUserObject(treeNode, peerNode);
					if (removeNode != null) {
						// Remember when an expanded client loses its last entry
						if (treeNode.getChildCount() == 1 && tree.isExpanded(new TreePath(treeNode.getPath()))) {
							// Recorded before the removal, while the client is still expanded and
							// has exactly one entry.
							collapsedAtTimes.put(treeNode, System.currentTimeMillis());
						}
						removeNodeFromParent(removeNode);
					}
				}
			}
		}
	}
}
