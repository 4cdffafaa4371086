package qnext.peernode.message.external;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the JLabel cells of the authorization tables (icon and text), in the table's selection
 * colours; other values render as text.
 */
public class AuthorizationCellRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof JLabel) {
			JLabel source = (JLabel) value;
			super.getTableCellRendererComponent(table, source.getText(), isSelected, hasFocus, row, column);
			setIcon(source.getIcon());
			return this;
		}
		setIcon(null);
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
