/*
 * Creates the fixed set of eleven desktop items, each with its ID, an image found through the
 * static Skin.findImage, and tag, tip and menu-label texts from the skin's string table. All items
 * share one IDeskItemListener. The list is filled only in the constructor and is then read by ID
 * through IDToItem, as DesktopGroups does, or by position through get.
 */
package qnext.client.explorer;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DesktopItems 
{
	/**
	 * Item IDs are what Home.deskItemActivated switches on to decide what an activated item opens.
	 * They are also what DesktopGroups passes to IDToItem.
	 */
	public static final int ITEM_SHARED = 1;
	
	public static final int ITEM_BROWSE = 2;
	
	public static final int ITEM_SEARCH = 3;
	
	public static final int ITEM_VIDEO_CONFERENCE = 4;
	
	public static final int ITEM_AUDIO_CONFERENCE = 5;
	
	public static final int ITEM_GAMES = 6;
	
	public static final int ITEM_MYPC = 7;
	
	public static final int ITEM_IRC = 8;
	
	public static final int ITEM_SETTINGS = 9;
	
	public static final int ITEM_HELP = 10;
	
	public static final int ITEM_SKINS = 11;
	
	/**
	 * Insertion order is not ID order: Skins (ID 11) is added before Help (ID 10). So get(9)
	 * returns the Skins item and get(10) returns Help, while IDToItem(10) still returns Help.
	 */
	private final List<DeskItem> items = Collections.synchronizedList(new ArrayList<>());

	/**
	 * creates the set of all items
	 */
	public DesktopItems(Skin skin, IDeskItemListener listener)
	{
		// Items that open a further dialog or screen, namely search, video, audio, MyPC and IRC,
		// use the "menu.open.elipsis" label. The rest use "menu.open".
		items.add(new DeskItem(ITEM_SHARED, Skin.findImage("Image.Explorer.Home.Sharing"), skin.findStringTableEntry("live.zone.item.share.tag"), listener, skin.findStringTableEntry("live.zone.item.share.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
		
		items.add(new DeskItem(ITEM_BROWSE, Skin.findImage("Image.Explorer.Home.Browse"), skin.findStringTableEntry("live.zone.item.browse.tag"), listener, skin.findStringTableEntry("live.zone.item.browse.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
		
		items.add(new DeskItem(ITEM_SEARCH, Skin.findImage("Image.Explorer.Home.Search"), skin.findStringTableEntry("live.zone.item.search.tag"), listener, skin.findStringTableEntry("live.zone.item.search.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
		
		items.add(new DeskItem(ITEM_VIDEO_CONFERENCE, Skin.findImage("Image.Explorer.Home.Video"), skin.findStringTableEntry("live.zone.item.video.tag"), listener, skin.findStringTableEntry("live.zone.item.video.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
		
		items.add(new DeskItem(ITEM_AUDIO_CONFERENCE, Skin.findImage("Image.Explorer.Home.Audio"), skin.findStringTableEntry("live.zone.item.audio.tag"), listener, skin.findStringTableEntry("live.zone.item.audio.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
		
		items.add(new DeskItem(ITEM_GAMES, Skin.findImage("Image.Explorer.Home.Games"), skin.findStringTableEntry("live.zone.item.games.tag"), listener, skin.findStringTableEntry("live.zone.item.games.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
		
		items.add(new DeskItem(ITEM_MYPC, Skin.findImage("Image.Explorer.Home.MyPC"), skin.findStringTableEntry("live.zone.item.mypc.tag"), listener, skin.findStringTableEntry("live.zone.item.mypc.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
		
		// The IRC item is created so that IDToItem can find it, even though DesktopGroups never
		// places it in a group.
		items.add(new DeskItem(ITEM_IRC, Skin.findImage("Image.Explorer.Home.IRC"), skin.findStringTableEntry("live.zone.item.irc.tag"), listener, skin.findStringTableEntry("live.zone.item.irc.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
		
		items.add(new DeskItem(ITEM_SETTINGS, Skin.findImage("Image.Explorer.Home.Settings"), skin.findStringTableEntry("live.zone.item.settings.tag"), listener, skin.findStringTableEntry("live.zone.item.settings.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
		
		items.add(new DeskItem(ITEM_SKINS, Skin.findImage("Image.Explorer.Home.Skins"), skin.findStringTableEntry("live.zone.item.skins.tag"), listener, skin.findStringTableEntry("live.zone.item.skins.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
		
		items.add(new DeskItem(ITEM_HELP, Skin.findImage("Image.Explorer.Home.Help"), skin.findStringTableEntry("live.zone.item.help.tag"), listener, skin.findStringTableEntry("live.zone.item.help.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
	}

	public int size() 
	{
		return(items.size());
	}
	
	/**
	 * Linear scan under the list's own lock, so the size check and each get see a consistent list.
	 * It returns the first item with a matching ID, or null for an ID outside 1..11. For example,
	 * IDToItem(9) returns the Settings item at index 8.
	 */
	public DeskItem IDToItem(int itemID)
	{
        synchronized (items) {
            DeskItem item;
		
			for (int i = 0; i < items.size(); i++)
			{
				item = items.get(i);
				if (item.getID() == itemID) return(item);
			}

            return(null);
        }
	}
	
	/**
	 * Position-based access. It throws IndexOutOfBoundsException outside 0..size()-1.
	 */
	public DeskItem get(int index)
	{
		return(items.get(index));
	}

}
