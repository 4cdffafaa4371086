package com.zalrelix.common.dialog.choosers.folder;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import qnext.services.api.SkinAPI;

/**
 * Modal dialog that lets the user choose a folder, starting in the first of the given folders.
 */
public class FolderChooserDialog
{
	/**
	 * The chooser of the dialog. Its folder is null unless the user approved it.
	 */
	public static class Chooser extends JFileChooser
	{
		private boolean approved = false;

		public File getSelectedFolder()
		{
			return approved ? getSelectedFile() : null;
		}
	}

	private JFrame parent;
	private Chooser chooser = new Chooser();

	public FolderChooserDialog(SkinAPI api, JFrame parent, String title, boolean modal, boolean multiSelect,
		boolean showHidden, File[] folders, boolean editable)
	{
		this.parent = parent;

		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setFileHidingEnabled(!showHidden);
		if ((folders != null) && (folders.length > 0))
			chooser.setCurrentDirectory(folders[0]);
	}

	public Chooser getChooser()
	{
		return chooser;
	}

	public void show()
	{
		chooser.approved = (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION);
	}

	public void dispose()
	{
	}
}
