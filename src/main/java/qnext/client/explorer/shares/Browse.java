/*
 * Shows the current account's external nodes, as PeerNodeEntry zones, as one group of desk items
 * under the Home/Browse path. Construction registers that path, fills the option bar and forces
 * the collection to show. Each show rebuilds the entries and the group from scratch. Items map
 * back to zones through the entries table, which is keyed by item ID and used by activation, the
 * context menu and zone events. The peer event listener is added once the explorer accepts the
 * collection and removed when the collection goes away.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemCollectionView;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.explorer.DeskItemGroupView;
import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ZoneEvent;
import qnext.client.explorer.CollectionListener;
import qnext.client.explorer.Explorer;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNodeEntry;
import qnext.gui.contacts.ContactPopupMenus;
import qnext.gui.contacts.ContactTree;
import qnext.services.api.LiveExtensionAPI;

public class Browse implements IChainItemListener, IDeskItemListener,
		IOptionListener, IPathListener, ActionListener, CollectionListener,
		PeerEventListener, Comparator<BrowseEntry> {

	/**
	 * Used as the chain ID, the path key, the option index to select and the desk group ID.
	 */
	public static final int GROUP_BROWSE = 2;

	private Explorer explorer;
	private LiveExtensionAPI liveApi;
	private QnextServerCore context;
	private ChainString homeChain;
	private DeskItemGroup group;

	/**
	 * Maps a chain ID to its path segments; only GROUP_BROWSE is registered.
	 */
	private Hashtable<Integer, String[]> pathNames = new Hashtable<Integer, String[]>();
	/**
	 * Item ID to entry, cleared and refilled by buildEntries.
	 */
	private Hashtable<Integer, BrowseEntry> entries = new Hashtable<Integer, BrowseEntry>();
	/**
	 * Window of the last context menu, kept for the properties dialog opened from that menu.
	 */
	private Window window;
	
	public Browse(QnextServerCore context, LiveExtensionAPI liveApi, Explorer explorer) {
		
		this.liveApi = liveApi;
		this.explorer = explorer;
		this.context = context;
		this.homeChain = new ChainString(this, liveApi.skin.getSkin()
				.findStringTableEntry("live.zone.chain.home.browse"), liveApi.skin
				.getSkin().findStringTableEntry(
						"live.zone.chain.home.browse.tooltip"),
				GROUP_BROWSE);

		registerPath();
		buildOptions();

		setChainID(GROUP_BROWSE);
	}
	
	
	@Override
	public int compare(BrowseEntry left, BrowseEntry right) {
		int ret = left.getZone().getClient().getName().compareToIgnoreCase(right.getZone().getClient().getName());
		if (ret == 0) {
			ret = left.getZone().getLabel().compareToIgnoreCase(right.getZone().getLabel());
		}
		return ret;
	}
	
	
	@Override
	public void updateEvent(PeerEvent event) {
		// Keeps the zone that was selected before the chain reset and selects it again afterwards;
		// non-zone events are ignored.
		if (event instanceof ZoneEvent) {
			PeerNodeEntry selected = findZone(((DeskItemCollectionView) explorer.getDeskContent()).getSelection());
			this.chainItemSelected(GROUP_BROWSE, null);
			selectZoneEntries(selected);			
		}
	}
	
	private void selectZoneEntries(PeerNodeEntry zone) {
		if (zone == null)
			return;
		
		Object[] vals = entries.values().toArray();
		for (int i=0; i < vals.length; i++) {
			BrowseEntry entry = (BrowseEntry) vals[i];
			// Zones are matched by identity, so selection is restored only while the same
			// PeerNodeEntry object is still listed.
			if (entry.getZone() == zone) {
				DeskItemGroupView view = ((DeskItemCollectionView)explorer.getDeskContent()).getGroupView(group);
				view.setSelected(view.getDeskItemView(entry.getItem()), true);
			}
		}	
	}
	
	
	@Override
	public void collectionRemoved() {
		context.peerEventHandler.removeListener(this);		
	}
	
	private void buildEntries() {
				
		// A new group is made on each build, so items from an earlier build are not carried over.
		group = new DeskItemGroup("Browse", GROUP_BROWSE);
		entries.clear();

		ArrayList nodes = context.getAccountManager().getCurrentEntry().getPeers().getExternalNodes();
		BrowseEntry[] list = new BrowseEntry[nodes.size()];
		
		for (int i=0; i < nodes.size(); i++) {
			// IDs are 1-based and follow getExternalNodes order; sorting below reorders the items
			// but keeps these IDs, so entries are keyed by ID and not by position.
			list[i] = new BrowseEntry(context, (PeerNodeEntry) nodes.get(i), i + 1, this);
		}
		Arrays.sort(list, this);
		
		for (int i=0; i < list.length; i++) {
			entries.put(new Integer(list[i].getItem().getID()),	list[i]);
			group.add(list[i].getItem());
		}
	}
	
	private void buildOptions() {
		final OptionManager options = explorer.getOptions();

		options.clear();

		options.add(liveApi.skin.getSkin().findStringTableEntry(
				"live.zone.option.browse.1"));

		options.build();
	}
	
	private void registerPath() {
		pathNames.put(new Integer(GROUP_BROWSE), new String[] { "Home",
				"Browse" });

		explorer.getRegistry().add(
				new PathItem(this, GROUP_BROWSE, pathNames.get(new Integer(
						GROUP_BROWSE))));
	}
	
	private void showCollection(int chainID, boolean force) {
		// An already active path is not rebuilt unless forced; setChainID always forces.
		if (explorer.isActivePath(pathNames.get(new Integer(chainID)))
				&& (force == false))
			return;

		this.buildOptions();
		
		buildEntries();		
		DeskItemCollection list = new DeskItemCollection( "browse" );				
		list.add(group);
		
		// The listener is added only when the explorer accepts the collection.
		if (explorer.setDeskCollection(this, list, pathNames.get(new Integer(chainID)), force))
			context.peerEventHandler.addListener(this);

		explorer.getOptions().select(chainID);

		switch (chainID) {

		case GROUP_BROWSE:
			explorer.appendChain(new ChainString[] { homeChain });
			explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry(
					"live.zone.title.home.browse"));
			break;

		}

	}
	
	@Override
	public void setChainID(int chainID) {		
		showCollection(chainID, true);
	}
	
	@Override
	public void optionSelected(OptionLabel l) {
	}
	
	
	@Override
	public void chainItemContext(int chainID, MouseEvent e) {	
	}
	
	@Override
	public void chainItemSelected(int chainID, MouseEvent e) {

		// A null event stands for a selection made from code; with a mouse event, only single
		// clicks act.
		if ( (e == null) || (e.getClickCount() == 1)) {			
			explorer.truncateChain(GROUP_BROWSE);
			explorer.getRegistry().set(pathNames.get(new Integer(chainID)));
		}
		
	}
	
	@Override
	public void deskItemKeyPressed(DeskItemView item, KeyEvent e) {
	}
	
	@Override
	public void deskItemKeyReleased(DeskItemView item, KeyEvent e) {
	}
	
	@Override
	public void deskItemKeyTyped(DeskItemView item, KeyEvent e) {
	}
	
	@Override
	public void deskItemRename(DeskItemView item) {
		
	}
	
	@Override
	public void deskItemRenamed(DeskItemView item, String text) {
	}
	
	
	@Override
	public void deskItemDelete(DeskItemView item) {
	}
	
	@Override
	public void deskItemActivated(DeskItemView item, MouseEvent e) {
		this.deskItemActivate( item);
	}
	
	/**
	 * Looks up the view's item ID in entries; returns null for a null view or for an ID not in the
	 * current build.
	 */
	private PeerNodeEntry findZone(DeskItemView item) {
		if ( item != null) {
			BrowseEntry entry = entries.get( new Integer( item.getItem().getID()));
			if ( entry != null) {
				return entry.getZone();
			}
		}
		return null;
		
	}
	
	
	public void deskItemActivate(DeskItemView item) {
		PeerNodeEntry zone = findZone(item);
		if ( zone != null) {
			context.qnextApp.getUserTree().openChat(zone);
		}
	}
	
	@Override
	public void deskItemContext(DeskItemView item, MouseEvent e) {
		PeerNodeEntry zone = findZone(item);		
		if (zone == null)
			return;
		
		SkinPopupMenu menu = context.qnextApp.getUserTree().getMouseHandler().getMenuBuilder()
				.createZonePopup( this, zone, false, false);
		if (menu != null) {
			// Stored before the menu is shown so that actionPerformed can parent the properties
			// dialog on this window.
			window = SwingUtilities.getWindowAncestor(e.getComponent());
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	@Override
	public String deskItemTooltip(DeskItemView item, MouseEvent e) {
		return null;
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		InstanceMenuItem item = (InstanceMenuItem) e.getSource();
		int id = context.skin.skinMenu.getMenuItemID(item);
		Object property = item.getClientProperty("node");		
		// Menu items without a PeerNodeEntry under the "node" client property are ignored.
		if (! (property instanceof PeerNodeEntry))
			return;
		
		PeerNodeEntry zone = (PeerNodeEntry) property;
		final ContactTree tree = context.qnextApp.getUserTree();
		
		// Only the properties and open-zone menu IDs act; any other ID does nothing.
		switch ( id) {
		case ContactPopupMenus.properties:
			context.showPropertiesDialog( zone.getClient(), zone, window);
			break;
		case ContactPopupMenus.zoneOpen:
			tree.openChat(zone);
			break;
		}
	}	
}
