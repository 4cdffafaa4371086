/*
 * Builds four fixed groups of desktop items once, in the constructor, by looking up each item by
 * ID in a DesktopItems set, and then serves the groups by list position or by group ID. The "All"
 * group holds every item of the other three groups, in the same order: Share, then Applications,
 * then Settings. The MyPC item joins "All" and "Applications" only when
 * NativeLink.isMyPCSupported() is true. The IRC item is not placed in any group.
 */
package qnext.client.explorer;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DesktopGroups 
{
	/**
	 * Group IDs are the keys for IDToItem. Home also uses them as option IDs, chain IDs and path
	 * keys, so each value must stay distinct.
	 */
	public static final int GROUP_ALL = 1;
	
	public static final int GROUP_SHARING = 2;
	
	public static final int GROUP_APPLICATIONS = 3;
	
	public static final int GROUP_SETTINGS = 4;

    /**
     * Groups are kept in insertion order: All, Share, Applications, Settings. So get(0) is the All
     * group.
     */
    private final List<DeskItemGroup> groups = Collections.synchronizedList(new ArrayList<>());

	/**
	 * creates the groups of desktop items
	 */
	public DesktopGroups(Skin skin, DesktopItems items)
	{
		DeskItemGroup allGroup = new DeskItemGroup("All", GROUP_ALL);
		
			// Each ID here is one that DesktopItems creates, so every lookup finds an item.
			allGroup.add(items.IDToItem(DesktopItems.ITEM_SHARED));
			allGroup.add(items.IDToItem(DesktopItems.ITEM_BROWSE));
			allGroup.add(items.IDToItem(DesktopItems.ITEM_SEARCH));
			allGroup.add(items.IDToItem(DesktopItems.ITEM_VIDEO_CONFERENCE));
			allGroup.add(items.IDToItem(DesktopItems.ITEM_AUDIO_CONFERENCE));
			allGroup.add(items.IDToItem(DesktopItems.ITEM_GAMES));
			// The same support check is repeated for the Applications group so that both groups
			// agree on whether MyPC appears.
			if (NativeLink.isMyPCSupported())
				allGroup.add(items.IDToItem(DesktopItems.ITEM_MYPC));
			allGroup.add(items.IDToItem(DesktopItems.ITEM_SETTINGS));
			allGroup.add(items.IDToItem(DesktopItems.ITEM_SKINS));
			allGroup.add(items.IDToItem(DesktopItems.ITEM_HELP));

        groups.add(allGroup);

		DeskItemGroup shareGroup = new DeskItemGroup("Share", GROUP_SHARING);
		
			shareGroup.add(items.IDToItem(DesktopItems.ITEM_SHARED));
			shareGroup.add(items.IDToItem(DesktopItems.ITEM_BROWSE));
			shareGroup.add(items.IDToItem(DesktopItems.ITEM_SEARCH));

        groups.add(shareGroup);

		DeskItemGroup appGroup = new DeskItemGroup("Applications", GROUP_APPLICATIONS);
		
			appGroup.add(items.IDToItem(DesktopItems.ITEM_VIDEO_CONFERENCE));
			appGroup.add(items.IDToItem(DesktopItems.ITEM_AUDIO_CONFERENCE));
			appGroup.add(items.IDToItem(DesktopItems.ITEM_GAMES));
			if (NativeLink.isMyPCSupported())
				appGroup.add(items.IDToItem(DesktopItems.ITEM_MYPC));

        groups.add(appGroup);
		
		DeskItemGroup settingsGroup = new DeskItemGroup("Settings", GROUP_SETTINGS);
		
			settingsGroup.add(items.IDToItem(DesktopItems.ITEM_SETTINGS));
			settingsGroup.add(items.IDToItem(DesktopItems.ITEM_SKINS));
			settingsGroup.add(items.IDToItem(DesktopItems.ITEM_HELP));

        groups.add(settingsGroup);
	}

	public int size() 
	{
		return(groups.size());
	}
	
	/**
	 * Scans the list while holding its lock and returns the first group whose ID matches, or null
	 * if none does. For example, IDToItem(3) returns the Applications group at index 2, and
	 * IDToItem(0) returns null.
	 */
	public DeskItemGroup IDToItem(int groupID)
	{
        synchronized (groups) {
            DeskItemGroup group;
		
			for (int i = 0; i < groups.size(); i++)
			{
				group = groups.get(i);
				if (group.getID() == groupID) return(group);
			}

            return(null);
        }
	}
	
	/**
	 * Position-based access that follows the construction order. An index outside 0..size()-1
	 * throws IndexOutOfBoundsException.
	 */
	public DeskItemGroup get(int index)
	{
		return(groups.get(index));
	}

}
