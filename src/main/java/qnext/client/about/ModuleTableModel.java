package qnext.client.about;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

import qnext.client.server.QnextServerCore;
import qnext.client.update.ComponentInfo;

/**
 * One row per entry of session.localVersions, read live on every call.
 */
public class ModuleTableModel extends AbstractTableModel
{
	/**
	 * The column identifier for the module
	 */
	public static final int COLUMN_MODULE = 0;

	/**
	 * The column identifier for the size
	 */
	public static final int COLUMN_SIZE = 1;

	/**
	 * The column identifier for the version
	 */
	public static final int COLUMN_VERSION = 2;

	/**
	 * The number of columns in the model
	 */
	public static final int COLUMN_COUNT = COLUMN_VERSION + 1;

	/**
	 * The column names
	 */
	protected String columnNames[] = new String[COLUMN_VERSION + 1];

	/**
	 * Provide a reusable label to reduce memory management overhead.
	 */
	private JLabel sizeLabel = new JLabel("", JLabel.RIGHT);

	/**
	 * Provide a reusable label for the text.
	 */
	private JLabel textLabel = new JLabel();

	/**
	 * Hold a reference to the session.
	 */
	private QnextServerCore session = null;

	/**
	 * Create a new module table model for the specified session.
	 */
	public ModuleTableModel(QnextServerCore session)
	{
		this.session = session;

		columnNames[COLUMN_MODULE] = session.skin.findStringTableEntry("about.table.module");
		columnNames[COLUMN_SIZE] = session.skin.findStringTableEntry("about.table.size");
		columnNames[COLUMN_VERSION] = session.skin.findStringTableEntry("about.table.version");
	}

	/**
	 * Answer the number of columns supported by this model.
	 */
	public int getColumnCount()
	{
		return columnNames.length;
	}

	/**
	 * Answer the data type for the specified column.
	 */
	@Override
	public Class getColumnClass(int column)
	{
		return JLabel.class;
	}

	/**
	 * Answer the number of modules for this table model.
	 */
	public int getRowCount()
	{
		return session.versionScanner.size();
	}

	/**
	 * Answer the name for the specified column.
	 */
	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	/**
	 * Answer the value for the specified cell.
	 */
	public Object getValueAt(int row, int column)
	{
		// Rows outside the current list yield an empty string, not a label.
		if (row < 0 || row >= session.versionScanner.size())
			return "";

		ComponentInfo ci = session.versionScanner.get(row);

		// The same label instances are returned for every cell. A returned value is only valid
		// until the next call.
		switch (column)
		{
			case COLUMN_MODULE:
				// The leading space pads the text off the cell edge.
				textLabel.setText(" " + ci.getName());
				return textLabel;

			case COLUMN_SIZE:
				// Sizes under 1024 bytes are shown as bytes. Larger ones are rounded to the
				// nearest k: 1535 shows "1k", 1536 shows "2k".
				if (ci.getSize() < 1024L)
					sizeLabel.setText(Long.toString(ci.getSize()) + " ");
				else
				{
					long size = (ci.getSize() + 512L) / 1024L;
					sizeLabel.setText(Long.toString(size) + "k ");
				}
				return sizeLabel;

			case COLUMN_VERSION:
				textLabel.setText(" " + ci.getVersion());
				return textLabel;
		}

		// Any column beyond COLUMN_VERSION yields "???".
		return "???";
	}
}
