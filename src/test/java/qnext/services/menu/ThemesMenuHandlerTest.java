package qnext.services.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.swing.JComponent;

import org.junit.Test;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.LockObject;

import qnext.client.server.QnextServerCore;
import qnext.client.server.ReconnectTimer;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.StandinFixture;
import qnext.peernode.message.MessageNode;

/**
 * The IM window's themes menu: "None" and the shipped theme each become the active theme, and the
 * window's state line shows the shipped theme's band only while that theme is active.
 */
public class ThemesMenuHandlerTest {

	@Test
	public void noneAndTheShippedThemeSwitchTheLook() throws Exception {
		// the choice is saved with the configuration, in this home
		String savedHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("themehome").toString());
		final File config = new File(QnextServerCore.getAppDataDirectory() + "config.xml");
		config.getParentFile().mkdirs();
		try {
			Object[] looks = (Object[]) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
				public Object run() throws Exception {
					MainWindowFixture f = new MainWindowFixture();
					EngineFixture.set(f.core, "configLock", new LockObject());
					Constructor<ReconnectTimer> timer = ReconnectTimer.class.getDeclaredConstructor(QnextServerCore.class);
					timer.setAccessible(true);
					EngineFixture.set(f.core, "reconnectTimer", timer.newInstance(f.core));
					f.friend("bob", 42);
					MessageNode im = f.startMessaging();
					im.actionPerformed(42, "perform");
					JComponent state = null;
					for (Window w : Window.getWindows())
						if (w.isShowing() && state == null)
							state = (JComponent) find(w, "PN_INSTANT_MESSAGING.state.message");
					assertNotNull("the IM window is showing", state);

					Object[] out = new Object[4];
					for (int i = 0; i < 2; i++) {
						// the user opens the T menu and picks "None", then the shipped theme
						SkinPopupMenu menu = f.core.getThemesMenuHandler().buildThemeMenu();
						InstanceMenuItem item = (InstanceMenuItem) find(menu, i == 0 ? "None" : "Plain");
						f.core.getThemesMenuHandler().actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
						out[i * 2] = f.core.getActiveTheme().getDescription().getName();
						BufferedImage image = new BufferedImage(state.getWidth(), state.getHeight(), BufferedImage.TYPE_INT_RGB);
						state.paint(image.getGraphics());
						out[i * 2 + 1] = Integer.toHexString(image.getRGB(state.getWidth() - 2, state.getHeight() / 2) & 0xffffff);
					}
					state.getTopLevelAncestor().setVisible(false);
					((Window) state.getTopLevelAncestor()).dispose();
					f.main.dispose();
					return out;
				}
			});
			assertEquals("default", looks[0]);
			assertEquals("Plain", looks[2]);
			assertTrue("None draws no band: " + looks[1], !"d6e4f5".equals(looks[1]));
			assertEquals("the shipped theme's band", "d6e4f5", looks[3]);
			// the timer that saves the choice runs out before the home goes back
			assertTrue(StandinFixture.await(new MainWindowFixture.Step() {
				public Object run() throws Exception {
					return config.exists();
				}
			}));
		} finally {
			System.setProperty("user.home", savedHome);
		}
	}

	/** The first component under c whose skin id or menu text is the given one. */
	private static Component find(Component c, String what) {
		if (c instanceof InstanceMenuItem && what.equals(((InstanceMenuItem) c).getText()))
			return c;
		if (c instanceof InstanceLabel && what.equals(((InstanceLabel) c).getFrameComponent().getID()))
			return c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Component hit = find(k, what);
				if (hit != null)
					return hit;
			}
		return null;
	}
}
