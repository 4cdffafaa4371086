/*
 * Draws table cells: an Integer in the version table's status column becomes a centered percentage
 * label over a bar in the selection color, a JLabel value takes the default renderer's font,
 * colors and opacity, and any other value keeps the default rendering. The three percentage
 * components are created once and reused for every such cell.
 */
package qnext.client.update;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PercentCellRenderer extends DefaultTableCellRenderer
{

	private JPanel container = null;

	private JLabel label = null;

	private JPanel bar = null;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Selection and focus are passed as false, so cells never look selected or focused; c only
		// supplies the font and colors copied below.
		Component c = super.getTableCellRendererComponent(table, value, false, false, row, column);

		if (value instanceof Integer && column == VersionTableModel.COLUMN_STATUS)
		{
			if (container == null)
			{
				container = new JPanel();
				label = new JLabel("", JLabel.CENTER);
				bar = new JPanel();

				container.setLayout(null);
				container.add(label);
				container.add(bar);
			}

			Rectangle rect = table.getCellRect(row, column, false);

			container.setBounds(0, 0, rect.width, rect.height);

			label.setText(((Integer) value).toString() + "%");
			label.setBounds(0, 0, rect.width, rect.height);
			label.setFont(c.getFont());
			label.setForeground(c.getForeground());

			container.setBackground(c.getBackground());
			container.setOpaque(c.isOpaque());

			rect.grow(-2, -2);

			int p = ((Integer) value).intValue();
			// The cell rectangle was shrunk by 2 pixels on each side, so a 104-pixel cell at 45%
			// gives a bar 100 * 45 / 100 = 45 pixels wide, starting at offset 2.
			int width = rect.width * p / 100;
			bar.setBackground(table.getSelectionBackground());
			bar.setBounds(2, 2, width, rect.height);

			return container;
		}
		else if (value instanceof JLabel)
		{
			JLabel label = (JLabel) value;

			label.setFont(c.getFont());
			label.setBackground(c.getBackground());
			label.setForeground(c.getForeground());
			label.setOpaque(c.isOpaque());

			return label;
		}
		else
			return c;
	}
}
