package qnext.services.api;

import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.client.implement.LiveZonePanel;
import qnext.services.support.ExtensionMenuLoader;

/**
 * Extension life cycle manager.
 *
 */
public final class LiveExtensionAPI extends BaseAPI {
	/** Resource instance. */
    public ResourceAPI resource = new ResourceAPI();
    /** Skin instance. */
    public SkinAPI skin;
    
    /** Constructs a new instance. */
    public LiveExtensionAPI(SkinAPI skin) {
    	// The skin is shared with the caller rather than built here.
    	this.skin = skin;
    }
	
	/** 
	 * Returns the named instances of the extension if exists.
	 * @param extensionName		The string extension name.
	 * @return                  List of instances.
	 */
	public LiveZonePanel[] getInstances(String extensionName) {
		return server.getZoneManager().findPanelsByName(extensionName);
	}
	
	/** 
	 * Creates the given instance of the extension.
	 * @param instance			The zone panel.
	 * @param zoneParameters	The zone parameters.
	 * @param temporary         True if temporary.
	 */
	public void create(LiveZonePanel instance, Hashtable zoneParameters,
			boolean temporary) {
		// Null instances are ignored here, in close and in activate. A temporary instance is
		// opened with focus, so the zone window shows it.
		if (instance != null) {
			server.getZoneManager().openPanel(instance, zoneParameters, temporary);
		}
	}

	/** 
	 * Creates the given instance of the extension.
	 * @param instance			The zone panel.
	 * @param zoneParameters	The zone parameters.
	 */
	public void create(LiveZonePanel instance, Hashtable zoneParameters) {
		// Instances created without the flag are temporary.
		create(instance, zoneParameters, true);
	}

	/** 
	 * Creates an instance of the named extension.
	 * @param extension			The extension name.
	 * @param zoneParameters	The zone parameters.
	 * @return                  New zone instance.
	 */
	public LiveZonePanel create(String extension, Hashtable zoneParameters) {
		// If createPanel returns null, create does nothing and null is returned.
		LiveZonePanel zonePanel = server.createLivePanel(extension);
		create(zonePanel, zoneParameters);
		return zonePanel;
	}

	/**
	 * Update the extension and all associated live zone tools.
	 */
	public void update() {
    	server.getLiveContent().updateTools();
	}

	/** 
	 * Attaches the instance to the workspace, where it becomes selected.
	 * @param liveZonePanel    The live zone panel.
	 */
	public void add(final LiveZonePanel liveZonePanel) {
		// Both workspace calls run inside one Runnable handed to Toolbox.invokeAndWait, so the new
		// tab is selected right after it is added.
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				server.getLiveContent().
						addTab(ExtensionMenuLoader.getTabTitle(liveZonePanel),
									  ExtensionMenuLoader.getTabComponent(
											  liveZonePanel));
				server.getLiveContent().setSelectedComponent(
						ExtensionMenuLoader.getTabComponent(liveZonePanel));
			}
		});
	}

	/** 
	 * Closes the specified instances of the extension.
	 * @param instance				The instance to close.
	 */
	public void close(LiveZonePanel instance) {
		if (instance != null) {
			server.getZoneManager().closePanel(
					instance, false);
		}
	}
	
	/** 
	 * Removes the named instances of the extension.
	 * @param instance				The instance to remove.
	 */
	public void remove(LiveZonePanel instance) {
		server.getLiveContent().remove(
				ExtensionMenuLoader.getTabComponent(instance));
	}

	/** 
	 * Activates the named instances of the extension.
	 * @param instance				The instance to activate.
	 */
	public void activate(LiveZonePanel instance) {
		if (instance != null) {
			server.getLiveContent().setSelectedComponent(
									ExtensionMenuLoader.getTabComponent(instance));
		}
	}

    /**
     * Returns the configuration parameter identified with the key.
     * @param key		The key string.
     * @return			The string value. Null if none found.
     */
    public String getConfiguration(String key) {
    	// Configuration is read from and written to the persistent store of the client, not
    	// stored per extension.
    	return (String) server.getPersistStore().get(key);
    }
    
    /**
     * Sets the configuration parameter to the given value.
     * @param key		The key string.
     * @param value		The string value.
     */
    public void setConfiguration(String key, String value) {
    	server.getPersistStore().set(key, value, false);
    }
}
