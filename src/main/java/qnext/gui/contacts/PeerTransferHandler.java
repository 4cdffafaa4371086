/*
 * Gives a contact tree drag-and-drop support. startDrag records the node being dragged and then
 * starts the Swing export, after which getSourceActions and createTransferable read that stored
 * node. The transferable offers the node two ways: wrapped in PeerTransferData, and as a
 * PeerNodeDataFlavor built from the tree's session and the node's UID.
 */
package qnext.gui.contacts;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.SubscriberNode;
import qnext.services.peernode.PeerNodeDataFlavor;

public final class PeerTransferHandler extends TransferHandler
{

	// member data
	private ContactTree owner;
	/**
	 * Set by startDrag before the export begins; getSourceActions and PeerTransferable dereference
	 * it, so a drag started any other way would find it null or stale.
	 */
	private DefaultMutableTreeNode selectedNode;

	// constructor
	public PeerTransferHandler(ContactTree tree)
	{
		owner = tree;
	}

	public void startDrag(DefaultMutableTreeNode selectedNode,
			JComponent component,
			InputEvent evt,
			int action)
	{
		this.selectedNode = selectedNode;
		exportAsDrag(component, evt, action);
	}

	protected DefaultMutableTreeNode getSelectedNode()
	{
		return selectedNode;
	}

	// data transfer
	@Override
	protected Transferable createTransferable(JComponent c)
	{
		return new PeerTransferable();
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		// Client and email nodes may be copied or moved, subscribers may be copied only when their
		// client supports one contact in several groups, and any other node may only be moved.
		if (selectedNode.getUserObject() instanceof PeerNodeClient)
			return TransferHandler.COPY_OR_MOVE;

		else if (selectedNode.getUserObject() instanceof EmailPeerNode)
			return TransferHandler.COPY_OR_MOVE;

		// subscriber: copying depends on whether its client supports multiple groups
		else if (selectedNode.getUserObject() instanceof SubscriberNode)
		{
			return ((SubscriberNode)selectedNode.getUserObject()).getSubscriber().getClient().
					supportsContactInMultipleGroups() ? TransferHandler.COPY_OR_MOVE
					: TransferHandler.MOVE;
		}
		return TransferHandler.MOVE;
	}

	// transferable class describing user object
	public class PeerTransferable implements Transferable
	{
		private PeerTransferData transferData = null;
		private PeerNodeDataFlavor nodeFlavor = null;
		/**
		 * Both flavors are advertised for every drag, even when the node is not a PeerNode and the
		 * data behind them is empty.
		 */
		private DataFlavor[] flavors =
		{
			new DataFlavor(PeerTransferData.class, "Examplesoft Contact"),
			PeerNodeDataFlavor.getDataFlavor()
		};

		public PeerTransferable()
		{
			transferData = new PeerTransferData();
			// A user object that is not a PeerNode leaves transferData without a node and
			// nodeFlavor null.
			if (selectedNode.getUserObject() instanceof PeerNode)
			{
				PeerNode pn = (PeerNode)selectedNode.getUserObject();
				transferData.setNode(pn);
				nodeFlavor = new PeerNodeDataFlavor(owner.getSession(), pn.getUID());
			}
		}

		/**
		 * Flavors are matched by representation class; an unknown flavor returns null instead of
		 * throwing.
		 */
		public Object getTransferData(DataFlavor flavor)
		{
			if (flavor.getRepresentationClass() == PeerTransferData.class)
				return transferData;
			else if (flavor.getRepresentationClass() == PeerNodeDataFlavor.class)
				return nodeFlavor;
			else
				return null;
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor df)
		{
			return ((df.getRepresentationClass() == PeerTransferData.class) ||
					(df.getRepresentationClass() == PeerNodeDataFlavor.class));
		}
	}

	// wrapper for transfer data
	public static class PeerTransferData
	{
		private PeerNode node;
		/**
		 * Private, yet reachable from PeerTransferable because Java lets nested classes share
		 * private access within the enclosing class.
		 */
		private void setNode(PeerNode pn)
		{
			node = pn;
		}
		public PeerNode getNode()
		{
			return node;
		}
	}
}
