package com.zalrelix.common.dialog.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

/**
 * Reads the files of a drag and drop transfer.
 */
public class FileTransferHandler
{
	/**
	 * Returns the files carried by the transferable, or null when it carries no file list.
	 */
	public static File[] getFiles(Transferable transferable) throws Exception
	{
		if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			return null;

		List<?> files = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
		return files.toArray(new File[files.size()]);
	}
}
