package qnext.client.explorer.shares;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import qnext.gui.contacts.PeerTransferHandler.PeerTransferData;

/**
 * Accept drop of the peer list.
 */
public class PeerDrop extends DropTarget {
	/**
	 * subscriber is notified with the given context object when a peer is dropped.
	 */
	private PeerDropSubscriber subscriber;
	private Object context;
	private boolean allowPeer;
	private boolean allowExternal;
	private boolean allowEmail;
	/**
	 * When set, any node type is accepted, whatever the three allow flags say.
	 */
	private boolean acceptAnyNode;
	
	public PeerDrop(PeerDropSubscriber subscriber, Object context, boolean allowPeer, boolean allowExternal, boolean allowEmail, boolean acceptAnyNode) {
		this.subscriber= subscriber;
		this.context= context;
		this.allowPeer= allowPeer;
		this.allowExternal= allowExternal;
		this.allowEmail= allowEmail;
		this.acceptAnyNode= acceptAnyNode;			
	}

	/**
	 * Returns true at the first PeerTransferData flavor whose node passes the type filter. A
	 * flavor that throws is printed, and the next one is tried.
	 */
	private boolean acceptsTransfer(DataFlavor[] flavors, Transferable transferable) {
		for (int i= 0; i < flavors.length; ++i) {
			// Verify the correct class type is contained in the data flavor.
			if (flavors[i].getRepresentationClass() == PeerTransferData.class) {
				try {
					Object data= transferable.getTransferData(flavors[i]);
					if (data instanceof PeerTransferData) {
						// Verify the node type.
						PeerTransferData ptd= (PeerTransferData)data;
						if (this.acceptAnyNode || 
							(ptd.getNode().isPeerClient() && this.allowPeer) ||
							(ptd.getNode().isExternalClient() && this.allowExternal) ||
							(ptd.getNode().isEmailClient() && this.allowEmail)) {
							return true;
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Does not check the type filter itself; drop checks acceptsTransfer before calling it. Only
	 * the first PeerTransferData flavor is delivered.
	 */
	private boolean handleDrop(DropTargetDropEvent event) {
		try {
			DataFlavor flavors[]= event.getCurrentDataFlavors();
			for (int i= 0; i < flavors.length; ++i) {
				// Verify the correct class type is contained in the data flavor.
				if (flavors[i].getRepresentationClass() == PeerTransferData.class) {
					Object data= event.getTransferable().getTransferData(flavors[i]);
					if (data instanceof PeerTransferData) {
						PeerTransferData ptd= (PeerTransferData)data;
						// Notify the subscriber of the dropped peer.
						this.subscriber.peerDropped(ptd.getNode(), this.context);
						
						// Accept the drag & drop operation.
						return (true);
					}
				}
			}
			// Reject the dragged data.
			return (false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return (false);		
	}
	
	/**
	 * Override DropTarget dragOver method.
	 * 
	 * @param e DropTargetDragEvent object.
	 */
	public void dragOver(DropTargetDragEvent e) {
		// The base class runs first, then the drag is rejected if no flavor passes the filter.
		super.dragOver(e);
		try {
			if (!this.acceptsTransfer(e.getCurrentDataFlavors(), e.getTransferable())) {
				System.err.println("Reject drag");
				e.rejectDrag();
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Override DropTarget drop method.
	 * 
	 * @param e DropTargetDropEvent object.
	 */
	public void drop(DropTargetDropEvent e) {
		e.acceptDrop(e.getDropAction());
		try {
			if (this.acceptsTransfer(e.getCurrentDataFlavors(), e.getTransferable())) {
				if (this.handleDrop(e)) {
					e.dropComplete(true);
					return;
				}
			}
		} catch (Exception ex) {
		}
		// Reached when the filter fails, no flavor yields data, or an exception is thrown.
		e.dropComplete(false);		
	}
}
