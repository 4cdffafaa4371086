/*
 * Builds the Help zone of the explorer, made of desk items, a sidebar option list, a registered
 * navigation path and a home chain entry, and reacts when the user opens those items. The
 * constructor must run createItems and registerPath before setChainID, because setChainID reads
 * both items and paths. GROUP_HELP and ID_QNEXT share the value 2, so the group id passed to
 * setChainID is also the key of the one registered path and the id of the selectable sidebar
 * option. Opening an item either hands a URL token to the server bridge's browser call or
 * constructs a dialog.
 */
package qnext.client.explorer.help;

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

import qnext.client.about.AboutDialog;
import qnext.client.dialog.FeedbackDialog;
import qnext.client.explorer.Explorer;
import qnext.client.server.QnextServerCore;
import qnext.services.api.LiveExtensionAPI;

public class Help implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener 
{
    /**
     * Shares the value 2 with ID_QNEXT, which lets setChainID(GROUP_HELP) find the path stored
     * under ID_QNEXT and match its switch case.
     */
    public static final int GROUP_HELP          = 2;
    public static final int ID_CONTENTS         = 1;
    public static final int ID_QNEXT            = 2;
    public static final int ID_FEEDBACK         = 3;
    public static final int ID_ABOUT            = 4;
    public static final int ID_NEWS             = 5;


    private Explorer explorer;
    
    private LiveExtensionAPI liveExtension;

    private QnextServerCore server;
    
    /**
     * Built once in the constructor with this object and GROUP_HELP, then appended to the explorer
     * chain by setChainID.
     */
    private ChainString homeChain;
    
    /**
     * Filled once by createItems and wrapped in a fresh collection each time setChainID shows the
     * Help desk.
     */
    private DeskItemGroup items;
    
    /**
     * registerPath stores only key ID_QNEXT, so a lookup with any other id returns null.
     */
    private Hashtable<Integer,String[]> paths = new Hashtable<Integer,String[]>();


    public Help(QnextServerCore server, LiveExtensionAPI liveExtension, Explorer explorer) 
	{
		this.liveExtension = liveExtension;
		this.explorer = explorer;
        this.server = server;

		homeChain = new ChainString(this, liveExtension.skin.getSkin().findStringTableEntry("live.zone.chain.home.help"), liveExtension.skin.getSkin().findStringTableEntry("live.zone.chain.home.help.tooltip"), GROUP_HELP);

        createItems();
        registerPath();
		buildOptions();		
		// Because GROUP_HELP is 2, this shows the desk under the Home, Help path registered just
		// above.
		setChainID(GROUP_HELP);
	}
    
    
    /**
     * Four items are added, each with an image, tag text, tooltip and open-menu text; this object
     * is their listener, so activating one reaches deskItemActivated.
     */
    private void createItems() 
    {
        items = new DeskItemGroup("Settings", GROUP_HELP);
        items.add(new DeskItem(ID_QNEXT, Skin.findImage("Image.Explorer.Home.Qnext"), server.skin.findStringTableEntry("live.zone.item.help.qnext.tag"), this, server.skin.findStringTableEntry("live.zone.item.help.qnext.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_FEEDBACK, Skin.findImage("Image.Explorer.Home.Feedback"), server.skin.findStringTableEntry("live.zone.item.help.feedback.tag"), this, server.skin.findStringTableEntry("live.zone.item.help.feedback.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_ABOUT, Skin.findImage("Image.Explorer.Home.Info"), server.skin.findStringTableEntry("live.zone.item.help.about.tag"), this, server.skin.findStringTableEntry("live.zone.item.help.about.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
        items.add(new DeskItem(ID_NEWS, Skin.findImage("Image.Explorer.Home.News"), server.skin.findStringTableEntry("live.zone.item.help.news.tag"), this, server.skin.findStringTableEntry("live.zone.item.help.news.tooltip"), server.skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    }


	private void buildOptions() 
	{
		OptionManager options = explorer.getOptions();
		
		// Clearing first means only the Help entries remain after build, whatever zone filled the
		// sidebar before.
		options.clear();
		options.add(liveExtension.skin.getSkin().findStringTableEntry("live.zone.option.help.1"));
		options.add(liveExtension.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
		// Only this entry is given a listener and an id, ID_QNEXT, which setChainID later selects;
		// the two before it are added with text alone.
		options.add(this, ID_QNEXT, liveExtension.skin.getSkin().findStringTableEntry("live.zone.option.help.option"));
		options.build();
	}
	
	
	private void registerPath() 
	{
	    paths.put(ID_QNEXT, new String[] {"Home", "Help"});
        // The PathItem is built with this object, ID_QNEXT and the stored segments, and added to
        // the explorer registry.
        explorer.getRegistry().add(new PathItem(this, ID_QNEXT, paths.get(ID_QNEXT)));
	}
	
	
	public void setChainID(int groupID) 
	{
	    // Skips all rebuilding when the path is already active, so repeated navigation to Help
	    // leaves the desk, chain and title as they are.
	    if (!explorer.isActivePath(paths.get(groupID))) {
    	    buildOptions();
			
    		DeskItemCollection collection = new DeskItemCollection("help");
    		collection.add(items);
    	
    		// Replaces the desk contents with the single Help group under the path for groupID.
    		explorer.setDeskCollection(null, collection, paths.get(groupID), false);
    	
    	    explorer.getOptions().select(groupID);

            // Only groupID 2 appends the home chain and sets the title; any other value leaves
            // them unchanged.
            switch (groupID) {
                case ID_QNEXT :
                    explorer.appendChain(new ChainString[] {homeChain});
                    explorer.setTitle(liveExtension.skin.getSkin().findStringTableEntry("live.zone.title.home.help"));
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
		// A null event or a single click navigates; double clicks are ignored.
		if ((event == null) || (event.getClickCount() == 1)) {
			// reset the state
            explorer.truncateChain(GROUP_HELP);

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
        // The null event is harmless because deskItemActivated reads only the item id.
        deskItemActivated(view, null);
    }


	public void deskItemActivated(DeskItemView view, MouseEvent event) 
	{
        // Each browser case builds a three-element array with a URL token in the last slot and
        // passes its length, 3, as the count.
        switch (view.getItem().getID()) {
            case Help.ID_CONTENTS:
                String[] contents = new String[] {"", "", "%QNURL_CONTENTS%"};
                server.serverBridge.applicationBrowser(contents, contents.length);
                break;
            case Help.ID_QNEXT:
                String[] qnext = new String[] {"", "", "%QNURL_QNEXT%"};
                server.serverBridge.applicationBrowser(qnext, qnext.length);
                break;
            case Help.ID_FEEDBACK:
                final FeedbackDialog fb = new FeedbackDialog(server);
                fb.close();
                break;
            case Help.ID_ABOUT:
                final AboutDialog about = new AboutDialog(server);
                about.close();
                break;
            case Help.ID_NEWS:
                String[] news = new String[] {"", "", "%QNURL_SERVER_NEWS%"};
                server.serverBridge.applicationBrowser(news, news.length);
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
