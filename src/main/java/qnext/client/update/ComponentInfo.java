package qnext.client.update;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Lightweight class which maintains information about a downloadable component
 * that the client requires in order to function.
 */

public class ComponentInfo {
	private String name;
	private long size;
	private VersionNumber version;
	private String downloadUrl;
	private String mandatoryFlag;
	private Hashtable<String, String> attributes = null;

	/**
	 * Creates the component information.
	 * 
	 * @param name Component name.
	 * @param size File size.
	 * @param versionStr Version string.
	 * @param url Optional download URL.
	 * @param versionInfo Mandatory indication for the file, optionally
	 *            followed by name-value attributes separated by semicolons.
	 */

	public ComponentInfo(String name, long size, String versionStr, String url,
			String versionInfo) {
		this.name = name;
		this.size = size;
		version = new VersionNumber(versionStr);
		downloadUrl = url;
		mandatoryFlag = versionInfo;

		// Parse the version information for any extra attributes that may apply
		// to this file.
		//

		try {
			StringTokenizer st = new StringTokenizer(versionInfo, ";");

			// The first token is the mandatory flag; try to get any name-value
			// pairs from the remaining tokens.
			//

			if (st.countTokens() > 0) {
				mandatoryFlag = st.nextToken();
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					int pos = token.indexOf("=");

					if (pos > 0) {
						String key = token.substring(0, pos).trim();
						String value = token.substring(pos + 1);

						if (attributes == null)
							attributes = new Hashtable<String, String>();
						attributes.put(key, value);
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * If present in the version information attributes, the value of the
	 * named attribute is returned for this component.
	 */

	public String getAttribute(String name) {
		if (attributes == null)
			return null;
		return attributes.get(name);
	}

	/**
	 * If set in the version information, the size of this particular
	 * component is not compared.
	 */

	public boolean isIgnoreSize() {
		String val = getAttribute("Ignore-Size");
		if (val != null)
			return val.equalsIgnoreCase("true");
		return false;
	}

	/**
	 * Compares the presence of a new object against this one and returns true
	 * if that client candidate should be used.
	 */

	public boolean isPreferredOver(ComponentInfo newObject) {

		// Currently nonexistent objects lose.
		//

		if (newObject == null)
			return true;

		// Newer versions win.
		//

		if (newObject.version.compareTo(version) > 0)
			return true;

		// Older versions lose.
		//

		if (newObject.version.compareTo(version) < 0)
			return false;

		// With equal versions, a size difference wins unless either side
		// ignores the size.
		//

		boolean ignoreSize = (isIgnoreSize() || newObject.isIgnoreSize());
		if (!ignoreSize && this.size != newObject.size)
			return true;
		return false;
	}

	/**
	 * @return Returns the component name.
	 */

	public String getName() {
		return name;
	}

	/**
	 * @return Returns the size of this component.
	 */

	public long getSize() {
		return size;
	}

	/**
	 * @return Returns the download URL.
	 */

	public String getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * @return Returns true if an additional download path exists for updating
	 *         this component.
	 */

	public boolean hasDownloadUrl() {
		return downloadUrl != null;
	}

	/**
	 * @return Returns the version number for this component.
	 */

	public VersionNumber getVersion() {
		return version;
	}

	/**
	 * If set in the version information, this component must be
	 * successfully downloaded for the user to proceed.
	 */

	public boolean isMandatory() {
		if (mandatoryFlag == null)
			return false;
		else
			return mandatoryFlag.equalsIgnoreCase("true");
	}
}
