/*
 * Plain JPanel subtype that ZoneClientExtension creates and fills as each zone's tab panel.
 */
package qnext.client.zone;

import javax.swing.JPanel;

public class ZoneLayoutPanel extends JPanel {

}
