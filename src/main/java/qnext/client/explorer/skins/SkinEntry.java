package qnext.client.explorer.skins;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.io.File;

/**
 * SkinEntry stores an entry for the skin entry in the Explorer home desk.
 * 
 *
 */
public final class SkinEntry {

	/**
	 * Reference to the jar file / skin.
	 */
	private File file;

	/**
	 * Flag to indicate if fields have been successfully parsed.
	 */
	private boolean valid = false;

	/**
	 * Reference to the generated desk item.
	 */
	private DeskItem item;

	/**
	 * Reference to the parsed skin from the jar file.
	 */
	private Skin skin;

	/**
	 * Allocates a new skin entry.
	 * 
	 * @param file File
	 * @param index int
	 * @param listener IDeskItemListener
	 * @param active boolean
	 */
	protected SkinEntry(File file, int index, IDeskItemListener listener, boolean active) {
		this.file = file;
		init(index, listener, active);
	}

	/**
	 * Initializes the desk item with all the fields.
	 * 
	 * @param index int
	 * @param listener IDeskItemListener
	 * @param active boolean
	 */
	private void init(int index, IDeskItemListener listener, boolean active) {

		try {
			// Parses the skin jar. Any exception is logged and leaves valid false and item null.
			this.skin = new Skin(null, file.getAbsolutePath(), true, false);

			// Placeholders %1 to %5 become name, version, author, subskin count and description.
			// For example, three subskins turn %4 into "3".
			String tip = skin.findStringTableEntry("live.zone.skin.tip");
			tip = Toolbox.replaceAll(tip, "%1", skin.getName());
			tip = Toolbox.replaceAll(tip, "%2", skin.getVersion());
			tip = Toolbox.replaceAll(tip, "%3", skin.getAuthor());
			tip = Toolbox.replaceAll(tip, "%4", ""+skin.getSubskinSize());
			tip = Toolbox.replaceAll(tip, "%5", skin.getDescription());

			item = new DeskItem(index, 
					Skin.findImage(active ? "Image.Explorer.Home.Skins" : "Image.Explorer.Home.Skins.Inactive"),
					skin.getName(), listener, 
					tip, skin.findStringTableEntry("live.zone.item.menu.open"));

			// Set last, so valid is true only once the desk item exists.
			valid = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indicates if this skin entry parsed properly
	 * from the jar file.  If this is not true, it is
	 * impossible to generate a desk item from this entry.
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Retrieves the desk item representing this skin.
	 * 
	 * @return DeskItem
	 */
	protected DeskItem getItem() {
		return this.item;
	}

	/**
	 * Retrieves the skin associated with this entry.
	 * 
	 * @return Skin
	 */
	protected Skin getSkin() {
		return this.skin;
	}
}
