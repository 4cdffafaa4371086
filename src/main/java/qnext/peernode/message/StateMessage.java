package qnext.peernode.message;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.SWOP;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;

import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Shows or hides a peer's status line, resizing its container and keeping the history viewport in
 * step.
 */
public class StateMessage
{
	private InstantMessageCenter center;
	private InstancePanel		 container;
	private InstanceLabel		 label;

	public StateMessage(InstantMessageCenter center, InstancePanel container, InstanceLabel label)
	{
		this.center = center;
		this.container = container;
		this.label = label;
	}

	private void adjustStatus(boolean visible)
	{
		// Calculate the optimum panel size
		Dimension dim = label.calculateMinimumWidth(label.getWidth());
		// Adds 8 pixels of padding to the label's minimum height.
		dim.height += 8;

		// If this is being turned off
		if (visible == false)
			dim.height = 0;

		// Save the current preferred size of the container
		Dimension current = container.getPreferredSize();
		// A positive delta means the container shrank. The viewport is shifted by it from the
		// position read before the resize.
		int delta = current.height - dim.height;
		int vpos = center.getCurrentHistoryPosition();

		// Resize and update the container
		container.setPreferredSize(dim);
		center.getSkinFrame().getSkinContentPane().resizeComponents(container.getParent());

		// Adjust the viewport to reflect the new size
		center.adjustHistoryViewPort(delta, vpos);

		// Perform the visibility change on the component and on the line, which the layout places
		// beside the container rather than in it
		new SWOP(SWOP.OP_SHOW_COMPONENT, container, Boolean.valueOf(visible), false).go();
		new SWOP(SWOP.OP_SHOW_COMPONENT, label, Boolean.valueOf(visible), false).go();
	}

	private String getTemplateString(PeerNodeWrapper node, String template)
	{
		String r = center.getPeerMenuAPI().skin.getSkin().findStringTableEntry(template);
		// Each "%1" in the skin string is replaced with the node's name.
		return Toolbox.replaceAll(r, "%1", node.getName());
	}

	public void stateUpdate(PeerNodeWrapper node)
	{
		// Adjust the status display accordingly
		int state = node.getState();

		switch (state)
		{
			// State 0 hides the line. State 99 shows offline text, chosen by whether the peer is a
			// qnext client. Every other state shows away text.
			case ClientSubscriber.STATUS_ONLINE:
				adjustStatus(false);
				break;

			case ClientSubscriber.STATUS_OFFLINE:
                String v = node.isQnextClient() ? "im.offline.qnext" : "im.offline.external";
    			label.setText(getTemplateString(node, v));
				adjustStatus(true);
			    break;

		    default:
				label.setText(getTemplateString(node, "im.away"));
				adjustStatus(true);
				break;
		}
	}
}
