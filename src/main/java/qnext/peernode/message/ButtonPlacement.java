/*
 * Moves the button whenever the send pane moves or is resized, so that its right edge meets the
 * pane's right edge and it is centred in the pane's height. A null button adds no listener.
 */
package qnext.peernode.message;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JTextPane;

/**
 * Keeps the send button inside the right margin of the send text pane, centred vertically,
 * whenever the pane moves or is resized.
 */
public class ButtonPlacement extends ComponentAdapter
{
	private final JTextPane sendText;
	private final Component button;

	public ButtonPlacement(InstantMessageCenter center, JTextPane sendText, Object button)
	{
		this.sendText = sendText;
		this.button = (Component) button;
		if (this.button != null)
		{
			sendText.addComponentListener(this);
			place();
		}
	}

	private void place()
	{
		if (button.getParent() != sendText.getParent())
			return;
		Insets margin = sendText.getMargin();
		// Capping the width at the right margin keeps the button inside the margin. A pane 50 high
		// and a button 20 high give a top offset of 15.
		int width = Math.min(button.getPreferredSize().width, margin.right);
		int height = button.getPreferredSize().height;
		button.setBounds(sendText.getX() + sendText.getWidth() - width, sendText.getY() + Math.max(0, (sendText.getHeight() - height) / 2), width, height);
	}

	public void componentResized(ComponentEvent e)
	{
		place();
	}

	public void componentMoved(ComponentEvent e)
	{
		place();
	}
}
