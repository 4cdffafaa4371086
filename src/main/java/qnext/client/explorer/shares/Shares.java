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
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import qnext.client.events.LocalZoneEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.explorer.CollectionListener;
import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Zone;
import qnext.client.user.PeerNodeEntry;
import qnext.gui.contacts.ContactPopupMenus;
import qnext.gui.contacts.ContactTree;
import qnext.services.api.LiveExtensionAPI;

/**
 * Shares is responsible for managing the shares for the Home explorer service.
 *
 */
public class Shares implements IChainItemListener, IDeskItemListener, 
IOptionListener, IPathListener, ActionListener, CollectionListener, PeerEventListener {


	/**
	 * Special group identifier for shares.
	 */
	public static final int GROUP_SHARES		= 2;


	/**
	 * Option for music.
	 */
	public static final int OPTION_CREATE_MUSIC		= 3;

	/**
	 * Option for photos.
	 */
	public static final int OPTION_CREATE_PHOTOS	= 4;

	/**
	 * Option for files.
	 */
	public static final int OPTION_CREATE_FILES		= 5;

	/**
	 * Reference to the Explorer component.
	 */
	private Explorer explorer;

	/**
	 * Reference to the live extension API.
	 */
	private LiveExtensionAPI liveApi;

	/**
	 * Reference to the client server core.
	 */
	private QnextServerCore server;

	/**
	 * Reference to the home chain item.
	 */
	private ChainString homeChain;

	/**
	 * Reference to the shares desk item group.
	 */
	private DeskItemGroup sharesGroup;

	/**
	 * Paths hashtable.
	 */
	private Hashtable<Integer, String[]> paths = new Hashtable<Integer, String[]>();

	/**
	 * Entries hashtable.
	 */
	private Hashtable<Integer, ShareEntry> entries = new Hashtable<Integer, ShareEntry>();

	/**
	 * Reference to skin menu parent window.
	 */
	private Window window;

	/**
	 * Local reference to the most recently right-clicked item.
	 */
	private DeskItemView contextView = null;

	/**
	 * Local flag to store if we are in the process of renaming
	 * a desk item.
	 */
	private boolean renaming = false;

	/**
	 * Reference to a zone that should be selected upon refreshing
	 * the shares.
	 */
	private Zone pendingZone = null;

	/**
	 * Local reference to the current editor being used.
	 */
	private ShareEdit editor = null;

	/**
	 * Creates a shares info desk.
	 */
	public Shares(QnextServerCore server, LiveExtensionAPI liveApi, Explorer explorer) {
		this.liveApi = liveApi;
		this.explorer = explorer;
		this.server = server;

		this.homeChain	= new ChainString(this,
				liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.shares"), 
				liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.shares.tooltip"), GROUP_SHARES);

		// The path must be registered before setChainID below, because showCollection looks its
		// path up by cid in paths.
		registerPath();
		refreshOptions();
		// Passing true as isCurrentPath makes the first call build the desk even if the explorer
		// already shows this path.
		setChainID(GROUP_SHARES);
	}

	/**
	 * Sets the local editor reference.
	 * 
	 * @param editor ShareEdit
	 */
	protected void setEditor(ShareEdit editor) {
		this.editor = editor;
	}

	/**
	 * Stores a zone that needs to be selected upon
	 * refreshing the shares.
	 * 
	 * @param pendingZone Zone
	 */
	protected void setPendingZone(Zone pendingZone) {
		this.pendingZone = pendingZone;
	}

	/**
	 * Edits an existing share with the share editor.
	 * 
	 * @param z Zone
	 */
	public void editShare(Zone z) {
		new ShareEdit(this.server, this.liveApi, this.explorer, this, z, null);
	}

	
	/* (non-Javadoc)
	 * @see qnext.client.events.PeerEventListener#updateEvent(qnext.client.events.PeerEvent)
	 */
	public void updateEvent(PeerEvent event) {
		// The rename flag is true only while deskItemRenamed calls renameContact. That method
		// refreshes the selection itself afterwards.
		if(!isRenaming() && event instanceof LocalZoneEvent){
			//Refresh on a LocalZoneEvent unless a local rename is in progress.
			this.chainItemSelected(GROUP_SHARES, null);
		}
	}

	protected boolean isRenaming() {
		return this.renaming;
	}

	protected void setRenaming(boolean renaming) {
		this.renaming = renaming;
	}

	/* (non-Javadoc)
	 * @see qnext.client.explorer.CollectionListener#collectionRemoved()
	 */
	public void collectionRemoved() {
		// Pairs with the addListener call in showCollection, so refresh events stop once the
		// collection leaves the desk.
		this.server.peerEventHandler.removeListener(this);
	}

	/**
	 * Populates the entries with all the shares that are currently registered to the client and adds the
	 * shares to the explorer's desk.
	 */
	private void populateEntries() {
		// A new group is built on every refresh. Entry keys are each zone's position plus one, so
		// the third zone gets key 3. Invalid entries leave a gap in the keys and are not shown.
		sharesGroup = new DeskItemGroup("Shares", GROUP_SHARES);
		entries.clear();
		Zone[] zones = server.getAccountManager().getCurrentEntry().getZones().getZones();
		for(int i = 0; i < zones.length; i++) {
			ShareEntry entry = new ShareEntry(server, zones[i], i+1, this);
			if(entry.isValid()) {
				entries.put(Integer.valueOf(i+1), entry);
				sharesGroup.add(entry.getItem());
			}
		}
	}

	/**
	 * Refreshes the options of the Explorer sidebar.
	 */
	private void refreshOptions() {
		OptionManager options = explorer.getOptions();
		// Cleared first so that rebuilding the sidebar does not append a second copy of every
		// option.
		options.clear();

		// Each service may be absent. A null service drops its create option, so optionSelected
		// only sees IDs for the services present.
		PeerService photosService = (PeerService)server.getServices().findByIdentification("PLPHTSRV");
		PeerService musicService = (PeerService)server.getServices().findByIdentification("PLJBSRV");
		PeerService filesService = (PeerService)server.getServices().findByIdentification("PLFTSRV");

		// These three labels are added without a listener or ID. Only the create options below
		// react to clicks.
		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.1"));
		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.2"));
		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));

		if(musicService != null) {
			options.add(this, OPTION_CREATE_MUSIC, 
					liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.music"), (ImageIcon)musicService.getContactIcon());
		}
		if(photosService != null) {
			options.add(this, OPTION_CREATE_PHOTOS, 
					liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.photos"), (ImageIcon)photosService.getContactIcon());
		}
		if(filesService != null) {
			options.add(this, OPTION_CREATE_FILES, 
					liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.files"), (ImageIcon)filesService.getContactIcon());
		}

		// Runs after every add, so the sidebar shows the complete option list.
		options.build();
	}

	/**
	 * Registers the paths with the explorer registry.
	 */
	private void registerPath() {
		// showCollection and chainItemSelected fetch this same array by GROUP_SHARES to name the
		// path.
		paths.put(Integer.valueOf(GROUP_SHARES), new String[] {"Home", "Shares"});
		explorer.getRegistry().add(new PathItem(this, GROUP_SHARES, paths.get(Integer.valueOf(GROUP_SHARES))));
	}

	/**
	 * Creates the collection for the resource icons.
	 * 
	 * @param cid int
	 * @param isCurrentPath boolean
	 */
	private void showCollection(int cid, boolean isCurrentPath) {

		// If the path is already active, the desk is rebuilt only when the caller forces it with
		// isCurrentPath.
		if(!explorer.isActivePath(paths.get(Integer.valueOf(cid))) || isCurrentPath) {
			if(editor != null) {
				//Cancel local outstanding edits
				ShareEdit aEditor = editor;
				// The field is cleared before the call, so it no longer refers to the cancelled
				// editor even if commitEdits throws.
				editor = null;
				aEditor.commitEdits(false);
			}

			refreshOptions();

			populateEntries();
			DeskItemCollection collection = new DeskItemCollection("shares");
			collection.add(sharesGroup);

			// The listener is added only when the explorer accepts the collection.
			// collectionRemoved takes it away again.
			if(explorer.setDeskCollection(this, collection, paths.get(Integer.valueOf(cid)), isCurrentPath)){
				server.peerEventHandler.addListener(this);
			}

			explorer.getOptions().select(cid);

			switch(cid) {
			case GROUP_SHARES:
				explorer.appendChain(new ChainString[] {homeChain});
				explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.shares"));
				break;
			}

			//If a zone has been selected for a refresh, select it
			this.selectZoneItems(pendingZone);
			this.setPendingZone(null);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IPathListener#setChainID(int)
	 */
	public void setChainID(int cid) {
		showCollection(cid, true);
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.sidebar.IOptionListener#optionSelected(com.zalrelix.explorer.sidebar.OptionLabel)
	 */
	public void optionSelected(OptionLabel option) {
		switch(option.getID()) {
		case OPTION_CREATE_MUSIC:
			new ShareEdit(this.server, this.liveApi, this.explorer, this, null, "PLJBSRV");
			break;
		case OPTION_CREATE_PHOTOS:
			new ShareEdit(this.server, this.liveApi, this.explorer, this, null, "PLPHTSRV");
			break;
		case OPTION_CREATE_FILES:
			new ShareEdit(this.server, this.liveApi, this.explorer, this, null, "PLFTSRV");
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.chain.IChainItemListener#chainItemContext(int, java.awt.event.MouseEvent)
	 */
	public void chainItemContext(int itemID, MouseEvent e) {}


	/**
	 * Selects the DeskItemViews associated with the given zone.
	 * 
	 * @param selectedZone Zone
	 */
	private void selectZoneItems(Zone selectedZone){
		// Zones are matched by uid, and every valid entry with that uid is selected. The cast
		// assumes the desk is showing a DeskItemCollectionView.
		if(selectedZone != null){
			Object[] entries = this.entries.values().toArray();
			for(int i=0; i<entries.length; i++){
				ShareEntry se = (ShareEntry)entries[i];
				if(se.isValid()){
					long zid = se.getZone().getUid();
					if(zid == selectedZone.getUid()){
						DeskItemCollectionView dicv = (DeskItemCollectionView)explorer.getDeskContent();
						DeskItemGroupView digv = dicv.getGroupView(sharesGroup);
						digv.setSelected(digv.getDeskItemView(se.getItem()), true);
					}
				}
			}
		}

	}

	/**
	 * Refreshes the selection retaining focus on the given zone.
	 * 
	 * @param selectedZone Zone
	 */
	protected void refreshSelection(Zone selectedZone){
		// A null event counts as a single click, so the chain is truncated and the path reset
		// before the zone is reselected.
		this.chainItemSelected(GROUP_SHARES, null);
		this.selectZoneItems(selectedZone);
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.chain.IChainItemListener#chainItemSelected(int, java.awt.event.MouseEvent)
	 */
	public void chainItemSelected(int itemID, MouseEvent e) {
		// A null event comes from internal refreshes. Mouse selections act only on a single click,
		// and double clicks are ignored.
		if(e == null || e.getClickCount() == 1) {
			explorer.truncateChain(GROUP_SHARES);
			explorer.getRegistry().set(paths.get(Integer.valueOf(itemID)));
		}
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemKeyPressed(com.zalrelix.explorer.DeskItemView, java.awt.event.KeyEvent)
	 */
	public void deskItemKeyPressed(DeskItemView view, KeyEvent e) {}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemKeyReleased(com.zalrelix.explorer.DeskItemView, java.awt.event.KeyEvent)
	 */
	public void deskItemKeyReleased(DeskItemView view, KeyEvent e) {}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemKeyTyped(com.zalrelix.explorer.DeskItemView, java.awt.event.KeyEvent)
	 */
	public void deskItemKeyTyped(DeskItemView view, KeyEvent e) {}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemTooltip(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public String deskItemTooltip(DeskItemView view, MouseEvent e) {
		PeerNodeEntry node = getNodeForView(view);

		if(node != null) {
			// The zone is found by the node's order in the local zone list, not taken from the
			// ShareEntry.
			Zone zone = server.getAccountManager().getCurrentEntry().getZones().findById(node.getOrder());
			if(zone != null) {
				return server.qnextApp.getUserTree().getNodeText(zone);
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemRename(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemRename(DeskItemView view){
		PeerNodeEntry node = getNodeForView(view);
		if(node != null) {
			Zone zone = server.getAccountManager().getCurrentEntry().getZones().findById(node.getOrder());
			if(zone != null && !zone.isLocked()) {
				view.startEditing();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemRenamed(com.zalrelix.explorer.DeskItemView, java.lang.String)
	 */
	public void deskItemRenamed(DeskItemView view, String newName){
		PeerNodeEntry node = getNodeForView(view);
		if(node != null){
			Zone zone = server.getAccountManager().getCurrentEntry().getZones().findById(node.getOrder());
			if(zone != null) {

				// The name is sanitized before comparing, so an empty result or an unchanged name
				// skips the rename.
				newName = qnext.gui.contacts.ContactOperations.sanitizeFileName(newName);

				if(newName.length() > 0 && !newName.equals(zone.getName())){
					//set rename flag so we do not refresh the tree upon our own LocalZoneEvent
					this.setRenaming(true);
					server.getContactOperations().renameContact(zone, newName);
					this.setRenaming(false);

					//Manually refresh the selection, 
					//the active zone was the one we renamed
					if(explorer.isActivePath(paths.get(Integer.valueOf(GROUP_SHARES))))
						this.refreshSelection(zone);
				}
			}
		}	
	}


	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemDelete(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemDelete(DeskItemView view){
		// The desk item ID is the key into entries. An unknown ID is ignored.
		ShareEntry entry = entries.get(view.getItem().getID());
		if(entry != null) {
			server.getContactOperations().removeContactLater(entry.getZone(), true, true, true, true);
		}	
	}


	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemActivated(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public void deskItemActivated(DeskItemView view, MouseEvent e) {
		deskItemActivate(view);
	}

	/**
	 * Retrieves the node entry from the desk item view.
	 * 
	 * @param view DeskItemView
	 * @return PeerNodeEntry
	 */
	private PeerNodeEntry getNodeForView(DeskItemView view){
		PeerNodeEntry result = null;
		ShareEntry entry = entries.get(view.getItem().getID());
		if(entry != null) {
			// Any failure in the lookup is logged and treated as "no node", so every caller simply
			// does nothing for this view.
			try {
				result = server.getActiveClient().getExternalNode(entry.getZone().getUid());
			} catch (Throwable t) {
				t.printStackTrace();
				result = null;
			}
		}	
		return result;
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemActivate(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemActivate(DeskItemView view) {
		PeerNodeEntry node = getNodeForView(view);
		if(node != null) {
			Zone zone = server.getAccountManager().getCurrentEntry().getZones().findById(node.getOrder());
			if(zone != null && !zone.isLocked()) {
				//edit the share in the editor
				new ShareEdit(this.server, this.liveApi, this.explorer, this, zone, null);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemContext(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public void deskItemContext(DeskItemView view, MouseEvent e) {
		PeerNodeEntry node = getNodeForView(view);
		if(node != null) {
			SkinPopupMenu popup = 
				server.qnextApp.getUserTree().getMouseHandler().getMenuBuilder().createZonePopup(this, node, true, true);
			if(popup != null) {
				// The window and view are kept for actionPerformed, which runs later, when a menu
				// item is chosen.
				window = SwingUtilities.getWindowAncestor(e.getComponent());
				contextView = view;
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The cast assumes the event comes from the menu built in deskItemContext, which registers
		// this object as its listener.
		InstanceMenuItem menuItem = (InstanceMenuItem) e.getSource();
		// Numeric skin menu IDs: only 3, 11, 30, 31 and 32 are handled, and any other ID is
		// ignored.
		int item = server.skin.skinMenu.getMenuItemID(menuItem);
		Object node = menuItem.getClientProperty("node");
		if(node instanceof PeerNodeEntry) {
			PeerNodeEntry pne = (PeerNodeEntry)node;
			ContactTree ct = server.qnextApp.getUserTree();
			switch(item) {
			case ContactPopupMenus.properties: // properties
				server.showPropertiesDialog(server.getActiveClient(), pne, window);
				break;
			case ContactPopupMenus.zoneOpen: // chat
				ct.openChat(pne);
				break;
			case ContactPopupMenus.removeZone: // delete
				{
					Zone zone = server.getAccountManager().getCurrentEntry().getZones().findById(pne.getOrder());
					if(zone !=null){
						server.getContactOperations().removeContactLater(zone, true, true, true, true);
					}
				}
				break;
			case ContactPopupMenus.renameZone: // rename
				// This is the view stored by the most recent deskItemContext call.
				contextView.startEditing();
				break;
			case ContactPopupMenus.editZone: // edit details
				{
					Zone zone = server.getAccountManager().getCurrentEntry().getZones().findById(pne.getOrder());
					if(zone !=null && !zone.isLocked()){
						new ShareEdit(this.server, this.liveApi, this.explorer, this, zone, null);
					}
				}
				break;
			}
		}
	}
}
