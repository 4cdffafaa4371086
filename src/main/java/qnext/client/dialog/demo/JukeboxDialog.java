/*
 * Builds a demo jukebox service dialog. A player dialog is created only so its JBP.Container panel
 * can be lifted out and embedded in the service dialog's JBS.Player area. The JBS.content table is
 * filled from a fixed in-memory model, each of its three columns gets a header description driven
 * by skin constants, and the albums scroll pane is hidden. show, hide and close act on the one
 * dialog that is kept and do nothing if building never created it.
 */
package qnext.client.dialog.demo;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinTableCellRenderer;
import com.zalrelix.skin.SkinTableColumnDescription;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import qnext.client.server.QnextServerCore;

public class JukeboxDialog implements ApplicationCallback, ActionListener
{
	private QnextServerCore app = null;
	private SkinDialog dialog = null;

	public JukeboxDialog(QnextServerCore app)
	{
		this.app = app;
		try
		{
			buildDialog();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent event)
	{
		// Looks the label up on every call, resets it to a zero time and lays out its parent again
		// so the new text is sized.
		InstanceLabel time = dialog.getSkinContentPane().findComponent("JBP.time", InstanceLabel.class);
		time.setText("00:00:00");
		((SkinWindow)dialog.getContentPane()).resizeComponents(time.getParent());
	}

	public void show()
	{
		Skin.validateThread();
		if (dialog != null)
		{
			dialog.setVisible(true);
		}
	}

	public void hide()
	{
		Skin.validateThread();
		if (dialog != null)
		{
			dialog.setVisible(false);
		}
	}

	public void close()
	{
		Skin.validateThread();
		if (dialog != null)
		{
			dialog.dispose();
		}
	}

	void buildDialog() throws Exception
	{
		dialog = new SkinDialog(app.skin, this, app.getFrame(), "JUKEBOX.SERVICE", true, null);
		// The player dialog serves only as a source for its container and is disposed once the
		// panel has been removed from it.
		SkinDialog dialogP = new SkinDialog(app.skin, this, app.getFrame(), "JUKEBOX.PLAYER", false, null);
		InstanceQuery dialogPPanel = dialogP.getSkinContentPane().findComponent("JBP.Container");
		dialogPPanel.getBaseComponent().getParent().remove(dialogPPanel.getBaseComponent());
		dialogP.dispose();

		dialog.getSkinContentPane().findComponent("JBS.Player").getBaseComponent().add(dialogPPanel.getBaseComponent());

		InstanceTable table = dialog.getSkinContentPane().findComponent("JBS.content", InstanceTable.class);
		table.setModel(new JukeboxTableModel());

		// The cast requires the header renderer to be a SkinTableCellRenderer; any other renderer
		// throws a ClassCastException, which the constructor prints.
		SkinTableCellRenderer header_renderer = (SkinTableCellRenderer)table.getTableHeader().getDefaultRenderer();
		// Insets come from skin constants, defaulting to 0 on the left and 16 on the right.
		int left_space = app.skin.findConstantInteger("SERVICE.JUKEBOX.TABLE.HEADER.INSET.LEFT", 0);
		int right_space = app.skin.findConstantInteger("SERVICE.JUKEBOX.TABLE.HEADER.INSET.RIGHT", 16);
		// Rollover underline is on only when the constant is exactly "true", compared
		// case-sensitively.
		boolean use_underline = (app.skin.findConstant("SERVICE.JUKEBOX.TABLE.HEADER.ROLLOVER.UNDERLINE").equals("true"));

		for (int i = 0; i < 3; i++)
		{
			// Only column 0, Album, gets the sort-up icon.
			ImageIcon image = (i == 0 ? Skin.findImage("Image.Jukebox.Sort.Up") : null);
			SkinTableColumnDescription desc = new SkinTableColumnDescription(
				table.getModel().getColumnName(i),  // text
				true,                               // opaque
				use_underline,                      // mark on rollover
				null,                               // mark icon at column right
				image,                              // sort icon at column right
				left_space,                         // margin inset at column left
				right_space);                       // margin inset at column right
			header_renderer.putDescription(i, desc);
		}

		InstanceScrollPane scroll_pane =
			dialog.getSkinContentPane().findComponent("JBS.content.albums", InstanceScrollPane.class);
		scroll_pane.setVisible(false);
	}

	/**
	 * No actions are handled by this dialog.
	 */
	public void parseAction(InstanceQuery query, String[] args, int action)
	{
	}

	public class JukeboxTableModel extends AbstractTableModel
	{
		/**
		 * Nine fixed rows of album, title and length strings.
		 */
		private String[][] rows =
		{
			{"Christmas Tunes", "Santa", "3:15"},
			{"Christmas Tunes", "Claus", "4:33"},
			{"Christmas Tunes", "Ruldolph", "3:51"},
			{"Christmas Tunes", "Dasher", "4:51"},
			{"Christmas Tunes", "Prancer", "3:22"},
			{"Christmas Tunes", "Blitzen", "3:41"},
			{"Christmas Tunes", "Dancer", "3:59"},
			{"Christmas Tunes", "Vixen", "3:06"},
			{"Christmas Tunes", "Donner", "5:11"}
		};

		public int getRowCount()
		{
			return rows.length;
		}

		public int getColumnCount()
		{
			// Fixed at 3 to match the length of each row and the three header descriptions.
			return 3;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return rows[rowIndex][columnIndex];
		}

		@Override
		public String getColumnName(int columnIndex)
		{
			// Any index other than 0 or 1 is named Length.
			if (columnIndex == 0)
				return "Album";
			else if (columnIndex == 1)
				return "Title";
			else
				return "Length";
		}
	}
}
