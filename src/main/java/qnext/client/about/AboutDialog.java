package qnext.client.about;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import qnext.client.server.QnextServerCore;
import qnext.client.update.ComponentInfo;

/**
 * Modal about box showing the qnext.jar version, system properties and local module versions.
 */
public class AboutDialog implements ApplicationCallback
{
	/**
	 * Hold a reference to the session.
	 */
	private QnextServerCore session = null;

	/**
	 * The dialog.
	 */
	private SkinDialog dialog = null;

	/**
	 * Create an about box for the specified session.
	 */
	public AboutDialog(QnextServerCore session)
	{
		Skin.validateThread();

		this.session = session;

		// Build errors are propagated to the caller as unchecked exceptions.
		try
		{
			buildContent();
		}
		catch (Exception exception)
		{
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Show the about dialog, then dispose it.
	 */
	public void close()
	{
		Skin.validateThread();

		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * Skin actions are not handled by this dialog.
	 */
	public void parseAction(InstanceQuery query, String[] params, int index)
	{
	}

	/**
	 * Create the about box contents.
	 */
	private void buildContent() throws Exception
	{
		JFrame parent = session.getFrame();

		// Determine the parent frame associated with the running
		// application.

		Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

		// The active window becomes the parent when it is a JFrame; otherwise the session frame is
		// used.
		if (active instanceof JFrame)
			parent = (JFrame) active;

		// Create the dialog and tie everything together.

		dialog = new SkinDialog(session.skin, this, parent, "ABOUT", true, null);

		InstanceLabel version = dialog.getSkinContentPane().findComponent("ABOUT.qnext.version", InstanceLabel.class);
		String verString = session.skin.findStringTableEntry("about.version.not.found");
		ComponentInfo info = session.versionScanner.findByName("qnext.jar");

		// Falls back to the not-found string when qnext.jar has no local entry.
		if (info != null)
			verString = info.getVersion().toString();

		version.setText(session.skin.findStringTableEntry("about.qnext.version") + verString + session.skin.findStringTableEntry("about.beta"));

		// Display the system properties.

		PropertiesTableModel properties = new PropertiesTableModel(session);
		InstanceTable propertyTable = dialog.getSkinContentPane().findComponent("ABOUT.properties", InstanceTable.class);

		// Each table is optional in the skin and is configured only when found.
		if (propertyTable != null)
		{
			propertyTable.setToolTipText("");
			propertyTable.setShowHorizontalLines(false);
			propertyTable.setModel(properties);
			// Both models report JLabel for every column, so this renderer handles every cell.
			propertyTable.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
			propertyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			propertyTable.setRowHeight(propertyTable.getRowHeight() + 3);
		}

		// Display the client jar and library information.

		ModuleTableModel modules = new ModuleTableModel(session);
		InstanceTable moduleTable = dialog.getSkinContentPane().findComponent("ABOUT.versions", InstanceTable.class);

		if (moduleTable != null)
		{
			moduleTable.setToolTipText("");
			moduleTable.setShowHorizontalLines(false);
			moduleTable.setModel(modules);
			moduleTable.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
			moduleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Widths are percentages of the table's current width. At 500 the module column gets
			// 220 and size gets 70. The version column keeps its default.
			int mw = moduleTable.getSize().width;

			moduleTable.getColumn(modules.columnNames[ModuleTableModel.COLUMN_MODULE]).setPreferredWidth((mw * 44) / 100);
			moduleTable.getColumn(modules.columnNames[ModuleTableModel.COLUMN_SIZE]).setPreferredWidth((mw * 14) / 100);

			moduleTable.setRowHeight(moduleTable.getRowHeight() + 3);
		}

		// Instantiate a text pane in a borderless scroll pane.

		InstanceTextPane pane = (InstanceTextPane) session.skin.utility.createTemplateTextEdit(false, true);

		JScrollPane scrollPane = session.skin.utility.wrapInScrollPane(pane, "Default.ScrollPane.Borderless");
		scrollPane.setViewportBorder(null);
	}
}
