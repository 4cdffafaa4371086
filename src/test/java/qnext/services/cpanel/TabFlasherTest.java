package qnext.services.cpanel;

import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.skin.InstanceTab;

/**
 * A tab that is asked to flash again while it shows the blank icon gets its own icon back when
 * the flashing stops.
 */
public class TabFlasherTest {

	@Test
	public void secondStartWhileBlankKeepsTheTabIcon() throws Exception {
		final ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		final Icon[] after = new Icon[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				InstanceTab tabs = new InstanceTab();
				JPanel pane = new JPanel();
				tabs.insertTab("bob", icon, pane, null, 0);
				TabFlasher flasher = new TabFlasher(tabs, pane);
				flasher.startFlashing();
				// one tick: the tab now shows the blank icon
				flasher.actionPerformed(null);
				flasher.startFlashing();
				flasher.stopFlashing();
				after[0] = tabs.getIconAt(0);
			}
		});
		assertSame(icon, after[0]);
	}
}
