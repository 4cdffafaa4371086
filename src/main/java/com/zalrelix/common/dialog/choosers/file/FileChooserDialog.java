/*
 * Wraps a JFileChooser in a modal dialog. The constructor sets the title, start directory,
 * multi-selection, a proposed file name and the java.io file filters, turned into Swing filters.
 * show runs the dialog and records whether the user approved. The Chooser hides its selection
 * unless the dialog is open or was approved, so after a cancel both selection getters return null.
 */
package com.zalrelix.common.dialog.choosers.file;

import java.io.File;
import java.io.FileFilter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import com.zalrelix.common.dialog.util.RegularExpressionFileFilter;

import qnext.services.api.SkinAPI;

/**
 * Modal dialog that lets the user choose files, filtered by the given file filters.
 */
public class FileChooserDialog
{
	/**
	 * The chooser of the dialog. Once the dialog is closed, its selection is null unless the user approved it.
	 */
	public static class Chooser extends JFileChooser
	{
		private boolean approved = false;
		/**
		 * True only while show runs the dialog, so code running during it still sees the
		 * selection.
		 */
		private boolean open = false;
		private javax.swing.filechooser.FileFilter[] filters = new javax.swing.filechooser.FileFilter[0];

		public void setActiveFilter(int index)
		{
			// An index outside the filters given to the constructor is ignored; with no filters
			// every call does nothing.
			if ((index >= 0) && (index < filters.length))
				setFileFilter(filters[index]);
		}

		public File[] getSelectedFiles()
		{
			if (!approved && !open)
				return null;
			File[] files = super.getSelectedFiles();
			// Without multi-selection the array may be empty, so the single selection comes back
			// as a one-element array.
			if ((files == null) || (files.length == 0))
				files = (super.getSelectedFile() == null) ? null : new File[] {super.getSelectedFile()};
			return files;
		}

		public File getSelectedFile()
		{
			return (approved || open) ? super.getSelectedFile() : null;
		}
	}

	private JFrame parent;
	private String approveText;
	private Chooser chooser = new Chooser();

	public FileChooserDialog(SkinAPI api, JFrame parent, String title, String approveText, File startDir,
		boolean extendedBrowsing, FileFilter[] fileFilters, String fileName)
	{
		this.parent = parent;
		this.approveText = approveText;

		chooser.setDialogTitle(title);
		chooser.setCurrentDirectory(startDir);
		chooser.setMultiSelectionEnabled(extendedBrowsing);
		if ((fileName != null) && (fileName.length() > 0))
			chooser.setSelectedFile(new File(startDir, fileName));

		if (fileFilters != null)
		{
			chooser.filters = new javax.swing.filechooser.FileFilter[fileFilters.length];
			for (int i = 0; i < fileFilters.length; i++)
			{
				final FileFilter filter = fileFilters[i];
				// A RegularExpressionFileFilter supplies its own description; any other filter
				// shows its toString text.
				final String description = (filter instanceof RegularExpressionFileFilter)
					? ((RegularExpressionFileFilter)filter).getDescription() : String.valueOf(filter);
				chooser.filters[i] = new javax.swing.filechooser.FileFilter()
				{
					public boolean accept(File file)
					{
						return filter.accept(file);
					}

					public String getDescription()
					{
						return description;
					}
				};
				chooser.addChoosableFileFilter(chooser.filters[i]);
			}
		}
	}

	public Chooser getChooser()
	{
		return chooser;
	}

	public void show()
	{
		chooser.open = true;
		try
		{
			chooser.approved = (chooser.showDialog(parent, approveText) == JFileChooser.APPROVE_OPTION);
		}
		finally
		{
			chooser.open = false;
		}
	}

	public void dispose()
	{
	}
}
