/*
 * Presents the dialog's list of update entries as a four-column Swing table of file name, size,
 * version and status. Row count and cell values are read from manager.versionEvents on every call,
 * so the table shows the list as it stands when rendered. Most cells come back as one of two
 * reused JLabels whose text is reset on each call, while a download with nonzero progress yields
 * an Integer instead. Column headings and status texts come from the skin's string table.
 */
package qnext.client.update;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import qnext.client.server.QnextServerCore;

/**
 * This class creates a table model supporting both JLabel and Integer values;
 * the Integer holds the download progress.
 */
public class VersionTableModel extends AbstractTableModel {
    
    /**
     * COLUMN_EXTRA has no slot in columnNames, so only the first four columns are shown.
     */
    public final static int COLUMN_FILE = 0,
                            COLUMN_SIZE = 1,
                            COLUMN_VERSION = 2,
                            COLUMN_STATUS = 3,
                            COLUMN_EXTRA = 4;
    
	protected String[] columnNames = new String[4];
    /**
     * Shared right-aligned label reused for size, version and status cells; each getValueAt call
     * overwrites its text, so a returned label must be used before the next call.
     */
    private JLabel cellLabel = new JLabel("", SwingConstants.RIGHT);
    /**
     * Separate label kept for the file column.
     */
    private JLabel nameLabel = new JLabel();

    private QnextServerCore context = null;
    private VersionDialog manager = null;

	public VersionTableModel(VersionDialog manager, QnextServerCore context) {
        this.manager = manager;
        this.context = context;

        // Headings are looked up once, at construction.
        columnNames[COLUMN_FILE] = context.skin.findStringTableEntry("version.table.File");
        columnNames[COLUMN_SIZE] = context.skin.findStringTableEntry("version.table.Size");
        columnNames[COLUMN_VERSION] = context.skin.findStringTableEntry("version.table.Version");
        columnNames[COLUMN_STATUS] = context.skin.findStringTableEntry("version.table.Status");
    }

	public int getColumnCount() {
		return columnNames.length;
	}

    /**
     * Declares JLabel for every column, although the status column can return an Integer and bad
     * rows or columns return a String.
     */
    @Override
    public Class getColumnClass(int c) {
        return JLabel.class;
    }

	/**
	 * Reports no rows until the dialog has an event list.
	 */
	public int getRowCount() {
       return (manager.versionEvents != null) ? manager.versionEvents.size() : 0;
	}

	@Override
	public String getColumnName(int i) {
		return columnNames[i];
	}

	public Object getValueAt(int row, int col) {
		long value;

        // Rows out of range and null entries give an empty string instead of a label.
        if ((row >= 0) && (row < manager.versionEvents.size())) {
            UpdateEntry u = manager.versionEvents.get(row);

            if (u == null) {
                return "";
            }

            switch (col) {
                case COLUMN_FILE:
                    nameLabel.setText(" " + u.getInfo().getName());
                    return nameLabel;
                case COLUMN_SIZE:
                    // Sizes under 1024 bytes are shown as plain byte counts.
                    if (u.getInfo().getSize() < 1024) {
                        cellLabel.setText(Long.toString(u.getInfo().getSize()) + " ");
                    } else {
                        // Adding 512 rounds to the nearest kilobyte: 1536 bytes gives 2048 / 1024
                        // = 2, shown as "2k ", while 1535 gives 2047 / 1024 = 1.
                        value = (u.getInfo().getSize() + 512) / 1024;
                        cellLabel.setText(Long.toString(value) + "k ");
                    }
                    return cellLabel;
                case COLUMN_VERSION:
                    cellLabel.setText(u.getInfo().getVersion().toString() + " ");
                    return cellLabel;
                case COLUMN_STATUS:
                    // Maps state codes 0 to 10 to string table keys; any other state shows a blank
                    // label.
                    switch (u.getState()) {
                        case 0:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Waiting"));
                            return cellLabel;
                        case 1:
                            // A nonzero progress is returned as an Integer; a progress of 0 shows
                            // the Downloading text instead.
                            if (u.getProgress() != 0) {
                                return new Integer(u.getProgress());
                            } else {
                                cellLabel.setText(context.skin.
                                                  findStringTableEntry("version.table.Downloading"));
                                return cellLabel;
                            }
                        case 2:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Validating"));
                            return cellLabel;
                        case 3:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Incomplete"));
                            return cellLabel;
                        case 4:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Connecting"));
                            return cellLabel;
                        case 5:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Cancelled"));
                            return cellLabel;
                        case 6:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Unpacking"));
                            return cellLabel;
                        case 7:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Complete"));
                            return cellLabel;
                        case 8:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Bad_Signature"));
                            return cellLabel;
                        case 9:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.File_Error"));
                            return cellLabel;
                        case 10:
                            cellLabel.setText(context.skin.findStringTableEntry("version.table.Net_Data"));
                            return cellLabel;
                        default:
                            cellLabel.setText("");
                            return cellLabel;
                    }
                // Any column beyond the four handled gives the literal "???".
                default:
                    return "???";
            }
        } else {
            return "";
        }
    }
}
