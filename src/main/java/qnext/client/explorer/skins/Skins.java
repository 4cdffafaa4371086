package qnext.client.explorer.skins;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Hashtable;

import qnext.client.explorer.Explorer;
import qnext.client.server.QnextServerCore;
import qnext.services.api.LiveExtensionAPI;

/**
 * Skins is responsible for managing the skins for the Home explorer service.
 *
 */
public class Skins implements IChainItemListener, IDeskItemListener, 
IOptionListener, IPathListener {

	/**
	 * If set to true, when one skin is present
	 * instead of loading the skins navigation to bring
	 * up the subskin selection window directly.
	 */
	private static boolean singleSkinMode = false;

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
	 * Desk group of skin items, built once in the constructor and reused by every setChainID.
	 */
	private DeskItemGroup group;
	
	
	/**
	 * Special group identifier for skins.
	 */
	public static final int GROUP_SKINS			= 2;
	
	/**
	 * Paths hashtable.
	 */
	private Hashtable<Integer, String[]> paths = new Hashtable<Integer, String[]>();
	
	/**
	 * Entries hashtable.
	 */
	private Hashtable<Integer, SkinEntry> entries = new Hashtable<Integer, SkinEntry>();
	
	
	/**
	 * Creates a skins info desk.
	 */
	public Skins(QnextServerCore server, LiveExtensionAPI liveApi, Explorer explorer) {
		this.liveApi = liveApi;
		this.explorer = explorer;
		this.server = server;
		
		this.homeChain	= new ChainString(this, liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.skins"), 
				liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.skins.tooltip"), GROUP_SKINS);
		
		// Entries must be populated before the group size check below, and the path registered
		// before setChainID looks it up.
		populateEntries();
		registerPath();
		refreshOptions();
		  
		// With exactly one valid skin, its subskin view opens directly in place of the skins desk.
		if(singleSkinMode && group.size() == 1) {
			SkinEntry se = entries.get(Integer.valueOf(1));
			new Subskins(server, liveApi, explorer, se.getSkin());
		} else
			setChainID(GROUP_SKINS);
	}

	/**
	 * Populates the entries with all the skin jars in the install skins folder and adds the
	 * skins to the explorer's desk.
	 */
	private void populateEntries() {
		this.group = new DeskItemGroup("Skins", GROUP_SKINS);
		try {
			// The install path is joined with no separator, so it must already end with one.
			// listFiles returns null when the folder is missing or unreadable, and then no skins
			// are listed.
			File[] files = new File(this.server.getInstallPath()+"skins").listFiles();
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					
					// Only regular files ending in ".jar" count. Skipped files still use up a
					// position, so the fifth file listed always gets ID 5.
					if(files[i].isFile() && files[i].getAbsolutePath().endsWith(".jar")){
						String name = files[i].getName();
						// Strips the four characters of ".jar": "Blue.jar" becomes "Blue", which
						// is then compared with the current skin name to mark the active skin.
						name = name.substring(0, name.length()-4);
						boolean active = this.server.getSkinName().equals(name);
						SkinEntry entry = new SkinEntry(files[i], i + 1, this, active);
						if(entry.isValid()) {
							entries.put(Integer.valueOf(i+1), entry);
							this.group.add(entry.getItem());
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refreshes the options of the Explorer sidebar.
	 */
	private void refreshOptions() {
		
		OptionManager options = explorer.getOptions();
		options.clear();

		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.skins.1"));
		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.skins.2"));
		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
		
		// The only clickable option. Its ID GROUP_SKINS is the one setChainID selects.
		options.add(this, GROUP_SKINS, liveApi.skin.getSkin().findStringTableEntry("live.zone.option.skins"));
		options.build();
	}
	
	/**
	 * Registers the paths with the explorer registry.
	 */
	private void registerPath() {
		paths.put(Integer.valueOf(GROUP_SKINS), new String[] {"Home", "Skins"});
		explorer.getRegistry().add(new PathItem(this, GROUP_SKINS, paths.get(Integer.valueOf(GROUP_SKINS))));
	}
	
	/**
	 * Creates the collection for the skin icons.
	 * 
	 * @param cid int
	 */
	public void setChainID(int cid) {
		// Unlike Shares, there is no forced rebuild, and nothing happens while the path is already
		// active. The desk collection is set with no listener.
		if(!explorer.isActivePath(paths.get(Integer.valueOf(cid)))) {
			refreshOptions();
			
			DeskItemCollection collection = new DeskItemCollection("skins");
			collection.add(group);
			explorer.setDeskCollection(null, collection, paths.get(Integer.valueOf(cid)), false);
			
			explorer.getOptions().select(cid);
			
			switch(cid) {
				case GROUP_SKINS: 
					explorer.appendChain(new ChainString[] {homeChain}); 
					explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.skins"));
					break;
			}
		}	
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.sidebar.IOptionListener#optionSelected(com.zalrelix.explorer.sidebar.OptionLabel)
	 */
	public void optionSelected(OptionLabel option) {}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.chain.IChainItemListener#chainItemContext(int, java.awt.event.MouseEvent)
	 */
	public void chainItemContext(int itemID, MouseEvent e) {}
	
	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.chain.IChainItemListener#chainItemSelected(int, java.awt.event.MouseEvent)
	 */
	public void chainItemSelected(int itemID, MouseEvent e) {
		if(e == null || e.getClickCount() == 1) {
			explorer.truncateChain(GROUP_SKINS);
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
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemRename(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemRename(DeskItemView view) {}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemRenamed(com.zalrelix.explorer.DeskItemView, java.lang.String)
	 */
	public void deskItemRenamed(DeskItemView view, String newName) {}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemDelete(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemDelete(DeskItemView view) {}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemActivate(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemActivate(DeskItemView view) {
		// A null event, since keyboard or menu activation carries no mouse event.
		deskItemActivated(view, null);
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemActivated(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public void deskItemActivated(DeskItemView view, MouseEvent e) {
		// The item ID is the file's position plus one, assigned in populateEntries.
		SkinEntry entry = entries.get(Integer.valueOf(view.getItem().getID()));
		new Subskins(this.server, this.liveApi, this.explorer, entry.getSkin());
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemContext(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public void deskItemContext(DeskItemView view, MouseEvent e) {}

	/* (non-Javadoc)
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemTooltip(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public String deskItemTooltip(DeskItemView view, MouseEvent e) {
		return null;
	}
}
