package qnext.services.api;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

/**
 * API abstracting methods for retrieving information about OS related
 * icons.
 *
 */
public final 
class IconAPI {
	/** Default small icon used to represent a file. */
	private static ImageIcon smallFileIcon = null;

	/** Default large icon used to represent a file. */
	private static ImageIcon largeFileIcon = null;

	/** Default small icon used to represent a folder. */
	private static ImageIcon smallFolderIcon = null;

	/** Default large icon used to represent a folder. */
	private static ImageIcon largeFolderIcon = null;

	/**
	 * Returns the generic default icons.
	 * @param largeMode		Can be small or large icon.
	 * @param folder		Can be a file or a folder.
	 * @return				The default icon.
	 */
	public ImageIcon getDefaultIcon(boolean largeMode, boolean folder) {
		// Each default icon is looked up once and cached in a static field shared by all
		// instances. A null lookup result is retried on the next call.
		if (!largeMode) {
			if (!folder) {
				if (smallFileIcon == null) {
					smallFileIcon = Skin.findImage(
							"Image.Generic.File.Small");
				}
				return smallFileIcon;
			} else {
				if (smallFolderIcon == null) {
					smallFolderIcon = Skin.findImage(
							"Image.Generic.Folder.Small");
				}
				return smallFolderIcon;
			}
		}

		if (!folder) {
			if (largeFileIcon == null) {
				largeFileIcon = Skin.findImage("Image.Generic.File.Large");
			}
			return largeFileIcon;
		} else {
			if (largeFolderIcon == null) {
				largeFolderIcon = Skin.findImage(
						"Image.Generic.Folder.Large");
			}
			return largeFolderIcon;
		}
	}

	/**
	 * Returns a file icon that corresponds to the given file.
	 * @param file          Icon for file or directory.
	 * @param largeMode		True returns a large icon, otherwise small.
	 * @param folder		Can be a file or a folder.
	 * @return      the icon
	 */
	public synchronized ImageIcon getFileIcon(File file,
			boolean largeMode, boolean folder) {
		try {
			// Find native icon, or return default icon
			if (Toolbox.getOS() == Toolbox.MAC) {
				ImageIcon iicon = NativeLink.getFileIcon(file, largeMode);
				if (iicon != null) {
					return iicon;
				}
			} else {
				int size = largeMode ? 32 : 16;
				Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file, size, size);
				if (icon instanceof ImageIcon) {
					return (ImageIcon) icon;
				}
			}
		} catch (Exception e) {
		}
		return getDefaultIcon(largeMode, folder);
	}

	/**
	 * Returns a file icon that corresponds to the given file.
	 * @param filename      Filename corresponding to the file or directory.
	 * @param largeMode		True returns a large icon, otherwise small.
	 * @param folder		Can be a file or a folder.
	 * @return      the icon
	 */
	public synchronized ImageIcon getFileIcon(String filename,
			boolean largeMode, boolean folder) {
		return getFileIcon(new File(filename), largeMode, folder);
	}
}
