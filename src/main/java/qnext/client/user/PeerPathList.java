package qnext.client.user;

import java.util.ArrayList;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ProtocolEvent;
import qnext.services.peernode.ClientSubscriber;

/**
 * The PeerPathList keeps an ordered list of peer paths.  Each path joins the
 * name of the container (group, service or email container) of a peer node
 * with the name of the node, and the list keeps the paths current with friend
 * and protocol events.
 */
public final class PeerPathList implements PeerEventListener {
	// This is a reference to the account.
	private Account session;
	
	// This contains a list of currently active peer paths.
	private ArrayList<String> paths = new ArrayList<String>();

	/**
	 * This creates a new empty peer path list.
	 */
	public PeerPathList( Account session ) {
		this.session = session;
	}
	
	/**
	 * This removes all peer paths from this list.
	 */
	public void clear() {
		this.paths.clear();
	}
	
	// ====================================================================
	// Protected static methods:
	// ====================================================================
	
	protected static String getDefaultLabel() {
		return "Qnext";
	}
	
	protected static String getEmailLabel() {
		return "Email:";
	}
	
	/**
	 * Paths have the form "container:node"; for example, joinPath("Work","peer1") gives
	 * "Work:peer1".
	 */
	private String joinPath( String container, String node ) {
		return container + ":" + node;
	}
	
	/**
	 * This returns the name of the group, server, or static peer to which the
	 * given peer node is assigned.
	 */
	private String getContainerName( PeerNode node ) {
		// This walks up the parent chain to the first container and returns "Unknown" if there is
		// none.
		while ( node != null ) {
			if ( node.isContainer() ) {
				// An external container whose subscriber is not a ClientSubscriber falls through
				// to its own name.
				if ( node.isExternalProtocol() ) {
					// This is a group linked to another service.  Try to identify the service
					// technologies employed (for storing peer paths).
					ExternalNode eNode = (ExternalNode)node;
					
					// Make sure this is a valid external node reference.
					if ( eNode.getSubscriber() instanceof ClientSubscriber ) {
						// By default and for a majority of circumstances, this is enough!
						return ((ClientSubscriber)eNode.getSubscriber()).getIdentifier();
					}
				} else {
					if ( node.isQnextProtocol() ) {
						return PeerPathList.getDefaultLabel();
					} else if ( node.isEmailContainer() ) {
						// Email containers are prefixed with the email label followed by the
						// container name.
						return PeerPathList.getEmailLabel() + node.getName();
					}
				}
				// This is a likely (fall-through) default.  Fine for a service group.
				return node.getName();
			}
			node = node.getParent();
		}
		return "Unknown";
	}

	/**
	 * This returns the proper peer path to the given existing peer or group.
	 */
	private String getNodePath( PeerNode node ) {
		return this.joinPath(this.getContainerName(node),node.getName());
	}
	
	/**
	 * This inserts a given peer node at an index directly before or after
	 * an established peer node that's already inside the peer path list.
	 */
	public void insertNode( PeerNode node, PeerNode anchor, boolean after ) {
		// Remove this node (if it was duplicated).
		this.removeNode(node);
		// The node is removed before the anchor index is taken, so its old position cannot shift
		// the index. indexOfNode also appends an anchor that is missing.
		int index = this.indexOfNode(anchor);
		
		if ( after ) {
			index++;
		}
		
		// Insert the node here.
		// Verify this path before adding it...
		if ( this.getNodePath(node) != null ) {
			this.paths.add(index,this.getNodePath(node));
		}
	}
	
	/**
	 * This adds a given path to this list.
	 */
	public void addPath( String path ) {
		// Null paths and duplicates are ignored; all other paths are appended in arrival order.
		if ( !this.paths.contains(path) && ( path != null )) {
			this.paths.add(path);
		}
	}
	
	/**
	 * This just adds a peer node to the list.
	 */
	public void addNode( PeerNode node ) {
		// Add this node if necessary.
		if ( !this.paths.contains(this.getNodePath(node)) ) {
			this.paths.add(this.getNodePath(node));
		}
	}
	
	/**
	 * This returns an array of copyable peer paths contained in this list.
	 */
	public String[] getPaths() {
		// Create the path array.
		String[] output = new String[this.paths.size()];
		this.paths.toArray(output);

		// Weed out EIM visitor paths!!!
		int dropCount = 0;
		for ( int i=0 ; i < output.length ; i++ ) {
			// Only the returned copy is filtered; the stored list keeps visitor paths. For
			// example, 5 paths of which 2 are visitor paths give an array of 3 in the same order.
			if (( output[i] == null ) || ( output[i].indexOf("EIM_Visitors_") >= 0 )) {
				output[i] = null;
				dropCount++;
			}
		}
		
		// Create a smaller copy of this array.
		String[] result = new String[output.length-dropCount];
		int newIndex = 0;
		for ( int i=0 ; i < output.length ; i++ ) {
			if ( output[i] != null ) {
				result[newIndex++] = output[i];
			}
		}
		
		return result;
	}
	
	/**
	 * This removes a node from this peer path list.
	 */
	private void removeNode( PeerNode node ) {
		if ( this.paths.contains(this.getNodePath(node)) ) {
			// Remove this node from the peer path list.
			this.paths.remove(this.getNodePath(node));
		}
	}

	/**
	 * This returns the index of a given (unpackaged) node in this list.
	 */
	public int indexOfNode( PeerNode node ) {
		// A missing node is appended and looked up again, so the result is never negative and the
		// call can grow the list.
		int index = this.paths.indexOf(this.getNodePath(node));
		
		if ( index < 0 ) {
			// This node wasn't found in the list, so add it and retry.
			this.addNode(node);
			index = this.indexOfNode(node);
		}
		
		return index;
	}
	
	/**
	 * This renames a peer path in this list, keeping its position.  This
	 * handles both cases when a given peer (or group) path has been renamed, or
	 * when one of the service or group paths have been renamed.
	 */
	private void renamePath( String oldPath, String newPath ) {
		// Only proceed if there was an actual change.
		if ( !oldPath.equals(newPath) ) {
			// Make sure this path still exists.
			int index = this.paths.indexOf(oldPath);
			// A missing old path is left alone; otherwise the new path takes the old one's
			// position.
			if ( index >= 0 ) {
				// Rename the old path to the new path.
				this.paths.remove(oldPath);
				this.paths.add(index,newPath);
			}
		}
	}
	
	/**
	 * This listens for peer naming events and make necessary updates to the
	 * peer path list.
	 */
	public void updateEvent( PeerEvent event ) {
		if ( event instanceof FriendEvent ) {
			FriendEvent fEvent = (FriendEvent)event;
			// Friend event reasons: 6 adds, 5 removes and 4 renames. A null node means the default
			// label is the container.
			if ( fEvent.getReason() == FriendEvent.GROUP_ADDED ) {
				// A new text messaging enabled peer has been added to a given group...  Add
				// this peer to the list.
				this.addPath(this.joinPath((fEvent.getNode() == null ? PeerPathList.getDefaultLabel() : this.getContainerName(fEvent.getNode())),fEvent.getName()));
			} else if ( fEvent.getReason() == FriendEvent.GROUP_REMOVED ) {
				// A peer is being removed from the contact list, make sure to dump the peer from
				// the peer path list as well...
				if (( fEvent.getNode() != null ) && ( fEvent.getNode().isEmailContainer() )) {
					// On removal the node's container is used only for email containers; every
					// other removal uses the default label.
					this.paths.remove(this.joinPath(this.getContainerName(fEvent.getNode()),fEvent.getName()));
				} else {
					this.paths.remove(this.joinPath(PeerPathList.getDefaultLabel(),fEvent.getName()));
				}
			} else if ( fEvent.getReason() == FriendEvent.GROUP_RENAMED ) {
				// A peer is being modified in a group.  Make sure to rename the peer's path
				// in this list as well!
				this.renamePath(
					this.joinPath(((fEvent.getNode() == null) ? PeerPathList.getDefaultLabel() : this.getContainerName(fEvent.getNode())),fEvent.getPreviousName()),
					this.joinPath(((fEvent.getNode() == null) ? PeerPathList.getDefaultLabel() : this.getContainerName(fEvent.getNode())),fEvent.getName()));
			}
		} else if ( event instanceof ProtocolEvent ) {
			// A group (or service) is being managed.  Make sure to handle peer paths properly.
			ProtocolEvent pEvent = (ProtocolEvent)event;
			// The container comes from the node found by UID under the root. Reasons: 2 adds, 1
			// removes and 0 renames, with the old path built from the same container and the
			// previous name.
			String container = this.getContainerName(this.session.getPeers().getWorldNode().findChild(pEvent.getUID()));
			String path = this.joinPath(container,pEvent.getName());
			if ( pEvent.getReason() == ProtocolEvent.PROTOCOL_GROUP_ADDED ) {
				// This is a fresh group addition (or a service that's just been added).
				this.addPath(path);
			} else if ( pEvent.getReason() == ProtocolEvent.PROTOCOL_GROUP_REMOVED ) {
				// This is either a peer group or a service being removed.
				this.paths.remove(path);
			} else if ( pEvent.getReason() == ProtocolEvent.PROTOCOL_GROUP_RENAMED ) {
				// This is either a peer group or service being renamed.
				this.renamePath(this.joinPath(container,pEvent.getPreviousName()),path);
			}
		}
	}
}
