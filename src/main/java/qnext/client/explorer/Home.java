/*
 * Runs the Home zone. The constructor builds the item and group sets and the chain terms,
 * initializes the Explorer, registers one path per group, shows the All group and fills the
 * sidebar options. Option clicks and hiding the zone window go through setChainID, which shows one
 * group, reselects its option and sets the chain and title. Chain clicks instead hand a path to
 * the explorer's registry. Activating a desk item opens the screen or action for that item's ID.
 * The most recently constructed Home is kept in a static field.
 */
package qnext.client.explorer;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import qnext.client.explorer.help.Help;
import qnext.client.explorer.settings.Settings;
import qnext.client.explorer.shares.Browse;
import qnext.client.explorer.shares.Games;
import qnext.client.explorer.shares.Shares;
import qnext.client.explorer.skins.Skins;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPHelpDesk;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Zone;
import qnext.services.api.LiveExtensionAPI;

public class Home
	implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener
{
	private Explorer explorer;
	
	private LiveExtensionAPI api;
	
	private DesktopGroups groups;

	private ChainString applicationChain;
	
	private ChainString sharingChain;
	
	private ChainString settingsChain;

	/**
	 * Maps a group ID to its path. It is filled by registerPaths, and setChainID and
	 * chainItemSelected read it. An unknown ID yields null.
	 */
	private Hashtable<Integer, String[]> chainPaths = new Hashtable<>();

	private QnextServerCore server;
	
	/**
	 * Null until a Home finishes its constructor. Each new Home replaces it.
	 */
	private static Home instance;

	public Home(LiveExtensionAPI api, LiveDesktop desktop, Explorer explorer)
	{
		this.api = api;
		this.explorer = explorer;
		// getServer requires the "Access Server" permission, so constructing Home requires it too.
		this.server = explorer.getServer();

		DesktopItems items = new DesktopItems(api.skin.getSkin(), this);
		groups = new DesktopGroups(api.skin.getSkin(), items);
		// -2 identifies the root chain item
		ChainString root = new ChainString(this, api.skin.getSkin().findStringTableEntry("live.zone.chain.home"), api.skin.getSkin().findStringTableEntry("live.zone.chain.home.tooltip"), ChainItem.HOME);
		// Each chain term is tagged with its group ID, the same IDs that chainItemSelected maps to
		// paths.
		sharingChain = new ChainString(this, api.skin.getSkin().findStringTableEntry("live.zone.chain.home.sharing"), api.skin.getSkin().findStringTableEntry("live.zone.chain.home.sharing.tooltip"), DesktopGroups.GROUP_SHARING);
		applicationChain = new ChainString(this, api.skin.getSkin().findStringTableEntry("live.zone.chain.home.application"), api.skin.getSkin().findStringTableEntry("live.zone.chain.home.application.tooltip"), DesktopGroups.GROUP_APPLICATIONS);
		settingsChain = new ChainString(this, api.skin.getSkin().findStringTableEntry("live.zone.chain.home.settings-help"), api.skin.getSkin().findStringTableEntry("live.zone.chain.home.settings-help.tooltip"), DesktopGroups.GROUP_SETTINGS);
		
		// This must come before registerPaths and initializeOptions, because getRegistry and
		// getOptions only work once the explorer is initialized.
		explorer.initialize(desktop.getZonePanel(), root, api.skin.getSkin().findStringTableEntry("live.zone.title.home"));

		registerPaths();
		
		// setChainID returns early when the All path is already active. The two calls after it
		// make sure the options are filled and All is selected anyway.
		setChainID(DesktopGroups.GROUP_ALL);
		initializeOptions();
		explorer.getOptions().select(DesktopGroups.GROUP_ALL);

		instance = this;
		// Hiding the zone window resets the view to the All group, so the window reopens on Home.
		server.getZoneWindow().addComponentListener(new ComponentAdapter()
			{
			public void componentHidden(ComponentEvent event)
				{
				setChainID(DesktopGroups.GROUP_ALL);
				}
			});
	}

	public static Home getInstance()
	{
		return(instance);
	}

	/**
	 * Paths must be stored before setChainID runs, because it looks them up by ID. Each path is
	 * registered with this object and its group ID.
	 */
	private void registerPaths()
	{
		chainPaths.put(DesktopGroups.GROUP_ALL, new String[] {"Home"});
		chainPaths.put(DesktopGroups.GROUP_SHARING, new String[] {"Home", "Sharing"});
		chainPaths.put(DesktopGroups.GROUP_APPLICATIONS, new String[] {"Home", "Applications"});
		chainPaths.put(DesktopGroups.GROUP_SETTINGS, new String[] {"Home", "Settings and Help"});

		explorer.getRegistry().add(new PathItem(this, DesktopGroups.GROUP_ALL, chainPaths.get(DesktopGroups.GROUP_ALL)));
		explorer.getRegistry().add(new PathItem(this, DesktopGroups.GROUP_SHARING, chainPaths.get(DesktopGroups.GROUP_SHARING)));
		explorer.getRegistry().add(new PathItem(this, DesktopGroups.GROUP_APPLICATIONS, chainPaths.get(DesktopGroups.GROUP_APPLICATIONS)));
		explorer.getRegistry().add(new PathItem(this, DesktopGroups.GROUP_SETTINGS, chainPaths.get(DesktopGroups.GROUP_SETTINGS)));
	}

	/**
	 * initialize options in the options tree
	 */
	public void initializeOptions()
	{
		// The list is cleared first so repeated calls do not duplicate entries. Three labels are
		// added without an ID or listener, then four entries tied to group IDs and to this
		// listener, and then the list is built.
		OptionManager options = explorer.getOptions();
		options.clear();
		options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.home.1"));
		options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.home.2"));
		options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.empty"));

		options.add(this, DesktopGroups.GROUP_ALL, api.skin.getSkin().findStringTableEntry("live.zone.option.all"));
		options.add(this, DesktopGroups.GROUP_SHARING, api.skin.getSkin().findStringTableEntry("live.zone.option.sharing"));
		options.add(this, DesktopGroups.GROUP_APPLICATIONS, api.skin.getSkin().findStringTableEntry("live.zone.option.applications"));
		options.add(this, DesktopGroups.GROUP_SETTINGS, api.skin.getSkin().findStringTableEntry("live.zone.option.settings"));
		options.build();
	}

	/**
	 * shows the group with the given id on the desk
	 */
	public void setChainID(int ID)
	{
		// Selecting the group already shown does nothing. For example, clicking "Sharing" twice
		// leaves the view, options and chain untouched.
		if (explorer.isActivePath(chainPaths.get(ID))) return;

		initializeOptions();

		// The collection holds exactly one group. An ID unknown to DesktopGroups would add null.
		DeskItemCollection collection = new DeskItemCollection("home");
		collection.add(groups.IDToItem(ID));
		// A null listener is passed, so any earlier listener is told collectionRemoved and none is
		// kept. With force false and the path check already passed, this call replaces the
		// content.
		explorer.setDeskCollection(null, collection, chainPaths.get(ID), false);
		explorer.getOptions().select(ID);
		
		// All shows an empty chain, leaving only the root term. Each other group shows its single
		// term. An ID not listed here leaves the chain and title unchanged.
		switch (ID)
		{
		case DesktopGroups.GROUP_ALL:
			explorer.setChain(new ChainString[0]);
			explorer.setTitle(api.skin.getSkin().findStringTableEntry("live.zone.title.home"));
			break;
		case DesktopGroups.GROUP_SHARING:
			explorer.setChain(new ChainString[] {sharingChain});
			explorer.setTitle(api.skin.getSkin().findStringTableEntry("live.zone.title.home.sharing"));
			break;
		case DesktopGroups.GROUP_APPLICATIONS:
			explorer.setChain(new ChainString[] {applicationChain});
			explorer.setTitle(api.skin.getSkin().findStringTableEntry("live.zone.title.home.application"));
			break;
		case DesktopGroups.GROUP_SETTINGS:
			explorer.setChain(new ChainString[] {settingsChain});
			explorer.setTitle(api.skin.getSkin().findStringTableEntry("live.zone.title.home.settings-help"));
			break;
		}
	}

	/**
	 * option selected so change content to reflect this
	 *
	 * @param label
	 */
	public void optionSelected(OptionLabel label)
	{
		setChainID(label.getID());
	}

	public void chainItemContext(int ID, MouseEvent event)
	{
	}

	/**
	 * the root chain item shows all items
	 */
	public void chainItemSelected(int ID, MouseEvent event)
	{
		// A null event, as passed by displayShares and editShare, counts as a single click. Double
		// clicks are ignored. The root term (ChainItem.HOME) maps to the All path.
		if ((event == null) || (event.getClickCount() == 1))
		{
			// the user has selected something - switch to its path
			explorer.getRegistry().set(chainPaths.get(((ID != ChainItem.HOME) ? ID : DesktopGroups.GROUP_ALL)));
		}
	}

	/**
	 * Looks up the node menu by name and does nothing if none is found. The action string is
	 * passed with action code 0.
	 */
	private void performNodeAction(String name, String action)
	{
		PeerNodeMenu menu = server.findNodeMenuByName(name);
		if (menu != null)  menu.actionPerformed(0, action);
	}
	
	public void deskItemKeyPressed(DeskItemView view, KeyEvent event)
	{
	}

	public void deskItemKeyReleased(DeskItemView view, KeyEvent event)
	{
	}

	public void deskItemKeyTyped(DeskItemView view, KeyEvent event)
	{
	}

	public void deskItemDelete(DeskItemView view)
	{
	}

	public void deskItemRenamed(DeskItemView view, String name)
	{
	}

	public void deskItemRename(DeskItemView view)
	{
	}
	
	/**
	 * constructs the component to display to the user to allow them
	 * to share data
	 */
	public void displayShares()
	{
		// Switches the registry to the Home path first, then builds the Shares screen, then
		// resizes the window's content.
		chainItemSelected(DesktopGroups.GROUP_ALL, null);
		new Shares(server, api, explorer);
		server.getZoneWindow().getSkinContentPane().resizeComponents();
	}

	/**
	 * constructs the component to display to the user to allow them
	 * to edit a share
	 */
	public void editShare(Zone zone)
	{
		// Same sequence as displayShares. The zone is handed to the Shares screen only after the
		// resize.
		chainItemSelected(DesktopGroups.GROUP_ALL, null);
		Shares shares = new Shares(server, api, explorer);
		server.getZoneWindow().getSkinContentPane().resizeComponents();
		shares.editShare(zone);
	}
	
	/**
	 * handle an item being selected
	 */
	public void deskItemActivate(DeskItemView view)
	{
		// Delegates with a null event. deskItemActivated never reads the event.
		deskItemActivated(view, null);
	}
	
	/**
	 * handle an item being selected
	 */
	public void deskItemActivated(DeskItemView view, MouseEvent event)
	{
		// Dispatches on the item's ID. Video and audio both go to the "Video Conference" node
		// menu, with different action strings. The IRC item and any unknown ID reach the empty
		// default branch.
		switch (view.getItem().getID())
		{
			case DesktopItems.ITEM_SHARED:
				new Shares(server, api, explorer);
				break;
			case DesktopItems.ITEM_BROWSE:
				new Browse(server, api, explorer);
				break;
			case DesktopItems.ITEM_SEARCH:
				server.searchHandler.show();
				break;
			case DesktopItems.ITEM_VIDEO_CONFERENCE:
				performNodeAction("Video Conference", "show.video");
				break;
			case DesktopItems.ITEM_AUDIO_CONFERENCE:
				performNodeAction("Video Conference", "show.audio");
				break;
			case DesktopItems.ITEM_GAMES:
				new Games(server, api, explorer);
				break;
			case DesktopItems.ITEM_MYPC:
				// if the help desk is it's own application then show it's properties
				HTTPHelpDesk nativeServer = server.getHelpDesk();
				// Properties are shown only when the help desk is an HTTPApplication. Otherwise
				// MyPC does nothing.
				if (nativeServer instanceof HTTPApplication)  ((HTTPApplication)nativeServer).showProperties();
				break;
			case DesktopItems.ITEM_SETTINGS:
				new Settings(server, api, explorer);
				break;
			case DesktopItems.ITEM_HELP:
				new Help(server, api, explorer);
				break;
			case DesktopItems.ITEM_SKINS:
                new Skins(server, api, explorer);
				break;
			default:
		}
	}
	
	public void deskItemContext(DeskItemView view, MouseEvent event)
	{
	}
	
	/**
	 * items have no tool tip text
	 */
	public String deskItemTooltip(DeskItemView view, MouseEvent event)
	{
		return null;
	}

}
