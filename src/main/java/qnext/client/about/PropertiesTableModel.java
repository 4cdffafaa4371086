package qnext.client.about;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

import qnext.client.server.QnextServerCore;

/**
 * Two-column table of the JVM system properties, sorted by key.
 */
public class PropertiesTableModel extends AbstractTableModel
{
	/**
	 * The column identifier for the property
	 */
	public static final int COLUMN_PROPERTY = 0;

	/**
	 * The column identifier for the value
	 */
	public static final int COLUMN_VALUE = 1;

	/**
	 * The number of columns in the model
	 */
	public static final int COLUMN_COUNT = COLUMN_VALUE + 1;

	/**
	 * The column names
	 */
	protected String columnNames[] = new String[COLUMN_VALUE + 1];

	/**
	 * Provide a reusable label to reduce memory management overhead.
	 */
	private JLabel valueLabel = new JLabel();

	/**
	 * Hold an array of all the system property keys.
	 */
	String[] keys = null;

	/**
	 * Create a new properties table model for the specified session.
	 */
	public PropertiesTableModel(QnextServerCore session)
	{
		columnNames[COLUMN_PROPERTY] = session.skin.findStringTableEntry("about.table.property");
		columnNames[COLUMN_VALUE] = session.skin.findStringTableEntry("about.table.value");

		// Obtain all the keys, and sort them in a list

		ArrayList list = new ArrayList();

		// Keys, including defaults, are captured once at construction. Properties added later
		// never appear, but values are read live.
		Enumeration nameEnumerator = System.getProperties().propertyNames();

		while (nameEnumerator.hasMoreElements())
			list.add((String) nameEnumerator.nextElement());

		keys = new String[list.size()];
		list.toArray(keys);

		// Natural String order, so uppercase keys sort before lowercase.
		Arrays.sort(keys);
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
	 * Answer the number of properties for this table model.
	 */
	public int getRowCount()
	{
		return keys.length;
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
		// Rows outside the key array yield an empty string.
		if (row < 0 || row >= keys.length)
			return "";

		// One label serves both columns, so each returned value must be rendered before the next
		// call.
		switch (column)
		{
			case COLUMN_PROPERTY:
				valueLabel.setText(" " + keys[row]);
				return valueLabel;

			case COLUMN_VALUE:
				// A key removed since construction shows " null".
				valueLabel.setText(" " + System.getProperty(keys[row]));
				return valueLabel;
		}

		return "???";
	}
}
