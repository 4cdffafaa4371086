package qnext.client.user;

import com.zalrelix.skin.GenericTreeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.PeerConstants;
import qnext.client.server.QnextServerCore;

public class ZoneManager implements GenericTreeModel.GenericTreeSort{
	/**
	 * This is the master list of zones. Synchronize on the list
	 * if an operation that spans multiple calls needs exclusive access.
	 */
	private final List<Zone> zones;
	private DefaultMutableTreeNode rootNode;
	private GenericTreeModel treeModel;
	private int nextId;
	
	public ZoneManager()
	{
		zones = Collections.synchronizedList(new ArrayList<Zone>());
		rootNode = new DefaultMutableTreeNode(this);
		treeModel = new GenericTreeModel(rootNode, this);
		// Id allocation starts at 100.
		nextId = PeerConstants.USER_ZONE_ID_START;
	}

	 /**
	  * True when n1's text sorts before n2's, compared case-sensitively.
	  */
	 public boolean compareNodes(DefaultMutableTreeNode n1, DefaultMutableTreeNode n2) {
	        String s1 = n1.toString();
	        String s2 = n2.toString();

	        return (s1.compareTo(s2) < 0);
	 }
	 
	 /**
	  * Returns the zone tree model
	  */
	 public GenericTreeModel getTreeModel()
	 {
		 return treeModel;
	 }
	 
	 /**
	  * Returns the root node for the tree model
	  */
	 public DefaultMutableTreeNode getRootNode()
	 {
		 return rootNode;
	 }
	 
	 @Override
	 public String toString()
	 {
		 return "Zone Manager";
	 }
	 
	/**
	 * Returns a snapshot array of the current zones, taken while
	 * holding the list's lock to avoid concurrent modification.
	 */
	public Zone[] getZones() {
		synchronized (zones) {
			Zone[] result = new Zone[zones.size()];
			zones.toArray(result);
			return result;
		}
	}
	
	public int indexOfZone(Zone zone)
	{
		return zones.indexOf(zone);
	}
	
	/**
	 * Changes only the list order. newIndex counts positions after the removal and must be in
	 * 0..size, or add throws.
	 */
	public void moveZone(Zone zone, int newIndex)
	{
		zones.remove(zone);
		zones.add(newIndex, zone);
	}
	
	/**
	 * Locates the specified zone from the given id number, or returns
	 * null if not found.
	 */
	public Zone findById(int id) {
		synchronized (zones) {
			for (int i = 0; i < zones.size(); i++) {
				Zone zone = zones.get(i);
				if (zone.getUid() == id) {
					return zone;
				}
			}
			return null;
		}
	}
	/**
	 * Locates the specified zone from the given name, or returns
	 * null if not found.
	 */
	public Zone findByName(String name) {
		synchronized (zones) {
			for (int i = 0; i < zones.size(); i++) {
				Zone zone = zones.get(i);
				// Names match ignoring case. A null name throws.
				if (zone.getName().compareToIgnoreCase(name) == 0) {
					return zone;
				}
			}
			return null;
		}

	}

	public void refreshAll(QnextServerCore context) {
		synchronized (zones) {
			for (int i = zones.size() - 1; i >= 0; i--) {
				Zone zone = zones.get(i);
				// Deleted zones are closed and the rest get their services updated, all under the
				// list lock.
				if (zone.isDeleted()) {
				    context.getContactOperations().removeContactLater(zone, false, true , true, true);
				} else {
					zone.updateServices(false);
				}
			}
		}
	}
	
	public void closeAll(QnextServerCore context) {
		synchronized (zones) {
			for (int i = 0; i < zones.size(); i++) {
				Zone zone = zones.get(i);
				// Services are closed, not deleted, so the zone and its saved settings come back.
				ServiceInstance[] services = zone.getServices();
				for (int j = 0; j < services.length; j++)
					services[j].disconnect(false);
			}
		}
	}
	
	public void setNextId(int value) {
		nextId = value;
	}

	public int getNextId() {
		return nextId;
	}

	/**
	 * This method generates an integer id number that represents
	 * a free slot into which a new zone can be placed.
	 */
	public int allocateId() {
		// Returns the first id at or above nextId that no zone uses and leaves nextId one past it.
		// With nextId 100 and zones 100 and 101, it returns 102 and nextId becomes 103.
		synchronized (zones) {
			while (true) {
				if (findById(nextId) == null) {
					return nextId++;
				} else {
					nextId++;
				}
			}
		} //end synchronized
	}
	
	public int size()
	{
		return zones.size();
	}
	
	public Zone get(int index)
	{
		return zones.get(index);
	}
	
	public boolean replaceZone(Zone oldZone, Zone newZone)
	{
		synchronized(zones)
		{
			// The position is read before removal. oldZone must be in the list, since a position
			// of -1 makes the add throw.
			int position = zones.indexOf(oldZone);
			removeZone(oldZone);
			zones.add(position, newZone);
			getTreeModel().insertNodeInto(newZone.getTreeNode(), getRootNode(), position);
		}
		return true;
	}
	
	public boolean addZone(Zone newZone)
	{
		zones.add(newZone);
		getTreeModel().insertNodeInto(newZone.getTreeNode(), getRootNode(), size() - 1);
		return true;
	}
	
	public boolean removeZone(Zone oldZone)
	{
		getTreeModel().removeNodeFromParent(oldZone.getTreeNode());
		return zones.remove(oldZone);
	}
	
	/**
	 * Tests whether a user may rename a zone to a given name.
	 */
	public boolean isRenameValid(String origName, String name) {
		// An empty name is invalid, and so is an unchanged one. A case-only change is allowed even
		// though findByName would match the zone itself. Any other name must be unused, ignoring
		// case. A null name throws.
		if (name.length() == 0) {
			return false;
		}
		if (origName != null) {
			if (origName.equals(name)) {
				return false;
			} else if (origName.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return (findByName(name) == null);
	}
}
