/*
 * Builds a ConnectionWizard over the fixture's main window with invokeLater, so its modal show
 * does not hold the test thread, and drives it with clicks and typing run on the Swing thread. It
 * chooses the manual setup and a direct connection, then enters a TCP port of 70000. Next must
 * then show the skin's port error and stay on the ports page. With 5301 the wizard moves on, and
 * the port-test page's first field shows that port. Three Next clicks and Finish close the wizard,
 * and proxy.xml in the app data directory must then hold both ports.
 */
package qnext.client.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceRadioButton;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.QnextServerCore;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.gui.contacts.StandinFixture;

/**
 * The connection wizard set up by hand, as the start-up shows it (modal): Direct connection, a
 * port out of range refused with its message, then the chosen ports, Next to the end and Finish
 * write them to proxy.xml.
 */
public class ConnectionWizardTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/**
	 * The button type is a parameter so radio buttons and wizard buttons share one helper; a
	 * missing component fails with its id.
	 */
	private static void click(final SkinWindow pane, final String id, final Class<? extends javax.swing.AbstractButton> type) throws Exception {
		MainWindowFixture.onSwing(new Step() {
			public Object run() {
				javax.swing.AbstractButton b = pane.findComponent(id, type);
				assertNotNull(id, b);
				b.doClick();
				return null;
			}
		});
	}

	/**
	 * Ids are converted as the wizard names its page components; only text fields are looked up.
	 */
	private static void type(final SkinWindow pane, final String id, final String text) throws Exception {
		MainWindowFixture.onSwing(new Step() {
			public Object run() {
				pane.findComponent(Wizard.convertComponentForChild(id), InstanceTextField.class).setText(text);
				return null;
			}
		});
	}

	@Test
	public void badPortRefusedChosenPortsWrittenToProxyXml() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		try {
			final ConnectionWizard[] wizard = new ConnectionWizard[1];
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					wizard[0] = new ConnectionWizard(s.core, s.window.main);
					wizard[0].show();
				}
			});
			SkinDialog dialog = StandinFixture.awaitDialogWith(Wizard.convertComponentForChild("manual"));
			SkinWindow pane = dialog.getSkinContentPane();
			// Manual must be picked first, since direct is one of the manual choices.
			click(pane, Wizard.convertComponentForChild("manual"), InstanceRadioButton.class);
			click(pane, Wizard.convertComponentForChild("direct"), InstanceRadioButton.class);

			// 70000 is above 65535, the largest TCP or UDP port, so this entry must be refused.
			type(pane, "tcp", "70000");
			type(pane, "udp", "5303");
			click(pane, "wizard.next", InstanceButton.class);
			String refused = s.core.skin.findStringTableEntry("connection.wizard.manual.5.Error.1");
			InstanceLabel status = pane.findComponent("wizard.status", InstanceLabel.class);
			assertTrue(StandinFixture.awaitLabel(status, refused).contains(refused));
			assertNotNull("still on the ports page", pane.findComponent(Wizard.convertComponentForChild("tcp"), InstanceTextField.class));

			type(pane, "tcp", "5301");
			click(pane, "wizard.next", InstanceButton.class); // the port test page
			// The port test page is filled from the TCP port chosen before: 5301 typed, 5301
			// shown.
			assertEquals("5301", pane.findComponent(Wizard.convertComponentForChild("port.1"), InstanceTextField.class).getText());
			click(pane, "wizard.next", InstanceButton.class); // the host mask
			click(pane, "wizard.next", InstanceButton.class); // the results
			click(pane, "wizard.finish", InstanceButton.class);
			// Closing can come after the click returns, so visibility is polled; isFinished then
			// tells Finish apart from a cancel.
			assertTrue("the wizard closes", StandinFixture.await(new Step() {
				public Object run() {
					return wizard[0] != null && !wizard[0].isVisible();
				}
			}));
			assertTrue(wizard[0].isFinished());

			String xml = new String(Files.readAllBytes(new File(QnextServerCore.getAppDataDirectory() + "proxy.xml").toPath()), StandardCharsets.UTF_8);
			assertTrue(xml, xml.contains("<tcp>5301</tcp>"));
			assertTrue(xml, xml.contains("<udp>5303</udp>"));
		} finally {
			s.close();
		}
	}
}
