/*
 * Static pass-throughs from the program to a LiveZonePanel extension, mostly one panel call each,
 * with no state of their own. The one branching method is launch, which picks the search call by
 * the panel's runtime type; applyProperties goes through it too. Several differently named
 * component getters all return the same getZonePanel result.
 */
package qnext.services.support;

import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.client.implement.LiveZonePanel;
import qnext.client.zone.ZoneClientExtension;
import qnext.services.api.LiveExtensionAPI;

/**
 * Calls made by the program on a live extension plug-in.
 */
public final class ExtensionMenuLoader {

	/**
	 * Private, so only the static helpers are used.
	 */
	private ExtensionMenuLoader() {
	}

	public static String getName(LiveZonePanel panel) {
		return panel.getName();
	}

	/**
	 * getName returns the panel's name and getPanelName its identification; the two may differ.
	 */
	public static String getPanelName(LiveZonePanel panel) {
		return panel.getIdentification();
	}

	public static void attach(LiveZonePanel panel, LiveExtensionAPI api) {
		panel.setAPI(api);
	}

	public static void initialize(LiveZonePanel panel, boolean allowVoiceChat, Hashtable options) {
		panel.initialize(allowVoiceChat, options);
	}

	public static void dispose(LiveZonePanel panel) {
		panel.close();
	}

	public static void setSelected(LiveZonePanel panel, boolean active) {
		panel.sendActivateMessage(active);
	}

	public static void applyProperties(LiveZonePanel panel, Hashtable criteria, boolean notify) {
		// Same path as launch, so properties and a fresh launch give a panel the same criteria
		// handling.
		launch(panel, criteria, notify);
	}

	/**
	 * A zone searches its services; any other extension takes the criteria as they are.
	 */
	public static void launch(LiveZonePanel panel, Hashtable criteria, boolean notify) {
		// A ZoneClientExtension gets both the criteria and the notify flag through search; any
		// other panel gets only the criteria through setNewSearchCriteria, and notify is not
		// passed on.
		if (panel instanceof ZoneClientExtension) {
			((ZoneClientExtension) panel).search(criteria, notify);
		} else {
			panel.setNewSearchCriteria(criteria);
		}
	}

	/**
	 * This getter and the four after it all return panel.getZonePanel(), so each hands back one
	 * and the same component.
	 */
	public static JComponent getComponent(LiveZonePanel panel) {
		return panel.getZonePanel();
	}

	public static JComponent getExtensionComponent(LiveZonePanel panel) {
		return panel.getZonePanel();
	}

	public static JComponent getZoneComponent(LiveZonePanel panel) {
		return panel.getZonePanel();
	}

	public static JComponent getTabComponent(LiveZonePanel panel) {
		return panel.getZonePanel();
	}

	public static JComponent getServiceList(LiveZonePanel zone) {
		return zone.getZonePanel();
	}

	public static String getTabTitle(LiveZonePanel panel) {
		return panel.getTitle();
	}

	/**
	 * The panel adds its items to the given component itself; nothing here reads back what was
	 * added.
	 */
	public static void addMenuItems(LiveZonePanel panel, JComponent menu) {
		panel.createMenu(menu);
	}
}
