package qnext.client.user;

import java.util.ArrayList;

/**
 * The PeerZoneShares class helps to keep track of PeerZones that are
 * shared with individual contacts or contact groups.
 */
public class PeerZoneShares {
	// This is the PeerNode to which this container belongs.
	private PeerNode node;

	// This array references ids of the peer zones shared with this peer.
	private ArrayList<Integer> zoneIds = new ArrayList<Integer>();

	// This method creates an empty set of peer zones for this node.
	public PeerZoneShares( PeerNode node ) {
		this.node = node;
	}

	/**
	 * This copies the shared zone ids from a given set.
	 */
	protected void copyFrom( PeerZoneShares zones ) {
		// Kill off all existing ids.
		this.zoneIds.clear();
		// Now add the peer ids from the zones.
		this.zoneIds.addAll(zones.zoneIds);
	}
	
	/**
	 * This returns an array of integers that identify the peer zones
	 * that are shared with this PeerNode.
	 */
	public Integer[] getZoneIds() {
		// The snapshot is taken without the lock and ignores the node's sharing setting.
		Integer[] ids = new Integer[this.zoneIds.size()];
		return this.zoneIds.toArray(ids);
	}
	
	/**
	 * This method is used to retrieve the number of zones that are associated
	 * with this node's zone container/list.
	 */
	public int getZoneCount() {
		// This is up to the node if it should share any zone data at all!!!
		if ( !this.node.allowsPeerZoneShare() ) {
			// When the node disallows sharing, every reader reports nothing (0, false or -1),
			// whatever ids are stored.
			return 0;
		}
		
		// The node allows zone sharing...
		synchronized ( this ) {
			return this.zoneIds.size();
		}
	}
	
	/**
	 * This returns true if this contact is assigned to a given zone id.
	 */
	public boolean hasZone( int zid ) {
		// This is up to the node if it should share any zone data at all!!!
		if ( !this.node.allowsPeerZoneShare() ) {
			return false;
		}
		
		// The node allows zone sharing...
		synchronized ( this ) {
			for ( int i=0 ; i < this.zoneIds.size() ; i++ ) {
				if ( this.zoneIds.get(i).intValue() == zid ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * This returns the zone id at a given index.
	 */
	public int getZoneAt( int index ) {
		// This is up to the node if it should share any zone data at all!!!
		if ( !this.node.allowsPeerZoneShare() ) {
			return -1;
		}
		
		// The node allows zone sharing...
		synchronized ( this ) {
			// An index outside 0..size-1 throws IndexOutOfBoundsException.
			return this.zoneIds.get(index).intValue();
		}
	}
	
	/**
	 * This refreshes a given zone id.
	 */
	protected boolean refreshZone( int zid ) {
		// This is up to the node if it should share any zone data at all!!!
		if ( !this.node.allowsPeerZoneShare() ) {
			return false;
		}
		
		synchronized ( this ) {
			// The lock covers only the lookup; the refresh runs outside it.
			if ( !this.zoneIds.contains(new Integer(zid)) ) {
				return false;
			}
		}
		
		// Refresh the local threads.
		this.node.threads.shutdownThreads(true,true,true);
		return true;
	}

	/**
	 * This adds a given zone to the list of zones shared with this peer.
	 */
	public void addZone( int zid ) {
		// Unlike shareZone, this skips the sharing check and the lock.
		if ( !this.zoneIds.contains(zid) ) {
			this.zoneIds.add(zid);
		}
	}

	/**
	 * This shares a given zone id with this PeerNode.
	 */
	public boolean shareZone( int zid, boolean notify ) {
		// Return failure if this node doesn't allow peer zone sharing.
		if ( !this.node.allowsPeerZoneShare() ) {
			return false;
		}

		// Collect every node with this node's UID, or just the group itself.
		PeerNode[] effective = new PeerNode[1];
		if ( !this.node.isGroup() ) {
			// For a non-group, every node with the same UID gets the zone, and this node is added
			// if the lookup left it out. A group updates only itself.
			ArrayList nodes = this.node.server.getNodesByUid(this.node.getUID());
			if ( !nodes.contains(this.node) ) {
				nodes.add(this.node);
			}
			effective = new PeerNode[nodes.size()];
			nodes.toArray(effective);
		} else {
			effective[0] = this.node;
		}

		// Force the notifications this time.
		if ( notify ) {
			// The refresh runs before the ids are added.
			this.node.threads.shutdownThreads(true,true,true);
		}

		synchronized ( this ) {
			for ( int i=0 ; i < effective.length ; i++ ) {
				// Only this object is locked while the other nodes' lists are changed.
				if ( !effective[i].zones.zoneIds.contains(new Integer(zid)) ) {
					effective[i].zones.zoneIds.add(new Integer(zid));
				}
			}
		}
		return true;
	}
	
	/**
	 * This removes a given zone id from the list of zones associated with this
	 * PeerNode.  If the mechanics of this failed then this method returns false.
	 */
	public boolean unshareZone( int zid, boolean notify ) {
		// Return failure if this node doesn't allow peer zone sharing.
		if ( !this.node.allowsPeerZoneShare() ) {
			return false;
		}

		// Collect every node with this node's UID, or just the group itself.
		PeerNode[] effective = new PeerNode[1];
		if ( !this.node.isGroup() ) {
			// As in shareZone, this node is added to the set when the UID lookup omits it.
			ArrayList nodes = this.node.server.getNodesByUid(this.node.getUID());
			if ( !nodes.contains(this.node) ) {
				nodes.add(this.node);
			}
			effective = new PeerNode[nodes.size()];
			nodes.toArray(effective);
		} else {
			effective[0] = this.node;
		}
		
		// Make sure the zone id is already present.
		boolean zoneFound = false;
		synchronized ( this ) {
			for ( int i=0 ; i < effective.length ; i++ ) {
				// Presence is decided by this node's own list alone.
				if ( this.zoneIds.contains(new Integer(zid)) ) {
					zoneFound = true;
				}
			}
		}
		if ( !zoneFound ) {
			return false;
		}
		
		// Force the notifications this time.
		if ( notify ) {
			this.node.threads.shutdownThreads(true,true,true);
		}
		
		synchronized ( this ) {
			for ( int i=0 ; i < effective.length ; i++ ) {
				// Passing an Integer selects remove(Object), which removes by value; an int would
				// remove by index.
				effective[i].zones.zoneIds.remove(new Integer(zid));
			}
		}
		return true;
	}
}
