package qnext.peernode.message;

import java.awt.BorderLayout;
import java.awt.dnd.DropTarget;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows an avatar, the local user's or the contact's, centred in a panel of the IM window.
 */
public class Avatar
{
	private final JLabel label = new JLabel();
	private final boolean local;

	public Avatar(InstantMessageCenter center, JPanel panel, boolean local)
	{
		this.local = local;
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setOpaque(false);
		panel.setLayout(new BorderLayout());
		panel.add(label, BorderLayout.CENTER);
	}

	public boolean isLocal()
	{
		return local;
	}

	public void setIcon(Icon icon)
	{
		label.setIcon(icon);
	}

	public void setDropTarget(DropTarget target)
	{
		label.setDropTarget(target);
	}
}
