package qnext.peernode.message.external;

import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.Autoscroll;

import javax.swing.JComponent;

/**
 * The strip of account icons (laid out by AccountLayout). While an icon is dragged over a scroll
 * button, the strip scrolls one icon that way.
 */
public class AccountContainer extends JComponent implements Autoscroll {
	public Insets getAutoscrollInsets() {
		return ((AccountLayout) getLayout()).getAutoscrollInsets();
	}

	public void autoscroll(Point cursorLocn) {
		// children 0 and 1 are the scroll buttons; with no account icon there is nothing to scroll
		if (getComponentCount() <= 2) {
			return;
		}
		AccountLayout layout = (AccountLayout) getLayout();
		Insets insets = layout.getAutoscrollInsets();
		if (cursorLocn.x < insets.left) {
			layout.scroll(this, -1);
		} else if (cursorLocn.x >= getWidth() - insets.right) {
			layout.scroll(this, 1);
		}
	}
}
