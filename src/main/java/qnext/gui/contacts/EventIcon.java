package qnext.gui.contacts;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * One event icon of a contact row. The image holds its frames stacked vertically; the first frame
 * is drawn normally and the second while the icon is hovered.
 */
public class EventIcon extends JComponent
{
	private final ImageIcon icon;
	private final int frames;
	private final boolean hovered;

	public EventIcon(ImageIcon icon, int frames, boolean hovered)
	{
		this.icon = icon;
		this.frames = frames;
		this.hovered = hovered;
		setOpaque(false);
		Dimension size = new Dimension(icon.getIconWidth(), icon.getIconHeight() / frames);
		setPreferredSize(size);
		setMinimumSize(size);
	}

	protected void paintComponent(Graphics g)
	{
		int frameHeight = icon.getIconHeight() / frames;
		int frame = (hovered && frames > 1) ? 1 : 0;
		Graphics clip = g.create(0, 0, icon.getIconWidth(), frameHeight);
		try
		{
			icon.paintIcon(this, clip, 0, -frame * frameHeight);
		}
		finally
		{
			clip.dispose();
		}
	}
}
