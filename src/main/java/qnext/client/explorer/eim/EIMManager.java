/*
 * Drives the IM account picker shown in the EIM frame. It fills the explorer sidebar with
 * add-account options, lists the current Instant Message accounts as desk items, and passes add,
 * edit and remove requests to the "Instant Message" peer node API. The constructor initializes the
 * explorer, registers the single home path and calls setChainID, which rebuilds options and
 * entries; each add or remove calls setChainID again so the view follows the API's new account
 * list. Context menu items carry their desk item view so actionPerformed can send Properties to
 * edit and Remove to delete.
 */
package qnext.client.explorer.eim;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemGroup;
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
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.server.QnextServerCore;
import qnext.services.peernode.ClientSubscriber;

/**
 * Instant Message Manager
 */  
public class EIMManager implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, ActionListener{

	////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////////	
	
    private static final String DESKITEM_KEY = "DESKITEM";
	/**
	 * The only chain ID in use; it keys the home path in pathsById and is what ChainItem.HOME
	 * selections are mapped to.
	 */
	private static final int HOME_CHAIN_ID = 1;
	
	/**
	 * Menu item codes given to constructMenuItem and read back in actionPerformed through
	 * getMenuItemID.
	 */
	private static final int MENU_PROPERTIES_ID = 101;
	private static final int MENU_REMOVE_ID = 102;
	
	/**
	 * Sidebar option IDs matched in optionSelected; the nine protocol IDs each become an
	 * addAccount call with a protocol code, and OPTION_CONTINUE hides the explorer window.
	 */
	public static final int OPTION_MSN = 2;
	public static final int OPTION_ICQ = 3;
	public static final int OPTION_AIM = 4;
	public static final int OPTION_YAHOO = 5;
	public static final int OPTION_GOOGLE = 6;
	public static final int OPTION_ICHAT = 7;
	public static final int OPTION_JABBER = 8;
	public static final int OPTION_FACEBOOK = 9;
	public static final int OPTION_MYSPACE = 10;
	public static final int OPTION_CONTINUE = 11;
	
    ////////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////////
	
	private Explorer explorer;
	/**
	 * Replaced on each loadEntries call, so it holds only the accounts from the latest query.
	 */
	private DeskItemGroup imGroup;
	/**
	 * Maps a chain ID to its explorer path segments; it holds one entry, HOME_CHAIN_ID to
	 * {"Messengers"}.
	 */
	private Hashtable<Integer,String[]> pathsById = new Hashtable<Integer,String[]>();
    private QnextServerCore app;
    private EIMFrame frame;
	
	/**
	 * Connects the explorer with the IM account list
	 * @param explorer
	 */ 
	public EIMManager(QnextServerCore app, EIMFrame frame, Explorer explorer) {
		// These fields must be set before the calls below, because registerPaths and setChainID
		// read explorer, app and frame.
		this.explorer = explorer;
		this.app = app;
		this.frame = frame;
		// generate initial components; -2 is the home chain item ID
		ChainString chainHome = new ChainString(this, 
                app.skin.findStringTableEntry("addeim.home"),
                app.skin.findStringTableEntry("addeim.home.tooltip"),
				ChainItem.HOME);
		// frame.getContentPanel() is non-null here because EIMFrame.buildWindow assigns the
		// content panel before constructing this manager.
		explorer.initialize(frame.getContentPanel(), chainHome,app.skin.findStringTableEntry("addeim.header"));
		// setup chain selections
		registerPaths();
		// Builds the first view; entriesById is already usable here because field initializers run
		// before the constructor body, even though it is declared further down.
		setChainID(HOME_CHAIN_ID);			
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Queries
	////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Registers the explorer paths
	 */ 
	private void registerPaths() {
		pathsById.put(HOME_CHAIN_ID, new String[]{"Messengers"});
		// Registers the same array stored in pathsById, so later lookups in chainItemSelected and
		// setChainID match this registry entry.
		explorer.getRegistry().add(new PathItem(this, HOME_CHAIN_ID, pathsById.get(HOME_CHAIN_ID)));
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Controls
	////////////////////////////////////////////////////////////////////////////////	

	/**
	 * Initializes options
	 */
	public void initializeOptions() {
		OptionManager options = explorer.getOptions();
		// Clearing first lets setChainID call this again and again without duplicating options.
		options.clear();
        // These rows are added without a listener or ID, so optionSelected never receives them.
        options.add(app.skin.findStringTableEntry("addeim.help.1"));
		options.add(app.skin.findStringTableEntry("live.zone.option.empty"));
		options.add(this, OPTION_MSN, app.skin.findStringTableEntry("addeim.msn"), Skin.findImage("Menu.Container.Add.IM.MSN"));
		options.add(this, OPTION_ICQ, app.skin.findStringTableEntry("addeim.icq"), Skin.findImage("Menu.Container.Add.IM.ICQ"));
		options.add(this, OPTION_AIM, app.skin.findStringTableEntry("addeim.aim"), Skin.findImage("Menu.Container.Add.IM.AIM"));
        options.add(this, OPTION_YAHOO, app.skin.findStringTableEntry("addeim.yahoo"), Skin.findImage("Menu.Container.Add.IM.Yahoo"));
        options.add(this, OPTION_GOOGLE, app.skin.findStringTableEntry("addeim.google"), Skin.findImage("Menu.Container.Add.IM.Google"));
        options.add(this, OPTION_ICHAT, app.skin.findStringTableEntry("addeim.ichat"), Skin.findImage("Menu.Container.Add.IM.IChat"));        
        options.add(this, OPTION_JABBER, app.skin.findStringTableEntry("addeim.jabber"), Skin.findImage("Menu.Container.Add.IM.Jabber"));        
        options.add(this, OPTION_FACEBOOK, app.skin.findStringTableEntry("addeim.facebook"), Skin.findImage("Menu.Container.Add.IM.Facebook"));        
        options.add(this, OPTION_MYSPACE, app.skin.findStringTableEntry("addeim.myspace"), Skin.findImage("Menu.Container.Add.IM.Myspace"));        
		options.add(app.skin.findStringTableEntry("live.zone.option.empty"));
		options.add(this, OPTION_CONTINUE, app.skin.findStringTableEntry("addeim.continue"), Skin.findImage("Protocol.Account.Active"));		
		options.build();
	}
		
	private void loadEntries() {		
		// A fresh group each time; desk item IDs are the account's position plus one, so the first
		// account gets 1 and the third gets 3.
		imGroup = new DeskItemGroup("IM",1);
		// The "queryAccount" request returns the current accounts as a ClientSubscriber array, and
		// its order decides the desk item IDs.
		ClientSubscriber[] accounts = (ClientSubscriber[])PeerNodeAPI.accessPeerNodeAPI(app,"Instant Message").perform(new Object[]{"queryAccount"});
		EIMEntry[] entries = new EIMEntry[accounts.length];
		for (int i=0; i<accounts.length; i++) {
			entries[i] = new EIMEntry(app,accounts[i],i+1,this);
		}
		// Each entry is keyed by its desk item's ID so callbacks that only receive a DeskItemView
		// can find the account; a reload overwrites keys 1 to n with the new entries.
		for (int i=0; i<entries.length; i++) {
			entriesById.put(entries[i].getDeskItem().getID(),entries[i]);
			imGroup.add(entries[i].getDeskItem());
		}
	}
    /**
     * Declared after loadEntries but initialized during construction, before the constructor calls
     * setChainID.
     */
    private Hashtable<Integer,EIMEntry> entriesById = new Hashtable<Integer,EIMEntry>();

	////////////////////////////////////////////////////////////////////////////////
	// Selections
	////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Sets the explorer chain ID
	 * @param chainID
	 */
	public void setChainID(int chainID) {
		// Options and entries are rebuilt on every call, so this also serves as the refresh after
		// an account is added or removed.
		initializeOptions();
		loadEntries();
		DeskItemCollection collection = new DeskItemCollection("IM");
		collection.add(imGroup);
		// pathsById.get yields null for any chain ID other than HOME_CHAIN_ID, since only that one
		// is registered.
		explorer.setDeskCollection(null, collection, pathsById.get(chainID), true);
		// Only the home chain sets a title; other IDs keep the current one.
		switch(chainID) {
		case HOME_CHAIN_ID:
			explorer.setTitle(app.skin.findStringTableEntry("addeim.header"));
			break;
		}
		// Lays out the frame's content again after the desk collection and options have changed.
		frame.getSkinFrame().getSkinContentPane().resizeComponents();
	}	
	
	////////////////////////////////////////////////////////////////////////////////
	// Actions
	////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds a new IM account
     */
    private void addAccount(String pc) {
        // The argument order follows the peer node API: action name, parent frame, protocol code,
        // then a false flag.
        Object[] action = new Object[]{"addAccount",frame.getSkinFrame(),pc,false};
		PeerNodeAPI peerNodePI = PeerNodeAPI.accessPeerNodeAPI(app,"Instant Message");
		peerNodePI.perform(action);
		// Reloads so that a newly added account appears as a desk item.
		setChainID(HOME_CHAIN_ID);
    }
    
	/**
	 * Handles a selected option
	 * @param option
	 */
    public void optionSelected(OptionLabel option) {
        // Each protocol option maps to the lowercase code passed to addAccount; for example
        // OPTION_YAHOO (5) sends "yahoo". IDs without a case do nothing.
        switch(option.getID()) {
        case OPTION_MSN :
            addAccount("msn");
            break;
        case OPTION_ICQ :
            addAccount("icq");
            break;
        case OPTION_AIM :
            addAccount("aim");
            break;
        case OPTION_YAHOO :
            addAccount("yahoo");
            break;
        case OPTION_GOOGLE :
            addAccount("google");
            break;
        case OPTION_ICHAT :
            addAccount("ichat");
            break;
        case OPTION_JABBER :
            addAccount("jabber");
            break;
        case OPTION_FACEBOOK :
            addAccount("facebook");
            break;
        case OPTION_MYSPACE :
            addAccount("myspace");
            break;
        case OPTION_CONTINUE :
            // Hides the explorer window instead of adding an account.
            explorer.getWindow().setVisible(false);
            break;
        }   
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Callbacks
	////////////////////////////////////////////////////////////////////////////////		

	
	/**
	 * Chain item context menu (no action)
	 * @param chainID
	 * @param e
	 */
	public void chainItemContext(int chainID, MouseEvent e) {
	}
	
	/**
	 * Update the chain ID
	 * @param chainID
	 */
	public void chainItemSelected(int chainID, MouseEvent e) {
		// Acts on a single click or on a call with no event; double and later clicks are ignored.
		if (e == null || e.getClickCount() == 1) {
            // ChainItem.HOME, the home chain item's own ID, is turned into HOME_CHAIN_ID before
            // its path is looked up.
            explorer.getRegistry().set(pathsById.get(chainID == ChainItem.HOME ? HOME_CHAIN_ID : chainID));
		}
	}

	/**
	 * The key, rename and tooltip callbacks are left empty, so those desk item events have no
	 * effect in this picker.
	 */
	public void deskItemKeyPressed(DeskItemView view, KeyEvent e) {
	}
	
	public void deskItemKeyReleased(DeskItemView view, KeyEvent e) {
	}
	
	public void deskItemKeyTyped(DeskItemView view, KeyEvent e) {
	}
	
	public void deskItemRename(DeskItemView deskItemView) {		
	}
	
	public void deskItemRenamed(DeskItemView deskItemView, String newName) {		
	}

    
    /**
     * A null account is ignored; after removal the view reloads so the removed account disappears.
     */
    private void removeAccount(ClientSubscriber account) {
        if(account != null) {
            PeerNodeAPI peerNodePI = PeerNodeAPI.accessPeerNodeAPI(app,"Instant Message");
            peerNodePI.perform(new Object[]{"removeAccount",account});
            setChainID(HOME_CHAIN_ID);
        }
    }

	public void deskItemDelete(DeskItemView deskItemView) {
		// Looks the entry up by the desk item's ID; an item that loadEntries did not create gives
		// null and is skipped.
		EIMEntry entry = entriesById.get(deskItemView.getItem().getID());
		if (entry != null) {
			removeAccount(entry.getAccount());
		}
	}
    
    /**
     * Unlike add and remove, editing does not reload the view, so a changed display name shows
     * only after the next setChainID.
     */
    private void editAccount(ClientSubscriber account) {
        if(account != null) {
            PeerNodeAPI.accessPeerNodeAPI(app,"Instant Message").perform(
					new Object[]{"editAccount", frame.getSkinFrame(), account,false});
        }
    }
    
	/**
	 * Activates the desk item
	 */
	public void deskItemActivate(DeskItemView deskitemview) {
		// Shared by double-click activation and the Properties menu item.
		EIMEntry entry = entriesById.get(deskitemview.getItem().getID());
		if (entry != null) {
			editAccount(entry.getAccount());
		}
	}
		
	public void deskItemActivated(DeskItemView deskitemview, MouseEvent mouseevent)
	{
    	deskItemActivate(deskitemview);
	    return;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Context menus
	////////////////////////////////////////////////////////////////////////////////			
	
    /**
     * Generates a menu item
     * @param item
     * @param code
     */
	private InstanceMenuItem createMenuItem(SkinPopupMenu menu, String item, int code, DeskItemView view) {
	    // Stores the view on the menu item so actionPerformed can tell which desk item the menu
	    // was opened for.
	    InstanceMenuItem menuItem = app.skin.skinMenu.constructMenuItem(item,"???",this,menu,code);
        menuItem.putClientProperty(DESKITEM_KEY, view);
        return menuItem;
	}

	/**
	 * Generates the popup menu for the context
	 * @param view
	 */
	private SkinPopupMenu buildContextMenu(DeskItemView view) {
		// The menu lists Remove first, then a separator, then Properties.
		SkinPopupMenu menu = new SkinPopupMenu();
		app.skin.skinMenu.initializePopup(menu);
		menu.add(createMenuItem(menu,"Menu.Container.EIM.Remove",MENU_REMOVE_ID,view));
		app.skin.skinMenu.addSeparator(menu);
		menu.add(createMenuItem(menu,"Menu.Container.EIM.Properties",MENU_PROPERTIES_ID,view));
		return menu;
	}
    
    /**
     * Executed when a user brings up a context menu 
     * @param view
     * @param e
     */
    public void deskItemContext(DeskItemView view, MouseEvent e) {
    	try {
    		SkinPopupMenu menu = buildContextMenu(view);
    		// The menu is shown only while the clicked component is visible, at the mouse position
    		// relative to that component.
    		if(menu != null && e.getComponent().isVisible()) {
    			MenuHost menuhost = new MenuHost((JComponent)e.getComponent(),menu);
    			menu.show(e.getComponent(),e.getX(),e.getY());
    		}
    	} catch(Exception exception) {
    		// Any failure building or showing the menu is printed, and the click is otherwise
    		// ignored.
    		exception.printStackTrace();
    	}
        return;
    }


	public String deskItemTooltip(DeskItemView deskitemview, MouseEvent mouseevent)
	{
	    return null;
	}	
		
	////////////////////////////////////////////////////////////////////////////////
	// Context actions
	////////////////////////////////////////////////////////////////////////////////	
		
	/**
	 * Performs the selected context menu action
	 */
	public void actionPerformed(ActionEvent actionevent)
	{
        // The ID is the code given to constructMenuItem and the view is the one stored under
        // DESKITEM_KEY; unknown IDs fall through the switch without action.
        int i = app.skin.skinMenu.getMenuItemID((InstanceMenuItem)actionevent.getSource());
        DeskItemView deskitemview = (DeskItemView)((InstanceMenuItem)actionevent.getSource()).getClientProperty(DESKITEM_KEY);
        switch(i)
		{
		case MENU_PROPERTIES_ID:
            deskItemActivate(deskitemview);
			break;

		case MENU_REMOVE_ID:
			deskItemDelete(deskitemview);
			break;
		}
	    return;
	}
}
