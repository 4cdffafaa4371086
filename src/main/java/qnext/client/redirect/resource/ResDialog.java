/*
 * A Swing dialog that lists resource transfers in a read-only nine-column table, one row per
 * ResourceItem, matched by request id. Callers add a row with addResourceItem, then refresh either
 * the whole row or just its status, size or sent cell. Every such change is queued with
 * SwingUtilities.invokeLater, so the table model is touched only on the event thread, in call
 * order. The vertical scroll bar follows new rows until the user drags it away from the bottom.
 * Both OK and closing the window hide and dispose the dialog.
 */
package qnext.client.redirect.resource;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class ResDialog extends JDialog {

	/**
	 * A return status code - returned when the dialog is closed
	 */
	public static final int RET_OK = 1;

	/**
	 * Model column indexes. They must match the cell order built in toRowData and the header order
	 * set in initComponents.
	 */
	private static final int REQUEST_ID_COLUMN = 2;
	private static final int STATUS_COLUMN = 8;
	private static final int SIZE_COLUMN = 5;
	private static final int SENT_COLUMN = 6;

	/**
	 * Whether the view is pinned to the bottom. It is read and written only inside the scroll
	 * bar's adjustment listener, on the event thread.
	 */
	private boolean autoScroll = true;

	/**
	 * Creates new form ResDialog
	 */
	public ResDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	/**
	 * Builds all nine cells in header order. Sent is reset to 0 and status to "pending" here, so a
	 * full updateResourceItem overwrites values set earlier by updateResourceItemSent or
	 * updateResourceItemStatus. getStartTime must be non-null for the toString call.
	 */
	Vector toRowData(ResourceItem resItem) {

		Vector row = new Vector();
		// Columns: UID, zone, request id, resource id, server request id,
		// size, sent, start time, status
		row.add(resItem.getRequestorUID());
		// Zone id 3 is shown as "Zone 3".
		row.add("Zone " + resItem.getZoneID());

		row.add(resItem.getRequestID());
		row.add(resItem.getResID());
		row.add(resItem.getServerRequestUUID());
		row.add(resItem.getSize());
		row.add(0);

		row.add(resItem.getStartTime().toString());

		row.add("pending");
		return row;
	}

	/**
	 * Each call appends a row, so adding the same item twice leaves two rows with the same request
	 * id.
	 */
	public void addResourceItem(final ResourceItem resItem) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
            public void run() {
				DefaultTableModel tm = (DefaultTableModel) resultTable
						.getModel();
				Vector row = toRowData(resItem);
				tm.addRow(row);
			}
		});

	}

	public void updateResourceItem(final ResourceItem resItem) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
            public void run() {
				String requestID = resItem.getRequestID();

				DefaultTableModel tm = (DefaultTableModel) resultTable
						.getModel();
				int rowCount = tm.getRowCount();
				// Every row whose request id matches is rewritten, not just the first. When
				// nothing matches, the table is left unchanged.
				for (int i = 0; i < rowCount; i++) {
					// Rows are matched by the request ID column.
					if (((String) tm.getValueAt(i, REQUEST_ID_COLUMN))
							.equals(requestID)) {
						Vector row = toRowData(resItem);
						for (int j = 0; j < row.size(); j++) {
							tm.setValueAt(row.get(j), i, j);
						}
					}
				}
			}
		});
	}

	/**
	 * Returns the index of the first row whose request id equals the item's, or null when none
	 * does. It reads the model directly, so its callers run it inside invokeLater.
	 */
	private Integer findRow(ResourceItem resItem) {

		String requestID = resItem.getRequestID();

		DefaultTableModel tm = (DefaultTableModel) resultTable.getModel();
		int rowCount = tm.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			// Rows are matched by the request ID column.
			if (((String) tm.getValueAt(i, REQUEST_ID_COLUMN))
					.equals(requestID)) {
				return i;
			}
		}
		return null;
	}

	public void updateResourceItemStatus(final ResourceItem resItem,
			final String status) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
            public void run() {
				// A row that doesn't exist yet is skipped without error. Because adds and updates
				// are queued in call order, adding before updating from the same thread is enough
				// to make the update land.
				Integer idx = findRow(resItem);
				if (idx != null) {
					DefaultTableModel tm = (DefaultTableModel) resultTable
							.getModel();
					tm.setValueAt(status, idx, STATUS_COLUMN);
				}
			}
		});
	}

	public void updateResourceItemSize(final ResourceItem resItem,
			final Long size) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
            public void run() {
				Integer idx = findRow(resItem);
				if (idx != null) {
					DefaultTableModel tm = (DefaultTableModel) resultTable
							.getModel();
					tm.setValueAt(size, idx, SIZE_COLUMN);
				}
			}
		});
	}

	public void updateResourceItemSent(final ResourceItem resItem,
			final Long sent) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
            public void run() {
				Integer idx = findRow(resItem);
				if (idx != null) {
					DefaultTableModel tm = (DefaultTableModel) resultTable
							.getModel();
					tm.setValueAt(sent, idx, SENT_COLUMN);
				}
			}
		});
	}

	/**
	 * @return the return status of this dialog, always RET_OK
	 */
	public int getReturnStatus() {

		return RET_OK;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		okButton = new JButton();
		scrollPane = new JScrollPane();
		resultTable = new JTable();

		setName("Form");
		addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(WindowEvent evt) {
				onWindowClosing(evt);
			}
		});

		okButton.setText("OK");
		okButton.setName("okButton");
		okButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				onOkAction(evt);
			}
		});

		scrollPane.setName("jScrollPane1");
		scrollPane.getVerticalScrollBar().addAdjustmentListener(
				new AdjustmentListener() {
					@Override
                    public void adjustmentValueChanged(AdjustmentEvent e) {
						// While the user drags, the position is compared with the maximum minus
						// the scroll bar's height. Below that line following stops, and at or
						// above it following resumes: with maximum 1000 and height 300, dragging
						// to 650 stops it and 750 resumes it.
						if (e.getValueIsAdjusting()) {
							if (e.getAdjustable().getValue() < (scrollPane
									.getVerticalScrollBar().getMaximum() - scrollPane
									.getVerticalScrollBar().getHeight())) {
								autoScroll = false;
							} else
							{
								autoScroll = true;
							}
						}
						// While following, any adjustment, including the range growing as rows are
						// added, snaps the value to the maximum.
						if (autoScroll) {
							e.getAdjustable().setValue(
									e.getAdjustable().getMaximum());
						}
					}
				});

		resultTable
				.setModel(new DefaultTableModel(
						new Object[][] {},
						new String[] { "UID", "Zone", "ReqID", "ResID",
								"SrvReqID", "Size", "Sent", "Start", "Status" }) {
					// Column classes let JTable pick renderers. UID is Integer, and Size and Sent
					// are Long, matching the values passed to the size and sent updates.
					Class[] types = new Class[] { java.lang.Integer.class,
							java.lang.String.class, java.lang.String.class,
							java.lang.String.class, java.lang.String.class,
							java.lang.Long.class, java.lang.Long.class,
							java.lang.String.class, java.lang.String.class };
					// Every entry is false, so no cell can be edited from the table.
					boolean[] canEdit = new boolean[] { false, false, false,
							false, false, false, false, false, false };

					@Override
					public Class getColumnClass(int columnIndex) {
						return types[columnIndex];
					}

					@Override
					public boolean isCellEditable(int rowIndex, int columnIndex) {
						return canEdit[columnIndex];
					}
				});
		resultTable.setName("resTable");
		scrollPane.setViewportView(resultTable);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);

		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						layout.createSequentialGroup()
								.addContainerGap(447, Short.MAX_VALUE)
								.addComponent(okButton,
										GroupLayout.PREFERRED_SIZE, 67,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap())
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 900,
						Short.MAX_VALUE));

		layout.linkSize(SwingConstants.HORIZONTAL,
				new Component[] { okButton });

		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup()
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE,
								357, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(okButton))
						.addContainerGap()));

		pack();
	}

	private void onOkAction(ActionEvent evt) {
		close(RET_OK);
	}

	private void onWindowClosing(WindowEvent evt) {
		close(RET_OK);
	}

	/**
	 * Hides, then disposes. getReturnStatus returns RET_OK whatever status is passed here.
	 */
	private void close(int retStatus) {
		setVisible(false);
		dispose();
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
            public void run() {
				// Standalone launch with a new frame as owner. The extra listener also exits the
				// JVM when the window is closed.
				ResDialog dialog = new ResDialog(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new WindowAdapter() {
					@Override
                    public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	private javax.swing.JButton okButton;
	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JTable resultTable;
}
