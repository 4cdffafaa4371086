package qnext.services.support;

import javax.swing.JComponent;

import qnext.client.implement.LiveZonePanel;

/**
 * The component a live extension shows in the workspace.
 */
public final class ExtensionComponents {

	private ExtensionComponents() {
	}

	public static JComponent getComponent(LiveZonePanel panel) {
		return panel.getZonePanel();
	}
}
