package qnext.client.explorer.shares;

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
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.izones.GamePackage;
import qnext.client.izones.GameLauncher;
import qnext.client.server.QnextServerCore;
import qnext.services.api.LiveExtensionAPI;

/**
 * Lists every instanced service in the "Games" category as one desk group under the Home/Games
 * path, and launches the matching game when an item is activated or picked from its context menu.
 */
public class Games implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, ActionListener, Comparator<GameEntry> {
	// Group Identification.
	public static final int GROUP_GAMES= 2;
	
	private Explorer explorer;
	private LiveExtensionAPI liveApi;
	private QnextServerCore context;
	
	private ChainString homeChain;
	
	private DeskItemGroup gamesGroup;

	/**
	 * Maps a group ID to its path segments; only GROUP_GAMES is registered.
	 */
	private Hashtable<Integer, String[]> pathsById= new Hashtable<Integer, String[]>();
	/**
	 * Keyed by desk item ID so activation, the context menu and menu actions can find their entry.
	 * A missing ID yields null, which launchGame ignores.
	 */
	private Hashtable<Integer, GameEntry> entriesById= new Hashtable<Integer, GameEntry>();
	
	public Games(QnextServerCore context, LiveExtensionAPI liveApi, Explorer explorer) {
		this.liveApi= liveApi;
		this.explorer= explorer;
		this.context= context;
		
		// Initialize home chain item.
		this.homeChain= new ChainString(
				this, 
				liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.game"),
				liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.game.tooltip"), GROUP_GAMES);
		
		// Must run before setChainID, because showPath reads the path from pathsById.
		this.registerPath();
		this.buildOptions();

		// setChainID passes shouldSave as true, so the desk is built even if the path is already
		// active.
		this.setChainID(GROUP_GAMES);
	}

	/**
	 * Orders entries by service name, ignoring case; "Chess" and "chess" compare equal.
	 */
	public int compare(GameEntry o1, GameEntry o2) {
		return (o1.getService().getName().compareToIgnoreCase(o2.getService().getName()));
	}
	
	/**
	 * Replaces gamesGroup on every call, so each showPath works from a fresh group.
	 */
	private void buildGameItems() {
		// Initialize the games group.
		this.gamesGroup= new DeskItemGroup("Games", GROUP_GAMES);

		// Enumerate all live services.
		Object[] services= this.context.getServices().toArray();
		ArrayList<GameEntry> gameArray = new ArrayList<GameEntry>();
		// The number passed to GameEntry is the one-based position among all services, not among
		// games, so game numbers can have gaps.
		for (int i= 0; i < services.length; ++i) {
			PeerService peerService= (PeerService)services[i];

			// Verify the configuration exists.
			PeerConfiguration configuration= (PeerConfiguration)this.context.getConfigurations().findByIdentification(peerService.getConfigurationIdentification());
			// Services with no configuration are skipped.
			if (configuration != null) {
				// Verify the configuration is an instanced service of the 'Games' category.
				if (configuration.isInstancedService()) {
					// Putting the literal first means a null category simply fails to match. The
					// match is case-sensitive.
					if ("Games".equals(configuration.getInstancedCategory())) {
						// Initialize the game entry.
						gameArray.add(new GameEntry(context, peerService, configuration, i + 1, this));
					}
				}
			}
		}
		GameEntry[] gameEntries = new GameEntry[gameArray.size()];
		gameArray.toArray(gameEntries);
		// This sort uses compare above, ordering entries by service name.
		java.util.Arrays.sort(gameEntries, this);
		for (int i = 0; i < gameEntries.length; ++i) {
			gamesGroup.add(gameEntries[i].getItem());
			this.entriesById.put(gameEntries[i].getItem().getID(), gameEntries[i]);
		}
	}
	
	private void buildOptions() {
		// Initialize the game options.
		OptionManager options= this.explorer.getOptions();
		// Clearing first stops the two options from piling up each time showPath rebuilds them.
		options.clear();

		options.add(this.liveApi.skin.getSkin().findStringTableEntry("live.zone.option.game.1"));
		options.add(this.liveApi.skin.getSkin().findStringTableEntry("live.zone.option.game.2"));
		options.build();
	}

	private void registerPath() {
		// Register home path.
		this.pathsById.put(GROUP_GAMES, new String[] {"Home", "Games"});
		this.explorer.getRegistry().add(new PathItem(this, GROUP_GAMES, this.pathsById.get(GROUP_GAMES)));
	}
	
	/**
	 * Rebuilds the options, items and chain only when the path is not already active, unless
	 * shouldSave forces a rebuild.
	 */
	private void showPath(int id, boolean shouldSave) {
		if (!explorer.isActivePath(this.pathsById.get(id)) || shouldSave) {
			this.buildOptions();
			this.buildGameItems();
			DeskItemCollection collection;

			collection= new DeskItemCollection("games");
			collection.add(this.gamesGroup);
			this.explorer.setDeskCollection(null, collection, this.pathsById.get(id), shouldSave);

			this.explorer.getOptions().select(id);
			switch (id) {
			case GROUP_GAMES:
				// The chain and title are set only for GROUP_GAMES. Any other ID leaves them
				// unchanged.
				this.explorer.appendChain(new ChainString[] {this.homeChain});
				this.explorer.setTitle(this.liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.game"));
				break;
			}
		}
	}
	
	/**
	 * Show the path of the given chain identification.
	 * 
	 * @param id chain identification.
	 */
	public void setChainID(int id) {
		this.showPath(id, true);
	}

	/**
	 * Override IOptionListener.optionSelected method.
	 */
	public void optionSelected(OptionLabel label) {
	}

	/**
	 * Construct popup menu for a game entry.
	 * 
	 * @param entry game entry.
	 * @return skin popup menu instance.
	 */
	public SkinPopupMenu constructMenu(GameEntry entry) {
		SkinPopupMenu menu= new SkinPopupMenu();
		this.context.skin.skinMenu.initializePopup(menu);
		// The desk item ID is attached to the menu item so actionPerformed can map the click back
		// to its entry.
		this.context.skin.skinMenu.constructMenuItem("Menu.Game.Open", "???", this, menu, entry.getItem().getID());
		return (menu);
	}
	
	/**
	 * Override IChainItemListener chainItemContext method.
	 * 
	 * @param id chain item identification.
	 * @param e mouse event.
	 */
	public void chainItemContext(int id, MouseEvent e) {
	}

	/**
	 * Override IChainItemListener chainItemSelected method.
	 * 
	 * @param id selected chain item identification.
	 * @param e mouse event.
	 */
	public void chainItemSelected(int id, MouseEvent e) {
		// A null event means the selection came from code. Otherwise only single clicks act, and
		// double clicks are ignored.
		if (e == null || e.getClickCount() == 1) {
			// Truncate to the selected path.
			this.explorer.truncateChain(GROUP_GAMES);

			// Show the selected path.
			this.explorer.getRegistry().set(this.pathsById.get(id));
		}
	}
	
	/**
	 * Override IDeskItemListener.deskItemKeyPressed method.
	 * 
	 * @param item desk item.
	 * @param e keyboard event.
	 */
	public void deskItemKeyPressed(DeskItemView item, KeyEvent e) {
	}
	
	/**
	 * Override IDeskItemListener.deskItemKeyReleased method.
	 * 
	 * @param item desk item.
	 * @param e keyboard event.
	 */
	public void deskItemKeyReleased(DeskItemView item, KeyEvent e) {
	}
	
	/**
	 * Override IDeskItemListener.deskItemKeyTyped method.
	 * 
	 * @param item desk item.
	 * @param e keyboard event.
	 */
	public void deskItemKeyTyped(DeskItemView item, KeyEvent e) {
	}
		
	/**
	 * Override IDeskItemListener.deskItemRename method.
	 * 
	 * @param item desk item.
	 */
	public void deskItemRename(DeskItemView item) {
	}
	
	/**
	 * Override IDeskItemListener.deskItemRenamed method.
	 * 
	 * @param item desk item.
	 * @param name item name.
	 */
	public void deskItemRenamed(DeskItemView item, String name) {
	}

	/**
	 * Override IDeskItemListener.deskItemDelete method.
	 * 
	 * @param item desk item.
	 */
	public void deskItemDelete(DeskItemView item) {
	}

	/**
	 * Override IDeskItemListener.deskItemActivated method.
	 * 
	 * @param item desk item.
	 * @param e mouse event.
	 */
	public void deskItemActivated(DeskItemView item, MouseEvent e) {
		this.deskItemActivate(item);
	}

	private void launchGame(GameEntry entry) {
		if (entry != null) {
			// The active UID is passed for both user arguments.
			GamePackage gp = new GamePackage(entry.getService().getWizardIcon(), entry.getService().getName(), entry.getService().getIdentification(),this.context.getActiveUid(), this.context.getActiveUid());
			new GameLauncher(this.context, this.context.getMainFrame(), gp);
		}
	}
	
	/**
	 * Launch the game of the activated desk item.
	 * 
	 * @param item desk item.
	 */
	public void deskItemActivate(DeskItemView item) {
		this.launchGame(this.entriesById.get(item.getItem().getID()));
	}
	
	/**
	 * Override IDeskItemListener deskItemContext method.
	 * 
	 * @param item desk item.
	 * @param e mouse event.
	 */
	public void deskItemContext(DeskItemView item, MouseEvent e) {
		GameEntry entry = this.entriesById.get(item.getItem().getID());
		if (entry != null) {
			SkinPopupMenu menu = this.constructMenu(entry);
			if (menu != null) {
				menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public String deskItemTooltip(DeskItemView item, MouseEvent e) {
		return null;
	}

	public void actionPerformed(ActionEvent e) {
		// The cast assumes every action source is an InstanceMenuItem, as built in constructMenu.
		InstanceMenuItem menuItem = (InstanceMenuItem)e.getSource();
		int deskId = this.context.skin.skinMenu.getMenuItemID(menuItem);
		// The menu item ID is the desk item ID set in constructMenu.
		this.launchGame(this.entriesById.get(deskId));
	}
}
