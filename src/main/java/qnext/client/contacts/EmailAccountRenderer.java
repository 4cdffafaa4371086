/*
 * Renders each contact entry in the email account lists as a label with its display name and a
 * shared email image, keeping the default renderer's selection colours.
 */
package qnext.client.contacts;

import com.zalrelix.skin.Skin;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import qnext.protocol.DataRecord;

public class EmailAccountRenderer extends DefaultListCellRenderer {

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if (value instanceof DataRecord) {
			// The label shows value2, or value6 when value2 is empty.
			label.setText(EmailAccountDialog.displayName((DataRecord)value));
		}
		label.setIcon(Skin.findImage("Image.Add.Peer.Email"));
		label.setToolTipText(((DataRecord) value).getValue6());
		return label;
	}

}
