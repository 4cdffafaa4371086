package qnext.client.about;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Restyles JLabel cell values to match the default renderer and sets their text as tooltip.
 */
public class LabelCellRenderer extends DefaultTableCellRenderer
{
	/**
	 * Label values are returned with the default renderer's font, colors and
	 * opacity, and their text as tooltip.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Selection and focus are forced off, so labels never take the selected colours.
		Component c = super.getTableCellRendererComponent(table, value, false, false, row, column);

		if (value instanceof JLabel)
		{
			JLabel label = (JLabel) value;
			label.setToolTipText(label.getText());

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
