package qnext.client.explorer.skins;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Subskin;
import com.zalrelix.utility.Toolbox;

import javax.swing.ImageIcon;

/**
 * SubskinEntry stores an entry for the subskin entry in the Explorer home desk.
 * 
 *
 */
public final class SubskinEntry {
	
	/**
	 * Reference to the parsed subskin from within the jar file.
	 */
	private Subskin subskin;
	
	/**
	 * Reference to the generated desk item.
	 */
	private DeskItem item;
	
	/**
	 * Allocates a new subskin entry.
	 * 
	 * @param skin Skin
	 * @param subskin Subskin
	 * @param index int
	 * @param listener IDeskItemListener
	 * @param active boolean
	 */
	protected SubskinEntry(Skin skin, Subskin subskin, int index, IDeskItemListener listener, boolean active) {
		this.subskin = subskin;
		init(skin, index, listener, active);
	}
	
	/**
	 * Initializes the desk item with all the fields.
	 * 
	 * @param skin Skin
	 * @param index int
	 * @param listener IDeskItemListener
	 * @param active boolean
	 */
	private void init(Skin skin, int index, IDeskItemListener listener, boolean active) {
		// No exception handling here, unlike SkinEntry, so a failure reaches the caller. %4 here
		// is the subskin name rather than a count.
		String tip = skin.findStringTableEntry("live.zone.subskin.tip");
		tip = Toolbox.replaceAll(tip, "%1", skin.getName());
		tip = Toolbox.replaceAll(tip, "%2", skin.getVersion());
		tip = Toolbox.replaceAll(tip, "%3", skin.getAuthor());
		tip = Toolbox.replaceAll(tip, "%4", ""+subskin.getName());
		tip = Toolbox.replaceAll(tip, "%5", skin.getDescription());
				
		// Tries a per-subskin image first. For example, an inactive subskin with ID 2 looks up
		// "Image.Subskin.Inactive.2".
		ImageIcon icon = Skin.findImage("Image.Subskin."
				+(active ? "Active" : "Inactive")+"."+subskin.getID());
		// Without a per-subskin image, the generic home skin image for the same active state is
		// used.
		if(icon == null)
			icon = Skin.findImage(active ? "Image.Explorer.Home.Skin" : "Image.Explorer.Home.Skin.Inactive");
		
		
		item = new DeskItem(index, 
				icon,
				subskin.getName(), listener, 
				tip, skin.findStringTableEntry("live.zone.item.menu.open"));
	}
	
	
	/**
	 * Retrieves the parsed subskin associated with this entry.
	 * 
	 * @return Subskin
	 */
	protected Subskin getSubskin() {
		return this.subskin;
	}
	
	/**
	 * Retrieves the desk item representing this subskin.
	 * 
	 * @return DeskItem
	 */
	protected DeskItem getItem() {
		return this.item;
	}
}
