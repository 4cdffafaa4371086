/*
 * Builds the Settings zone of the explorer, made of seven desk items, a sidebar option list, a
 * registered navigation path and a home chain entry, and routes each opened item to an editor. The
 * constructor fills items and paths before calling setChainID, which reads both. GROUP_SETTINGS
 * and ID_ACCOUNT share the value 2, so the group id is also the key of the only registered path
 * and the id of the selectable sidebar option. Contact, account and general options go to the
 * application's editors, while audio, video, instant message and file items send a properties
 * action to a peer node found by name.
 */
package qnext.client.explorer.settings;

import com.zalrelix.explorer.DeskItem;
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
import com.zalrelix.skin.Skin;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServerCore;
import qnext.services.api.LiveExtensionAPI;

public class Settings implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener 
{
    /**
     * Equal to ID_ACCOUNT, which is why setChainID(GROUP_SETTINGS) finds the path stored under
     * ID_ACCOUNT and enters its switch case.
     */
    public static final int GROUP_SETTINGS      = 2;
    public static final int ID_CONTACT          = 1;
    public static final int ID_ACCOUNT          = 2;
    public static final int ID_OPTIONS          = 3;
    public static final int ID_AUDIO            = 4;
    public static final int ID_VIDEO            = 5;
    public static final int ID_IM               = 6;
    public static final int ID_FILE             = 7;


    private Explorer explorer;
    
    private LiveExtensionAPI liveExtension;

    private QnextServerCore server;
    
    /**
     * Built in the constructor with this object and GROUP_SETTINGS, then appended to the explorer
     * chain by setChainID.
     */
    private ChainString homeChain;
    
    /**
     * Filled once by createItems; setChainID wraps it in a new collection every time the desk is
     * shown.
     */
    private DeskItemGroup items;
    
    /**
     * Holds only key ID_ACCOUNT after registerPath, so any other key returns null.
     */
    private Hashtable<Integer,String[]> paths = new Hashtable<Integer,String[]>();


    public Settings(QnextServerCore server, LiveExtensionAPI liveExtension, Explorer explorer) 
	{
		this.liveExtension = liveExtension;
		this.explorer = explorer;
        this.server = server;

		homeChain = new ChainString(this, liveExtension.skin.getSkin().findStringTableEntry("live.zone.chain.home.settings"), liveExtension.skin.getSkin().findStringTableEntry("live.zone.chain.home.settings.tooltip"), GROUP_SETTINGS);

        createItems();
        registerPath();
		buildOptions();		
		// Since GROUP_SETTINGS is 2, this shows the desk under the Home, Settings path registered
		// just above.
		setChainID(GROUP_SETTINGS);
	}
    
    
    /**
     * Seven items are added, each with an image, tag text, tooltip and open-menu text, and all
     * with this object as listener so activation reaches deskItemActivated.
     */
    private void createItems() 
    {
        items = new DeskItemGroup("Settings", GROUP_SETTINGS);
        items.add(new DeskItem(ID_CONTACT, Skin.findImage("Image.Explorer.Home.Contacts"), server.skin.findStringTableEntry("live.zone.item.settings.contacts.tag"), this, server.skin.findStringTableEntry("live.zone.item.settings.contacts.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_ACCOUNT, Skin.findImage("Image.Explorer.Home.Account"), server.skin.findStringTableEntry("live.zone.item.settings.account.tag"), this, server.skin.findStringTableEntry("live.zone.item.settings.account.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_OPTIONS, Skin.findImage("Image.Explorer.Home.Settings"), server.skin.findStringTableEntry("live.zone.item.settings.options.tag"), this, server.skin.findStringTableEntry("live.zone.item.settings.options.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_AUDIO, Skin.findImage("Image.Explorer.Home.Audio"), server.skin.findStringTableEntry("live.zone.item.settings.audio.tag"), this, server.skin.findStringTableEntry("live.zone.item.settings.audio.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_VIDEO, Skin.findImage("Image.Explorer.Home.Video"), server.skin.findStringTableEntry("live.zone.item.settings.video.tag"), this, server.skin.findStringTableEntry("live.zone.item.settings.video.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_IM, Skin.findImage("Image.Explorer.Home.IM"), server.skin.findStringTableEntry("live.zone.item.settings.im.tag"), this, server.skin.findStringTableEntry("live.zone.item.settings.im.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_FILE, Skin.findImage("Image.Explorer.Share.Files"), server.skin.findStringTableEntry("live.zone.item.settings.file.tag"), this, server.skin.findStringTableEntry("live.zone.item.settings.file.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    }


	private void buildOptions() 
	{
		OptionManager options = explorer.getOptions();
		
		// Clearing first leaves only the Settings entries once build runs, whatever zone filled
		// the sidebar earlier.
		options.clear();
		options.add(liveExtension.skin.getSkin().findStringTableEntry("live.zone.option.settings.1"));
		options.add(liveExtension.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
		// Only this entry has a listener and an id, ID_ACCOUNT, which setChainID selects; the two
		// earlier lines are added with text alone.
		options.add(this, ID_ACCOUNT, liveExtension.skin.getSkin().findStringTableEntry("live.zone.option.settings.option"));
		options.build();
	}
	
	
	private void registerPath() 
	{
	    paths.put(ID_ACCOUNT, new String[] {"Home", "Settings"});
        // Adds a PathItem for Home, Settings, built with this object and ID_ACCOUNT, to the
        // explorer registry.
        explorer.getRegistry().add(new PathItem(this, ID_ACCOUNT, paths.get(ID_ACCOUNT)));
	}
	
	
	public void setChainID(int groupID) 
	{
	    // When the path is already active nothing is rebuilt, so returning to Settings keeps the
	    // current desk, chain and title.
	    if (!explorer.isActivePath(paths.get(groupID))) {
    	    buildOptions();
			
    		DeskItemCollection collection = new DeskItemCollection("settings");
    		collection.add(items);
    	
    		// Replaces the desk contents with the single Settings group under the path for
    		// groupID.
    		explorer.setDeskCollection(null, collection, paths.get(groupID), false);
    	
    	    explorer.getOptions().select(groupID);

            // Only groupID 2 appends the home chain and sets the title; any other id changes
            // neither.
            switch (groupID) {
                case ID_ACCOUNT :
                    explorer.appendChain(new ChainString[] {homeChain});
                    explorer.setTitle(liveExtension.skin.getSkin().findStringTableEntry("live.zone.title.home.settings"));
                    break;
            }
        }
	}


	public void optionSelected(OptionLabel option) 
	{
	}


    public void chainItemContext(int id, MouseEvent event) 
	{
	}
	
	
    public void chainItemSelected(int id, MouseEvent event) 
	{
		// Navigation happens for a null event or a single click; double clicks do nothing here.
		if ((event == null) || (event.getClickCount() == 1)) {
			// reset the state
            explorer.truncateChain(GROUP_SETTINGS);

			// set the proper state
			explorer.getRegistry().set(paths.get(id));
		}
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


    public void deskItemRename(DeskItemView view) 
    {
    }


    public void deskItemRenamed(DeskItemView view, String oldName) 
    {
    }


    public void deskItemDelete(DeskItemView view) 
    {
    }


    public void deskItemActivate(DeskItemView view) 
    {
        // A null event is fine because deskItemActivated switches on the item id alone.
        deskItemActivated(view, null);
    }
    
    
    // runs the given action on the named peer node's menu, if that node exists
    private void invokeMenuAction(String nodeName, String menuAction) 
    {
        PeerNodeMenu node = server.findNodeMenuByName(nodeName);
        
        if (node != null) {
            // The first argument is always 0; audio and video target the same Video Conference
            // node and differ only in this action string.
            node.actionPerformed(0, menuAction);
        }
    }


	public void deskItemActivated(DeskItemView view, MouseEvent event) 
	{
        // The first three ids call the application's editors directly; the other four go through
        // invokeMenuAction, so they do nothing when the named node is not found.
        switch (view.getItem().getID()) {
            case Settings.ID_CONTACT:
                server.qnextApp.editContactSettings();
                break;
            case Settings.ID_ACCOUNT:
                server.qnextApp.editAccountProperties();
                break;
            case Settings.ID_OPTIONS:
                server.qnextApp.editOptions();
                break;
            case Settings.ID_AUDIO:
                invokeMenuAction("Video Conference", "properties.audio");
                break;
            case Settings.ID_VIDEO:
                invokeMenuAction("Video Conference", "properties.video");
                break;
            case Settings.ID_IM:
                invokeMenuAction("Instant Message", "properties");
                break;
            case Settings.ID_FILE:
                invokeMenuAction("File Transfer", "properties");
                break;
        }
	}


    public void deskItemContext(DeskItemView view, MouseEvent event) 
    {
    }


    public String deskItemTooltip(DeskItemView view, MouseEvent event) 
    {
        // Returns null, so this listener supplies no tooltip text.
        return null;
    }
}
