/*
 * Accepts account icons dragged within the protocol icon strip and swaps the dragged account with
 * the one at the drop point. Drags are accepted only when they offer AccountTransferData; a drop
 * resolves the dragged client's index through the manager and the target index through
 * AccountLayout.
 */
package qnext.peernode.message.external;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JComponent;

/**
 * Drop target of the account icon strip: an account icon dropped on another swaps the two
 * accounts' places (ExternalClientManager.swap).
 */
public class AccountDropTarget extends DropTarget {
	private ExternalClientManager manager;

	public AccountDropTarget(ExternalClientManager manager) {
		this.manager = manager;
	}

	private static ExternalClient getClient(Transferable data) {
		DataFlavor[] flavors = data.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			// Only a flavour whose representation class is AccountTransferData yields a client;
			// other flavours or a failed read leave null.
			if (flavors[i].getRepresentationClass() == AccountTransferHandler.AccountTransferData.class) {
				try {
					return ((AccountTransferHandler.AccountTransferData) data.getTransferData(flavors[i])).getClient();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public void dragEnter(DropTargetDragEvent dtde) {
		if (dtde.isDataFlavorSupported(new DataFlavor(AccountTransferHandler.AccountTransferData.class, null))) {
			// Dragging over is rechecked on every move, since dragOver calls this too.
			dtde.acceptDrag(DnDConstants.ACTION_MOVE);
		} else {
			dtde.rejectDrag();
		}
	}

	public void dragOver(DropTargetDragEvent dtde) {
		dragEnter(dtde);
	}

	public void drop(DropTargetDropEvent dtde) {
		ExternalClient client = getClient(dtde.getTransferable());
		int from = client == null ? -1 : manager.toIndex(client);
		// A drop whose client can't be read or isn't in the manager's list is refused before
		// anything changes.
		if (from < 0) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(DnDConstants.ACTION_MOVE);
		JComponent container = manager.getProtocolIconContainer();
		// The target index comes from the layout's mapping of the drop point in the strip.
		int to = ((AccountLayout) container.getLayout()).getDropIndex(container, dtde.getLocation());
		manager.swap(from, to);
		dtde.dropComplete(true);
	}
}
