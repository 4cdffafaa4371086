/*
 * Shows the subskins of one skin as a group of desk items under the path Home > Skins > skin name,
 * and switches the active subskin when an item is activated. The constructor fills the group,
 * registers the path and fills the sidebar options. It then shows the desk through setChainID,
 * which needs the first two steps done. Activating an item either stores the choice and restarts
 * the program into another skin, or loads the subskin at once and posts SUBSKIN_SET. updateEvent
 * answers that event by rebuilding the group and refreshing the desk, and it only receives it
 * between contentAdded and contentRemoved.
 */
package qnext.client.explorer.skins;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemContentListener;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Subskin;
import com.zalrelix.utility.Toolbox;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Hashtable;

import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.SkinEvent;
import qnext.client.explorer.Explorer;
import qnext.client.server.QnextServerCore;
import qnext.services.api.LiveExtensionAPI;

public class Subskins implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, IDeskItemContentListener, PeerEventListener
{
	/**
	 * One value serves as group ID, option ID, chain ID and key into paths, so the lookups and
	 * switch cases below all use it.
	 */
	public static final int GROUP_SKINS = 3;
	
	private Explorer explorer;
	private LiveExtensionAPI liveApi;
	private QnextServerCore server;
	private Skin skin;
	
	private DeskItemGroup skinGroup;
	private ChainString skinChain;
	
	private Hashtable<Integer,String[]> paths = new Hashtable<Integer,String[]>();
	/**
	 * Keyed by the 1-based index also given to each SubskinEntry; deskItemActivated looks entries
	 * up by the desk item's ID, so the two numbers must stay the same.
	 */
	private Hashtable<Integer,SubskinEntry> entries = new Hashtable<Integer,SubskinEntry>();
	
	
	public Subskins(QnextServerCore server, LiveExtensionAPI liveApi, Explorer explorer, Skin skin)
	{
		this.liveApi = liveApi;
		this.explorer = explorer;
		this.server = server;
		this.skin = skin;
		
		// Built once with this class as its listener and appended to the explorer's chain by
		// setChainID.
		skinChain = new ChainString(this, skin.getName(), skin.getDescription(), GROUP_SKINS);
		
		// The order matters: setChainID reads skinGroup, filled here, and paths.get(GROUP_SKINS),
		// filled by registerPath.
		loadSubskins();
		registerPath();
		buildOptions();
		setChainID(GROUP_SKINS);
	}
	
	
	/* Event Handling *********************************************************/
	
	@Override
	public void updateEvent(PeerEvent peerEvent) 
	{
		if (peerEvent instanceof SkinEvent)
		{
			switch (((SkinEvent)peerEvent).getReason()) 
			{
			case SkinEvent.SUBSKIN_SET:
			{
				// Rebuilding gives each item its new active flag; the entries under keys 1 to n
				// are replaced with the new objects.
				loadSubskins();
				
				DeskItemCollection collection = new DeskItemCollection("subskins", this);
				collection.add(skinGroup);
				// Unlike setChainID, this refresh does not check whether the path is already
				// active, so it runs while the view is open.
				explorer.setDeskCollection(null, collection, paths.get(GROUP_SKINS), true);
				// The subskin ID was stored in the account entry before the event was posted, so
				// the configuration is reported as changed.
				server.notifyConfigChanged();
				break;
			}
			}
		}
	}

	
	/* Initialization *********************************************************/
	
	public void contentAdded(DeskItemCollection dic) 
	{
		// Listening starts when the collection is placed on the desk and stops in contentRemoved,
		// so SUBSKIN_SET is ignored at other times.
		server.peerEventHandler.addListener(this);
	}

	public void contentRemoved(DeskItemCollection dic) 
	{
		server.peerEventHandler.removeListener(this);
	}
	
	
	/* Build Subskins *********************************************************/
	
	private void loadSubskins()
	{
		// A new group replaces the old one on each call; callers must hand skinGroup to the desk
		// again to show it.
		skinGroup = new DeskItemGroup("Subskins", GROUP_SKINS);
		Subskin[] subs = skin.getSubskins();
		String activeID = server.getAccountManager().getCurrentEntry().getSubskin();
		
		//loadSubskins
		for (int i = 0; i < subs.length; ++i)
		{
			// If the account has no subskin set, activeID is null and no item is marked active.
			boolean active = subs[i].getID().equals(activeID);
			
			SubskinEntry subEntry = new SubskinEntry(skin, subs[i], i+1, this, active);
			entries.put(i+1, subEntry);
			skinGroup.add(subEntry.getItem());
		}
	}
	
    private void buildOptions()
    {
    	String label;
    	OptionManager manager = explorer.getOptions();
    	// Options are cleared, added in display order and only then built; build must come last.
    	manager.clear();
    	
    	//Top Label
    	label = liveApi.skin.getSkin().findStringTableEntry("live.zone.option.subskins.1");
    	// These three are plain labels; only the last add passes this listener and GROUP_SKINS, so
    	// only it is tied to an ID that setChainID can select.
    	manager.add(label);
    	
    	label = liveApi.skin.getSkin().findStringTableEntry("live.zone.option.subskins.2");
    	manager.add(label);
    	
    	label = liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty");
    	manager.add(label);
    	
    	label = liveApi.skin.getSkin().findStringTableEntry("live.zone.option.subskins");
    	// %1 becomes the skin name, e.g. a template "Styles of %1" with a skin named Blue gives
    	// "Styles of Blue".
    	label = Toolbox.replaceAll(label, "%1", skin.getName());
    	manager.add(this, GROUP_SKINS, label);
    	
    	//done
    	manager.build();
    }
    
    private void registerPath()
    {
    	paths.put(GROUP_SKINS, new String[] {"Home", "Skins", skin.getName()});
    	explorer.getRegistry().add(new PathItem(this, GROUP_SKINS, paths.get(GROUP_SKINS)));
    }
    
	
	/* Chain Events ***********************************************************/
	
	public void setChainID(int id)
	{
		// Nothing is rebuilt when the explorer already shows this path, so selecting it again does
		// not reset the view.
		if (explorer.isActivePath(paths.get(id)) == false)
		{
			buildOptions();
			
			DeskItemCollection collection = new DeskItemCollection("subskins", this);
			collection.add(skinGroup);
			explorer.setDeskCollection(null, collection, paths.get(id), false);
			// Highlights the option added with the same ID in buildOptions.
			explorer.getOptions().select(id);
			
			// Only GROUP_SKINS is handled; any other ID still builds the desk but appends no chain
			// entry and sets no title.
			switch (id)
			{
			case GROUP_SKINS:
				explorer.appendChain(new ChainString[] {skinChain} );
				String title = liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.skin");
				title = Toolbox.replaceAll(title, "%1", skin.getName());
				explorer.setTitle(title);
				break;
			}
		}
	}

	public void optionSelected(OptionLabel option) {} // not used
	
	public void chainItemSelected(int id, MouseEvent e) {} //not used
	
	public void chainItemContext(int id, MouseEvent e) {} //not used
	
	
	/* DeskItem Events ********************************************************/
	
	@Override
	public void deskItemKeyPressed(DeskItemView view, KeyEvent e) {} // not used
	
	@Override
	public void deskItemKeyReleased(DeskItemView view, KeyEvent e) {} // not used

	@Override
	public void deskItemKeyTyped(DeskItemView view, KeyEvent e) {} // not used

	@Override
	public void deskItemContext(DeskItemView item, MouseEvent e) {} // not used

	@Override
	public void deskItemRename(DeskItemView item) {} // not used

	@Override
	public void deskItemRenamed(DeskItemView item, String newName) {} //not used

	@Override
	public void deskItemDelete(DeskItemView item) {} //not used

	@Override
	public String deskItemTooltip(DeskItemView item, MouseEvent e) 
	{
		return null;
	}

	@Override
	public void deskItemActivate(DeskItemView view) 
	{
		// Keyboard activation takes the same path as the mouse; the null event is fine because
		// deskItemActivated never reads it.
		deskItemActivated(view, null);
	}

	@Override
	public void deskItemActivated(DeskItemView view, MouseEvent e) 
	{
		SubskinEntry entry = entries.get(view.getItem().getID());
		String activeSubskinID = server.getAccountManager().getCurrentEntry().getSubskin();
		// The skin is named after its jar, as the configuration keeps it ("brockton.jar" is "brockton")
		String skinName = new File(skin.getJarFile()).getName();
		// Drops the last four characters; a file name shorter than four characters would make
		// substring throw.
		skinName = skinName.substring(0, skinName.length() - 4);
		
		if (!skinName.equals(server.getSkinName()))
		{
			// Another skin is only loaded at start-up: it is kept with the chosen style, and the
			// program restarts into it.
			server.getAccountManager().getCurrentEntry().setSubskin(entry.getSubskin().getID());
			server.setSkinName(skinName);
			server.serverBridge.applicationRestart();
		}
		else if (!entry.getSubskin().getID().equals(activeSubskinID))
		{
			server.getAccountManager().getCurrentEntry().setSubskin(entry.getSubskin().getID());
			server.skin.loadSubskin(entry.getSubskin().getID());
		
			// updateEvent handles this event and refreshes the desk, provided this class is
			// listening at the time.
			server.peerEventHandler.postEvent(new SkinEvent(SkinEvent.SUBSKIN_SET));
		}
	}
}
