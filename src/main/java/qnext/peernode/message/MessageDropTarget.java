/*
 * Handles files dragged onto a message window, either setting a theme image or queuing the files
 * for transfer to the window's peer. drop accepts the drop and reads the file list, then tries
 * processThemeDrop first. Otherwise it gets a multi-file collector from the File Transfer menu and
 * walks each entry with dropFile, which recurses into folders and adds every non-folder file with
 * a shared base path. commit runs after all files are added, and the wait cursor is restored in a
 * finally block.
 */
package qnext.peernode.message;

import com.zalrelix.utility.DnDTools;
import com.zalrelix.utility.ImageTools;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import qnext.peernode.transfer.FileRegisterSend;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferNode;

/*
 *   PeerNode - Droptarget 	
 * 
 */

public final class MessageDropTarget extends DropTarget  {
	
	private InstantMessageCenter parent =  null;
	/**
	 * Parent folder of the first top-level dropped item, passed with every file added to the
	 * collector; empty means not yet set for the current drop.
	 */
	private String basePath = "";
	
	/**
	 * When true, one dropped image file sets the theme image instead of being sent.
	 */
	private boolean setThemeImage = false;
	
	
	///////////////////////////////////////////////////////////////////////////
	
	protected MessageDropTarget (InstantMessageCenter parent, boolean setThemeImage) {
		
		this.parent = parent;
		
		this.setThemeImage = setThemeImage;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private void dropFile(Object file, boolean isBase, FileRegisterSend caller) {
		
		// Entries that are not File objects are skipped silently.
		if (!(file instanceof File)) {return; }
		
		File file2 = (File) file;
		// Only a top-level item can set basePath, and only the first one with a parent; dropping
		// /a/b/docs then /a/c.txt gives /a/b for both.
		if (isBase && basePath.length() == 0) {
			
			File baseFile = file2.getParentFile();
			if (baseFile != null) {
				
			   basePath = baseFile.getAbsolutePath();
			}
		}
		if (file2.isDirectory()) {
		   
		   File[] child = file2.listFiles();
		   // listFiles() returns null for unreadable directories
		   if (child != null) {
		       for (int i = 0; i < child.length; i++) {
		       	
		       	 dropFile(child[i], false, caller);
		       }
		   }
		}
		// Folders are walked but never added themselves.
		if (!file2.isDirectory()) {
			
			caller.add(file2.getAbsolutePath(), basePath);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private boolean processThemeDrop(List<File> vectorList) throws Exception {
		
		// Any drop of zero or several files goes to the transfer path.
		if (setThemeImage == false || vectorList.size() != 1) {
			
		    return false; 	   
		}
		
		File f = vectorList.get(0);
		if (ImageTools.isImageFile(f)) {
		
			this.parent.getPeerMenuAPI().getThemeMenuHandler().setThemeImage(f.getAbsolutePath());
			return true;
		}
		
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent dtde) {
		
		try {
			
			DataFlavor[] flavors = null;
			   
			flavors = dtde.getCurrentDataFlavors();
			if (flavors.length > 0) {
				
				dtde.acceptDrop(dtde.getDropAction());
				List f = DnDTools.processDropFiles(dtde);
				if (f != null) {
					
					try {
						
						if (processThemeDrop(f) == false) {
							
   		                    this.parent.getSkinFrame().setCursor(this.parent.getPeerMenuAPI().getCursorWait());
			  		    	
			  		    	// Reset so each drop computes its own base path.
			  		    	basePath = "";
			  		    	
			  		    	TransferNode transfer = (TransferNode) this.parent.getPeerMenuAPI().getPeerNodeMenu("File Transfer");
							FileTransferAPI api = (FileTransferAPI) transfer.getPeerNodeAPI();
							FileRegisterSend caller = api.getMultiFileCollector(this.parent.getUID());
			  		    	
			  		    	for (int i = 0; i < f.size(); i++) {
			  		    		
			  		    		dropFile(f.get(i), true, caller);    
			  		    	}
			  		    	caller.commit(); // Commit send calls
						}
					}
					finally {
						
						// Runs even if collecting or committing throws.
						this.parent.getSkinFrame().setCursor(this.parent.getPeerMenuAPI().getCursorNormal());
					}
				}
				// Reached also when no file list was found.
				dtde.dropComplete(true);
			}
			else {
				
				dtde.rejectDrop();
			}
		}
		catch (Exception e) {
				
			e.printStackTrace();
		}
	}

}
